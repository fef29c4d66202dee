/*
 * Declares the id accessor that editable layers expose.
 */
package cn.braverex.gridgis.mapLayer;

public interface IEditableFeatureLayer {
	short getID();
}
