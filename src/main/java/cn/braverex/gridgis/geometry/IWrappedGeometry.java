package cn.braverex.gridgis.geometry;

/**
 * A geometry backed by a native handle. The screen point arrays use the layout
 * [count, x0, y0, x1, y1, ...].
 */
public interface IWrappedGeometry {

	void release();

	float[] getScreenPoints();

	float[] getScreenPointsWithRotate();

	float[] getScreenPointsWithFilter();
}
