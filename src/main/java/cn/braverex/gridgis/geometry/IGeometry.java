package cn.braverex.gridgis.geometry;

/**
 * Common interface of all geometries. Type codes: 1 point, 3 line, 4 ring, 5 polygon,
 * 8 multipoint, 10 multipolygon, 12 multiline.
 */
public interface IGeometry {

	int getGeometryType();

	/**
	 * The bounding box; null for a point, and only for a point.
	 */
	IEnvelope getEnvelope();

	void recalcEnvelope();

	void offset(double dx, double dy);
}
