package cn.braverex.gridgis.geometry;

/**
 * A closed line string; the constructors do not close it themselves.
 */
public class LinearRing extends LineString implements ILinearRing {

	public LinearRing() {
	}

	public LinearRing(IPoint[] pts, int n) {
		super(pts, n, null);
	}

	public LinearRing(double[] xy) {
		super(xy);
	}

	public LinearRing(double[] xy, int offset, int length, IEnvelope env) {
		super(xy, offset, length, env);
	}

	public int getGeometryType() {
		return 4;
	}

	/**
	 * Counter-clockwise (positive signed area, y up); in shapefiles such a ring is a hole.
	 */
	public boolean isCCW() {
		double[] xy = getPoints();
		int n = xy.length / 2;
		double area = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
		}
		return area > 0;
	}

	public Object Clone() {
		LinearRing ring = new LinearRing(getPoints());
		ring.envelope = cloneEnvelope();
		return ring;
	}
}
