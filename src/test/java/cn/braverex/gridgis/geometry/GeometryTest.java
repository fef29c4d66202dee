/*
 * Exercises the geometry types directly, with no display: envelope union, expand, centring and
 * cloning, which shapes compute an envelope, copying of coordinate slices, deep polygon clones,
 * point-in-polygon with holes, ring orientation and closing, distance-tolerant touches, and the
 * Arithmetic helpers for nearest points, circles and rectangles.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

	/**
	 * A closed square ring with its lower-left corner at (x, y) and side s; it lists the corners
	 * counter-clockwise and repeats the first corner at the end.
	 */
	private static LinearRing square(double x, double y, double s) {
		return new LinearRing(new double[] { x, y, x + s, y, x + s, y + s, x, y + s, x, y });
	}

	@Test
	public void envelopeOrderUnionExpandAndCentre() {
		// Seeding the minimums at +MAX and the maximums at -MAX makes the first union take the
		// other envelope's bounds outright; the null union leaves the result unchanged.
		IEnvelope seed = Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE,
				Double.MAX_VALUE, -Double.MAX_VALUE);
		seed.union(new Envelope(0, 10, 0, 20));
		seed.union(null);
		seed.union(new Envelope(-5, 5, 10, 30));
		assertEquals(-5, seed.getXMin(), 0);
		assertEquals(10, seed.getXMax(), 0);
		assertEquals(0, seed.getYMin(), 0);
		assertEquals(30, seed.getYMax(), 0);

		Envelope env = new Envelope(0, 10, 0, 20);
		// With -0.5 and false, the size is scaled about the centre (5, 10): width 10 becomes 5 and
		// height 20 becomes 10, so xMin moves to 2.5.
		env.expand(-0.5, -0.5, false);
		assertEquals(2.5, env.getXMin(), 1e-9);
		assertEquals(5, env.getWidth(), 1e-9);
		assertEquals(10, env.getHeight(), 1e-9);
		// centerAt keeps the 5x10 size, so xMin = 100 - 2.5 and yMax = 100 + 5.
		env.centerAt(new Point(100, 100));
		assertEquals(97.5, env.getXMin(), 1e-9);
		assertEquals(105, env.getYMax(), 1e-9);
		// Offsetting the clone leaves env at 97.5, so Clone copies the bounds.
		Envelope copy = (Envelope) env.Clone();
		copy.offset(1, 1);
		assertEquals(97.5, env.getXMin(), 1e-9);
	}

	@Test
	public void onlyPointsHaveNoEnvelope() {
		Point p = new Point(1, 2);
		// For a point, recalcEnvelope leaves the envelope null; lines, polygons and
		// multi-geometries build theirs from their coordinates or parts.
		p.recalcEnvelope();
		assertNull(p.getEnvelope());
		LineString line = new LineString(new IPoint[] { new Point(0, 0), new Point(4, 3) }, 2, null);
		assertEquals(4, line.getEnvelope().getXMax(), 0);
		assertNotNull(new Polygon(square(0, 0, 1)).getEnvelope());
		// Made with one empty slot; the envelope set by setGeometry reflects the line's maximum y
		// of 3.
		MultiLineString ml = new MultiLineString(1, null);
		ml.setGeometry(0, line);
		assertEquals(3, ml.getEnvelope().getYMax(), 0);
		MultiPoint mp = new MultiPoint(2, null);
		mp.setGeometry(0, new Point(1, 1));
		mp.setGeometry(1, new Point(-1, 5));
		assertEquals(-1, mp.getEnvelope().getXMin(), 0);
		assertEquals(5, mp.getEnvelope().getYMax(), 0);
	}

	@Test
	public void sliceCopiesDoublesAndCloneIsDeep() {
		double[] xy = { 9, 9, 0, 0, 1, 1, 2, 0, 9, 9 };
		// Takes 6 doubles starting at offset 2, giving points (0,0), (1,1) and (2,0); changing
		// xy[2] afterwards leaves point 0 at x 0, so the doubles were copied.
		LineString line = new LineString(xy, 2, 6, null);
		xy[2] = 7;
		assertEquals(3, line.getNumPoints());
		assertEquals(6, line.getPoints().length);
		assertEquals(0, line.getPoint(0).getX(), 0);

		Polygon poly = new Polygon(square(0, 0, 10), new ILinearRing[] { square(2, 2, 2) });
		// Clone copies the rings: offsetting the copy by 100 and moving its first point leave
		// poly's rings at x 0 and 2, and the copy's xMax becomes 10 + 100.
		Polygon copy = (Polygon) poly.Clone();
		copy.offset(100, 0);
		copy.getExteriorRing().setPoint(0, new Point(-1, -1));
		assertEquals(0, poly.getExteriorRing().getPoint(0).getX(), 0);
		assertEquals(2, poly.getInteriorRing(0).getPoint(0).getX(), 0);
		assertEquals(110, copy.getEnvelope().getXMax(), 0);
		assertTrue(copy.getExteriorRing() instanceof LinearRing);
	}

	@Test
	public void polygonContainsExcludesHoles() {
		Polygon poly = new Polygon(square(0, 0, 10), new ILinearRing[] { square(2, 2, 2) });
		// (5,5) lies in the outer square but outside the 2..4 hole, (3,3) lies in the hole, and
		// (11,5) lies outside.
		assertTrue(poly.contains(new Point(5, 5)));
		assertFalse(poly.contains(new Point(3, 3)));
		assertFalse(poly.contains(new Point(11, 5)));
	}

	@Test
	public void ringOrientationAndClosing() {
		assertTrue(square(0, 0, 1).isCCW());
		// This ring goes up before going right, which makes it clockwise.
		assertFalse(new LinearRing(new double[] { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0 }).isCCW());
		// toLinearRing closes the open three-point line by appending its start point, giving 4
		// points that end at (0,0).
		LinearRing ring = new LineString(new double[] { 0, 0, 1, 0, 1, 1 }).toLinearRing();
		assertEquals(4, ring.getNumPoints());
		assertEquals(0, ring.getEndPoint().getX(), 0);
		assertEquals(0, ring.getEndPoint().getY(), 0);
	}

	@Test
	public void touchesUsesAFewPixels() {
		Point p = new Point(100, 100);
		// (104,97) lies 4 and 3 units away and touches, while (115,100) lies 15 away and does not,
		// so the tolerance falls between these.
		assertTrue(p.touches(new Point(104, 97)));
		assertFalse(p.touches(new Point(115, 100)));
		LineString line = new LineString(new double[] { 0, 0, 100, 0, 100, 100 });
		// (50,4) lies 4 units from the first segment and (97,60) lies 3 from the second; (50,20)
		// lies 20 from both.
		assertTrue(line.touches(new Point(50, 4)));
		assertTrue(line.touches(new Point(97, 60)));
		assertFalse(line.touches(new Point(50, 20)));
	}

	@Test
	public void nearestPointGivesItsSegment() {
		LineString line = new LineString(new double[] { 0, 0, 10, 0, 10, 10, 0, 10 });
		// The nearest point to (12,4) is (10,4) on segment 1, from (10,0) to (10,10); getLastPos
		// reports that segment index from this last call.
		IPoint p = Arithmetic.GetNearestPoint(12, 4, line);
		assertEquals(10, p.getX(), 1e-9);
		assertEquals(4, p.getY(), 1e-9);
		assertEquals(1, Arithmetic.getLastPos());
		// Inserting at the segment index + 1 puts the new point between the segment's ends, as
		// point 2.
		line.addPoint(Arithmetic.getLastPos() + 1, p.getX(), p.getY());
		assertEquals(4, line.getPoint(2).getY(), 0);

		// The radius point (3,4) gives radius 5, and 36 steps give 37 points, with the first
		// repeated at the end, so the envelope reaches x 5.
		LineString circle = Arithmetic.makeCircle(new Point(0, 0), new Point(3, 4), 36);
		assertEquals(37, circle.getNumPoints());
		assertEquals(circle.getStartPoint().getX(), circle.getEndPoint().getX(), 0);
		assertEquals(5, circle.getEnvelope().getXMax(), 1e-9);
		// The corner points (0,0) and (2,3) give a closed 5-point rectangle whose second point has
		// y 3.
		LineString rect = Arithmetic.makeRect(new Point(0, 0), new Point(2, 3));
		assertEquals(5, rect.getNumPoints());
		assertEquals(3, rect.getPoint(1).getY(), 0);
	}
}
