/*
 * Wraps the polygon at index inside a ShapeDatabase handle and fetches its parts lazily. The
 * exterior ring, the hole count and each hole are requested on first use and then cached. The
 * envelope is fetched the same way unless the constructor supplied one. release frees the cached
 * rings, then frees the handle unless it is shared. The setters and offset do nothing, and the
 * screen-point methods return null.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.Polygon;

/**
 * Read-only polygon backed by a native handle. Rings are fetched once through ShapeDatabase and
 * cached; edit methods do nothing.
 */
final class WrappedPolygon extends Polygon implements IWrappedGeometry {

	private long handle;
	private int index;
	/** A shared handle belongs to the containing multi-polygon, which frees it. */
	private boolean shared;
	private WrappedLinearRing exterior;
	private WrappedLinearRing[] holes;

	/**
	 * The second constructor leaves shared false, so release frees the handle for polygons built
	 * that way.
	 */
	WrappedPolygon(long handle, int index, boolean shared) {
		this.handle = handle;
		this.index = index;
		this.shared = shared;
	}

	WrappedPolygon(long handle, int index, IEnvelope envelope) {
		this.handle = handle;
		this.index = index;
		this.envelope = envelope;
	}

	public ILinearRing getExteriorRing() {
		if (exterior == null) {
			exterior = new WrappedLinearRing(ShapeDatabase.getPolygonExtRing(handle, index));
		}
		return exterior;
	}

	public int getNumInteriorRing() {
		if (holes == null) {
			// Only the hole count is fetched here; the slots stay null until getInteriorRing fills
			// them one by one.
			holes = new WrappedLinearRing[ShapeDatabase.getPolygonNumIntRing(handle, index)];
		}
		return holes.length;
	}

	public ILinearRing getInteriorRing(int j) {
		// Called for its side effect of creating holes; a j outside 0 to count-1 then throws.
		getNumInteriorRing();
		if (holes[j] == null) {
			holes[j] = new WrappedLinearRing(ShapeDatabase.getPolygonIntRing(handle, j, index));
		}
		return holes[j];
	}

	public IEnvelope getEnvelope() {
		if (envelope == null) {
			double[] e = ShapeDatabase.getLineStringEnvelope(handle, index);
			envelope = new Envelope(e[0], e[2], e[1], e[3]);
		}
		return envelope;
	}

	public void setInteriorRing(int i, ILinearRing ring) {
	}

	public void recalcEnvelope() {
	}

	public void offset(double x, double y) {
	}

	public void release() {
		// The cached rings hold their own handles.
		if (exterior != null) {
			exterior.release();
		}
		for (int i = 0; holes != null && i < holes.length; i++) {
			if (holes[i] != null) {
				holes[i].release();
			}
		}
		if (handle != 0 && !shared) {
			ShapeDatabase.releasePolygon(handle);
		}
		// With the handle zeroed, a second release (for example from finalize after an explicit
		// call) frees nothing more through ShapeDatabase.
		handle = 0;
	}

	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public float[] getScreenPoints() {
		return null;
	}

	public float[] getScreenPointsWithRotate() {
		return null;
	}

	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
