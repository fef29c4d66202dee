/*
 * A read-only linear ring backed by a native handle, reading points, envelope and screen
 * coordinates through the same ShapeDatabase line-string calls as WrappedLineString, with every
 * mutator a no-op. Unlike that class it has no shared flag, so any instance with a nonzero handle
 * frees it through releaseLinearRing on release or finalization.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LinearRing;

final class WrappedLinearRing extends LinearRing implements IWrappedGeometry {

	private long handle;
	private int index;

	WrappedLinearRing(long handle) {
		// Index keeps its default of 0, so reads address the handle's first part.
		this.handle = handle;
	}

	WrappedLinearRing(long handle, int index, IEnvelope envelope) {
		this.handle = handle;
		this.index = 0;
		this.envelope = envelope;
	}

	public void recalcEnvelope() {
	}

	public void release() {
		if (handle != 0) {
			ShapeDatabase.releaseLinearRing(handle);
			// Zeroing the handle makes a second release, such as the one from finalize, a no-op.
			handle = 0;
		}
	}

	public IPoint getEndPoint() {
		double[] point = ShapeDatabase.getLineStringEndPoint(handle, index);
		pt2.setX(point[0]);
		pt2.setY(point[1]);

		return pt2;
	}

	public IEnvelope getEnvelope() {
		if (envelope == null) {
			double[] e = ShapeDatabase.getLineStringEnvelope(handle, index);
			// Same reordering as the line string: native elements 0 and 2 become the x pair, and 1
			// and 3 the y pair.
			envelope = new Envelope(e[0], e[2], e[1], e[3]);
		}

		return envelope;
	}

	public IPoint getStartPoint() {
		double[] point = ShapeDatabase.getLineStringStartPoint(handle, index);
		pt.setX(point[0]);
		pt.setY(point[1]);

		return pt;
	}

	public int getNumPoints() {
		return ShapeDatabase.getLineStringNumPoints(handle, index);
	}

	public IPoint getPoint(int i) {
		double[] point = ShapeDatabase.getLineStringPoint(handle, index, i);
		// Returned points alternate between the inherited pt and pt2, so at most two results can
		// be held at once; getStartPoint writes pt and getEndPoint writes pt2.
		if (flag) {
			pt.setX(point[0]);
			pt.setY(point[1]);
			flag = !flag;
			return pt;
		} else {
			pt2.setX(point[0]);
			pt2.setY(point[1]);
			flag = !flag;
			return pt2;
		}
	}

	public void getPoint(int i, IPoint point) {
		double[] pt = ShapeDatabase.getLineStringPoint(handle, index, i);
		point.setX(pt[0]);
		point.setY(pt[1]);
	}

	public double[] getPoints() {
		return ShapeDatabase.getLineStringPoints(handle, index);
	}

	public void offset(double x, double y) {
	}

	public boolean removePoint(int i) {
		return false;
	}

	public void addPoint(int i, double x, double y) {
	}

	public void setPoint(int i, IPoint point) {
	}

	public void setPoints(IPoint[] pts) {
	}

	public float[] getScreenPoints() {
		return ShapeDatabase.getLineStringScreen(handle, index);
	}

	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return ShapeDatabase.getLineStringScreenRotated(handle, index);
	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
