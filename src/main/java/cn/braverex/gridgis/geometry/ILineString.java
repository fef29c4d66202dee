/*
 * Declares an editable polyline whose vertices are read by index, as points or as one flat array.
 */
package cn.braverex.gridgis.geometry;

public interface ILineString extends IGeometry {

	int getNumPoints();

	IPoint getPoint(int i);

	void getPoint(int i, IPoint out);

	double[] getPoints();

	IPoint getStartPoint();

	IPoint getEndPoint();

	void setPoint(int i, IPoint p);

	void setPoints(IPoint[] pts);

	/**
	 * Inserts before index i, so later vertices shift up one.
	 */
	void addPoint(int i, double x, double y);

	boolean removePoint(int i);
}
