/*
 * Marker type for a geometry of several points; it adds no methods.
 */
package cn.braverex.gridgis.geometry;

public interface IMultiPoint extends IGeometry {
}
