package cn.braverex.gridgis.geometry;

import java.util.Vector;

/**
 * A polyline. Vertices are stored as Points; getPoint returns the stored object.
 */
public class LineString extends Geometry implements ILineString, ISpatialRelation, IClone {

	/** Scratch points for subclasses that read their vertices from elsewhere. */
	protected IPoint pt = new Point();
	protected IPoint pt2 = new Point();
	protected boolean flag;

	private Vector points = new Vector();

	public LineString() {
	}

	/**
	 * Copies the first n points.
	 */
	public LineString(IPoint[] pts, int n, IEnvelope env) {
		for (int i = 0; i < n; i++) {
			points.addElement(new Point(pts[i].getX(), pts[i].getY()));
		}
		envelope = env;
	}

	/**
	 * Interleaved x,y coordinates.
	 */
	public LineString(double[] xy) {
		this(xy, 0, xy.length, null);
	}

	/**
	 * Copies length doubles (length / 2 points) of xy from offset on.
	 */
	public LineString(double[] xy, int offset, int length, IEnvelope env) {
		for (int i = offset; i + 1 < offset + length; i += 2) {
			points.addElement(new Point(xy[i], xy[i + 1]));
		}
		envelope = env;
	}

	public int getGeometryType() {
		return 3;
	}

	public int getNumPoints() {
		return points.size();
	}

	public IPoint getPoint(int i) {
		return (IPoint) points.elementAt(i);
	}

	public void getPoint(int i, IPoint out) {
		IPoint p = getPoint(i);
		out.setX(p.getX());
		out.setY(p.getY());
	}

	/**
	 * Interleaved x,y; exactly 2 * getNumPoints() values.
	 */
	public double[] getPoints() {
		int n = points.size();
		double[] xy = new double[2 * n];
		for (int i = 0; i < n; i++) {
			IPoint p = (IPoint) points.elementAt(i);
			xy[2 * i] = p.getX();
			xy[2 * i + 1] = p.getY();
		}
		return xy;
	}

	public IPoint getStartPoint() {
		return getPoint(0);
	}

	public IPoint getEndPoint() {
		return getPoint(getNumPoints() - 1);
	}

	public void setPoint(int i, IPoint p) {
		points.setElementAt(new Point(p.getX(), p.getY()), i);
	}

	public void setPoints(IPoint[] pts) {
		points.removeAllElements();
		for (int i = 0; i < pts.length; i++) {
			points.addElement(new Point(pts[i].getX(), pts[i].getY()));
		}
	}

	/**
	 * Inserts a vertex at i; the following ones move up.
	 */
	public void addPoint(int i, double x, double y) {
		points.insertElementAt(new Point(x, y), i);
	}

	public boolean removePoint(int i) {
		if (i < 0 || i >= points.size()) {
			return false;
		}
		points.removeElementAt(i);
		return true;
	}

	public void recalcEnvelope() {
		envelope = envelopeOf(getPoints());
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < points.size(); i++) {
			((IPoint) points.elementAt(i)).offset(dx, dy);
		}
		offsetEnvelope(dx, dy);
	}

	/**
	 * True when the point g lies within Point.TOLERANCE pixels of a segment (screen
	 * coordinates).
	 */
	public boolean touches(IGeometry g) {
		if (!(g instanceof IPoint)) {
			return false;
		}
		IPoint p = (IPoint) g;
		double[] xy = getPoints();
		if (xy.length == 2) {
			return Math.hypot(p.getX() - xy[0], p.getY() - xy[1]) <= Point.TOLERANCE;
		}
		for (int i = 0; i + 3 < xy.length; i += 2) {
			if (Arithmetic.segmentDistance(p.getX(), p.getY(), xy[i], xy[i + 1], xy[i + 2],
					xy[i + 3], null) <= Point.TOLERANCE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new ring with the same vertices, closed when the last differs from the first.
	 */
	public LinearRing toLinearRing() {
		LinearRing ring = new LinearRing(getPoints());
		int n = ring.getNumPoints();
		if (n > 0) {
			IPoint first = ring.getPoint(0);
			IPoint last = ring.getPoint(n - 1);
			if (first.getX() != last.getX() || first.getY() != last.getY()) {
				ring.addPoint(n, first.getX(), first.getY());
			}
		}
		ring.recalcEnvelope();
		return ring;
	}

	public Object Clone() {
		LineString ls = new LineString(getPoints());
		ls.envelope = cloneEnvelope();
		return ls;
	}
}
