/*
 * A read-only line string whose coordinates live in native memory behind a handle; each accessor
 * calls ShapeDatabase with the handle and a part index, and the mutators do nothing. Instances
 * built with the boolean constructor share a parent's handle and never free it. The envelope
 * constructor owns its handle and frees it on release or finalization.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;

final class WrappedLineString extends LineString implements IWrappedGeometry {

	private long handle;
	private int index;
	private boolean shared;

	WrappedLineString(long handle, int index, boolean shared) {
		this.handle = handle;
		this.index = index;
		// Marks the handle as shared, so release leaves freeing it to its owner.
		this.shared = true;
	}

	WrappedLineString(long handle, int index, IEnvelope envelope) {
		this.handle = handle;
		this.index = 0;
		// The cached envelope lets getEnvelope skip the native query.
		this.envelope = envelope;
	}

	public void recalcEnvelope() {
	}

	public void release() {
		if (handle != 0 && !shared) {
			ShapeDatabase.releaseLineString(handle);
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
			// The native array's elements 0 and 2 go first, matching the Envelope(x, x, y, y)
			// order used for a point envelope in ShapefileLayer.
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
		// Alternates between the two inherited point objects, so two calls in a row return
		// distinct objects while a third call overwrites the first; getStartPoint and getEndPoint
		// reuse the same two objects.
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
