/*
 * A polygon made of an exterior ring plus an array of hole rings. contains answers
 * point-in-polygon by running an even-odd ray test on the exterior ring and then on each hole.
 * offset moves every ring and shifts the cached envelope by the same amount. Clone deep-copies all
 * rings through IClone. recalcEnvelope builds the envelope from the exterior ring's coordinates
 * alone.
 */
package cn.braverex.gridgis.geometry;

/**
 * A polygon: one exterior ring and any number of holes. Rings are returned by reference.
 */
public class Polygon extends Geometry implements IPolygon, IClone {

	private ILinearRing exterior;
	private ILinearRing[] holes;

	protected Polygon() {
	}

	public Polygon(ILinearRing exterior) {
		this(exterior, new ILinearRing[0]);
	}

	public Polygon(ILinearRing exterior, ILinearRing[] holes) {
		this.exterior = exterior;
		// A null hole array becomes an empty one, so getNumInteriorRing and the loops over holes
		// always have an array to read.
		this.holes = holes == null ? new ILinearRing[0] : holes;
	}

	/**
	 * Leaves holeCount empty slots for setInteriorRing.
	 */
	public Polygon(ILinearRing exterior, int holeCount) {
		this(exterior, new ILinearRing[holeCount]);
	}

	public int getGeometryType() {
		return 5;
	}

	public ILinearRing getExteriorRing() {
		return exterior;
	}

	public int getNumInteriorRing() {
		return holes.length;
	}

	public ILinearRing getInteriorRing(int i) {
		return holes[i];
	}

	public void setInteriorRing(int i, ILinearRing ring) {
		holes[i] = ring;
	}

	public void recalcEnvelope() {
		// Only the exterior ring's coordinates feed the envelope; the holes do not change it.
		envelope = envelopeOf(getExteriorRing().getPoints());
	}

	public void offset(double dx, double dy) {
		getExteriorRing().offset(dx, dy);
		for (int i = 0; i < getNumInteriorRing(); i++) {
			getInteriorRing(i).offset(dx, dy);
		}
		// The cached envelope is shifted instead of recomputed, which keeps it aligned with the
		// moved rings.
		offsetEnvelope(dx, dy);
	}

	/**
	 * Point in polygon, map coordinates: inside the exterior ring and in no hole.
	 */
	public boolean contains(IGeometry g) {
		if (!(g instanceof IPoint)) {
			return false;
		}
		IPoint p = (IPoint) g;
		if (!inside(getExteriorRing().getPoints(), p.getX(), p.getY())) {
			return false;
		}
		for (int i = 0; i < getNumInteriorRing(); i++) {
			ILinearRing hole = getInteriorRing(i);
			// Null slots, such as those left by the holeCount constructor, are skipped rather than
			// dereferenced.
			if (hole != null && inside(hole.getPoints(), p.getX(), p.getY())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Even-odd ray test against a ring of interleaved x,y.
	 */
	static boolean inside(double[] xy, double x, double y) {
		boolean in = false;
		int n = xy.length / 2;
		// j trails i and starts at the last vertex, so the closing edge from the last vertex back
		// to the first is also tested; the ring need not repeat its first point.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = xy[2 * i], yi = xy[2 * i + 1];
			double xj = xy[2 * j], yj = xy[2 * j + 1];
			// An edge counts when it straddles the horizontal line at y, using half-open ends so a
			// vertex on the line is counted once, and when the crossing lies to the right of x.
			// The first test guarantees yi != yj, so the division cannot be by zero. Example:
			// square (0,0),(10,0),(10,10),(0,10) with point (5,5). Only the edges at x=10 and x=0
			// cross y=5. 5<10 flips the flag and 5<0 does not, so the result is inside.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}

	public Object Clone() {
		int n = getNumInteriorRing();
		ILinearRing[] rings = new ILinearRing[n];
		for (int i = 0; i < n; i++) {
			rings[i] = (ILinearRing) ((IClone) getInteriorRing(i)).Clone();
		}
		Polygon p = new Polygon((ILinearRing) ((IClone) getExteriorRing()).Clone(), rings);
		p.envelope = cloneEnvelope();
		return p;
	}
}
