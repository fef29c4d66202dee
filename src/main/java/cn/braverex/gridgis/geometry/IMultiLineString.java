/*
 * Marker type for a geometry of several lines; it adds no methods.
 */
package cn.braverex.gridgis.geometry;

public interface IMultiLineString extends IGeometry {
}
