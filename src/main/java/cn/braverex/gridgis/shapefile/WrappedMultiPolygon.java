/*
 * A read-only multi polygon over one native handle: the constructor fills each of its count slots
 * with a WrappedPolygon given the same handle, the part index and true. This parent frees the
 * handle through releasePolygon on release or finalization. Its screen-point methods return null
 * and its mutators do nothing.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.MultiPolygon;

final class WrappedMultiPolygon extends MultiPolygon implements IWrappedGeometry {

	private long handle;

	WrappedMultiPolygon(long handle, int count, IEnvelope envelope) {
		super(count, envelope);
		this.handle = handle;
		for (int i=0; i<count; i++) {
			geometries[i] = new WrappedPolygon(handle, i, true);
		}
	}

	public void release() {
		if (handle != 0) {
			ShapeDatabase.releasePolygon(handle);
			handle = 0;
		}
	}

	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public float[] getScreenPoints() {
		return null;
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return null;
	}

	@Override
	public void offset(double x, double y) {
		
	}

	@Override
	public IEnvelope getEnvelope() {
		if (envelope == null) {
			// Without an envelope from the constructor, the bounds are read with the line-string
			// envelope call at index 0.
			double[] e = ShapeDatabase.getLineStringEnvelope(handle, 0);
			envelope = new Envelope(e[0], e[2], e[1], e[3]);
		}

		return envelope;
	}

	@Override
	public void recalcEnvelope() {
		
	}

	@Override
	public void setGeometry(int index, IGeometry geometry) {
		
	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
