package cn.braverex.so;

import java.util.Vector;

import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.MultiGeometry;
import cn.braverex.gridgis.geometry.Point;

/**
 * Spatial relations between points, lines, polygons and their multi forms, in map coordinates.
 * Used by the rectangle selection.
 */
public class SpatialOperator {

	public SpatialOperator() {
	}

	/**
	 * True when b lies wholly inside a (boundary included); a must be a polygon or a
	 * multipolygon, else the answer is false.
	 */
	public boolean contains(IGeometry a, IGeometry b) {
		Vector aSegs = new Vector();
		Vector aAreas = new Vector();
		collect(a, aSegs, aAreas);
		if (aAreas.isEmpty()) {
			return false;
		}
		Vector bSegs = new Vector();
		Vector bAreas = new Vector();
		collect(b, bSegs, bAreas);
		if (bSegs.isEmpty()) {
			return false;
		}
		for (int i = 0; i < bSegs.size(); i++) {
			double[] s = (double[]) bSegs.elementAt(i);
			if (!inArea(aAreas, aSegs, s[0], s[1]) || !inArea(aAreas, aSegs, s[2], s[3])) {
				return false;
			}
			for (int j = 0; j < aSegs.size(); j++) {
				if (crosses(s, (double[]) aSegs.elementAt(j))) {
					return false;
				}
			}
		}
		// a hole or another part of a's boundary strictly inside b leaves part of b outside a
		for (int j = 0; j < aSegs.size(); j++) {
			double[] s = (double[]) aSegs.elementAt(j);
			if (inside(bAreas, s[0], s[1]) && !onBoundary(bSegs, s[0], s[1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a and b share at least one point.
	 */
	public boolean intersects(IGeometry a, IGeometry b) {
		Vector aSegs = new Vector();
		Vector aAreas = new Vector();
		collect(a, aSegs, aAreas);
		Vector bSegs = new Vector();
		Vector bAreas = new Vector();
		collect(b, bSegs, bAreas);
		for (int i = 0; i < aSegs.size(); i++) {
			double[] s = (double[]) aSegs.elementAt(i);
			if (inside(bAreas, s[0], s[1])) {
				return true;
			}
			for (int j = 0; j < bSegs.size(); j++) {
				if (touch(s, (double[]) bSegs.elementAt(j))) {
					return true;
				}
			}
		}
		for (int j = 0; j < bSegs.size(); j++) {
			double[] s = (double[]) bSegs.elementAt(j);
			if (inside(aAreas, s[0], s[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits g into segments {x1, y1, x2, y2} (a point gives one of length 0) and polygons.
	 */
	private static void collect(IGeometry g, Vector segs, Vector areas) {
		if (g == null) {
			return;
		}
		if (g instanceof IPoint) {
			IPoint p = (IPoint) g;
			segs.addElement(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
		} else if (g instanceof ILineString) {
			addLine(((ILineString) g).getPoints(), segs);
		} else if (g instanceof IPolygon) {
			IPolygon p = (IPolygon) g;
			areas.addElement(p);
			addLine(p.getExteriorRing().getPoints(), segs);
			for (int i = 0; i < p.getNumInteriorRing(); i++) {
				addLine(p.getInteriorRing(i).getPoints(), segs);
			}
		} else if (g instanceof MultiGeometry) {
			MultiGeometry m = (MultiGeometry) g;
			for (int i = 0; i < m.getNumGeometries(); i++) {
				collect(m.getGeometry(i), segs, areas);
			}
		}
	}

	private static void addLine(double[] xy, Vector segs) {
		if (xy.length == 2) {
			segs.addElement(new double[] { xy[0], xy[1], xy[0], xy[1] });
		}
		for (int i = 0; i + 3 < xy.length; i += 2) {
			segs.addElement(new double[] { xy[i], xy[i + 1], xy[i + 2], xy[i + 3] });
		}
	}

	private static boolean inside(Vector areas, double x, double y) {
		Point p = new Point(x, y);
		for (int i = 0; i < areas.size(); i++) {
			if (((IPolygon) areas.elementAt(i)).contains(p)) {
				return true;
			}
		}
		return false;
	}

	private static boolean onBoundary(Vector segs, double x, double y) {
		double[] p = { x, y, x, y };
		for (int i = 0; i < segs.size(); i++) {
			if (touch(p, (double[]) segs.elementAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean inArea(Vector areas, Vector boundary, double x, double y) {
		return inside(areas, x, y) || onBoundary(boundary, x, y);
	}

	/**
	 * Sign of the turn p, q, r: 1 left, -1 right, 0 collinear.
	 */
	private static int orient(double px, double py, double qx, double qy, double rx, double ry) {
		double d = (qx - px) * (ry - py) - (qy - py) * (rx - px);
		return d > 0 ? 1 : (d < 0 ? -1 : 0);
	}

	private static boolean between(double[] s, double x, double y) {
		return Math.min(s[0], s[2]) <= x && x <= Math.max(s[0], s[2])
				&& Math.min(s[1], s[3]) <= y && y <= Math.max(s[1], s[3]);
	}

	/**
	 * True when the two closed segments share a point.
	 */
	private static boolean touch(double[] a, double[] b) {
		int o1 = orient(a[0], a[1], a[2], a[3], b[0], b[1]);
		int o2 = orient(a[0], a[1], a[2], a[3], b[2], b[3]);
		int o3 = orient(b[0], b[1], b[2], b[3], a[0], a[1]);
		int o4 = orient(b[0], b[1], b[2], b[3], a[2], a[3]);
		if (o1 != o2 && o3 != o4) {
			return true;
		}
		return (o1 == 0 && between(a, b[0], b[1])) || (o2 == 0 && between(a, b[2], b[3]))
				|| (o3 == 0 && between(b, a[0], a[1])) || (o4 == 0 && between(b, a[2], a[3]));
	}

	/**
	 * True when the segments cross at a single point inside both.
	 */
	private static boolean crosses(double[] a, double[] b) {
		int o1 = orient(a[0], a[1], a[2], a[3], b[0], b[1]);
		int o2 = orient(a[0], a[1], a[2], a[3], b[2], b[3]);
		int o3 = orient(b[0], b[1], b[2], b[3], a[0], a[1]);
		int o4 = orient(b[0], b[1], b[2], b[3], a[2], a[3]);
		return o1 * o2 < 0 && o3 * o4 < 0;
	}
}
