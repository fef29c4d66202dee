package cn.braverex.gridgis.geometry;

public interface ISpatialRelation {

	/**
	 * True when g lies within a few pixels; both are in screen coordinates.
	 */
	boolean touches(IGeometry g);
}
