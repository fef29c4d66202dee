/*
 * Declares a mutable axis-aligned box: each edge is read and set on its own, with size, moving and
 * growing in place.
 */
package cn.braverex.gridgis.geometry;

/**
 * Axis-aligned rectangle. Not a geometry.
 */
public interface IEnvelope {

	double getXMin();

	double getXMax();

	double getYMin();

	double getYMax();

	void setXMin(double xMin);

	void setXMax(double xMax);

	void setYMin(double yMin);

	void setYMax(double yMax);

	double getWidth();

	double getHeight();

	void centerAt(IPoint p);

	/**
	 * In Envelope, dx 0.5 turns a width of 10 into 15, growing by 2.5 on each side.
	 */
	void expand(double dx, double dy, boolean asRatio);

	void union(IEnvelope other);

	void offset(double dx, double dy);
}
