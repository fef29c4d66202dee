package cn.braverex.gridgis.geometry;

/**
 * Static geometry helpers.
 */
public class Arithmetic {

	/** Index of the first vertex of the segment that the last GetNearestPoint found. */
	private static int lastPos = -1;

	private Arithmetic() {
	}

	public static double Distance(int x1, int y1, int x2, int y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double Distance(IPoint p, int x, int y) {
		return Math.hypot(x - p.getX(), y - p.getY());
	}

	/**
	 * Nearest point on the line to (x, y); getLastPos then gives the segment's first vertex.
	 */
	public static IPoint GetNearestPoint(double x, double y, LineString line) {
		double[] xy = line.getPoints();
		Point best = new Point(xy[0], xy[1]);
		Point p = new Point();
		double min = Double.MAX_VALUE;
		lastPos = 0;
		for (int i = 0; i + 3 < xy.length; i += 2) {
			double d = segmentDistance(x, y, xy[i], xy[i + 1], xy[i + 2], xy[i + 3], p);
			if (d < min) {
				min = d;
				best.setX(p.getX());
				best.setY(p.getY());
				lastPos = i / 2;
			}
		}
		return best;
	}

	public static int getLastPos() {
		return lastPos;
	}

	/**
	 * Closed circle of n segments around centre through onCircle.
	 */
	public static LineString makeCircle(IPoint centre, IPoint onCircle, int n) {
		double r = Math.hypot(onCircle.getX() - centre.getX(), onCircle.getY() - centre.getY());
		double[] xy = new double[2 * (n + 1)];
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			xy[2 * i] = centre.getX() + r * Math.cos(a);
			xy[2 * i + 1] = centre.getY() + r * Math.sin(a);
		}
		xy[2 * n] = xy[0];
		xy[2 * n + 1] = xy[1];
		LineString ls = new LineString(xy);
		ls.recalcEnvelope();
		return ls;
	}

	/**
	 * Closed 5-point rectangle with diagonal corners a and b.
	 */
	public static LineString makeRect(IPoint a, IPoint b) {
		double x1 = a.getX(), y1 = a.getY(), x2 = b.getX(), y2 = b.getY();
		LineString ls = new LineString(new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 });
		ls.recalcEnvelope();
		return ls;
	}

	/**
	 * Distance from (x, y) to the segment; out, when given, receives the nearest point.
	 */
	static double segmentDistance(double x, double y, double x1, double y1, double x2,
			double y2, IPoint out) {
		double dx = x2 - x1, dy = y2 - y1;
		double len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len;
		t = Math.max(0, Math.min(1, t));
		double px = x1 + t * dx, py = y1 + t * dy;
		if (out != null) {
			out.setX(px);
			out.setY(py);
		}
		return Math.hypot(x - px, y - py);
	}
}
