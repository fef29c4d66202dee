/*
 * Checks SpatialOperator's contains and intersects against a 10x10 square for points, multipoints,
 * lines and polygons, including points on the border and a polygon whose hole falls inside the
 * square.
 */
package cn.braverex.so;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class SpatialOperatorTest {

	private final SpatialOperator op = new SpatialOperator();
	/** the selection rectangle, built as Selector builds it */
	private final Polygon rect = box(0, 0, 10, 10);

	/**
	 * Builds a closed ring x1,y1 → x1,y2 → x2,y2 → x2,y1 → x1,y1 and recalculates the envelope
	 * after construction, so the envelope matches the ring's coordinates.
	 */
	private static Polygon box(double x1, double y1, double x2, double y2) {
		Polygon p = new Polygon(new LinearRing(new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 }));
		p.recalcEnvelope();
		return p;
	}

	@Test
	public void points() {
		assertTrue(op.contains(rect, new Point(5, 5)));
		// A point on the right edge, x = 10, is expected to count as contained.
		assertTrue(op.contains(rect, new Point(10, 5)));
		assertFalse(op.contains(rect, new Point(11, 5)));
		MultiPoint mp = new MultiPoint(2, null);
		mp.setGeometry(0, new Point(1, 1));
		mp.setGeometry(1, new Point(20, 1));
		// One point lies inside the square and one lies at x = 20, so the multipoint is not
		// contained but does intersect.
		assertFalse(op.contains(rect, mp));
		assertTrue(op.intersects(rect, mp));
	}

	@Test
	public void lines() {
		IGeometry crossing = new LineString(new double[] { -5, 5, 15, 5 });
		assertFalse(op.contains(rect, crossing));
		assertTrue(op.intersects(rect, crossing));
		assertTrue(op.contains(rect, new LineString(new double[] { 1, 1, 9, 9 })));
		// This line runs from x = 11 to x = 20, wholly to the right of the square's edge at x =
		// 10, so it has no point in common with the square.
		assertFalse(op.intersects(rect, new LineString(new double[] { 11, 0, 20, 10 })));
	}

	@Test
	public void polygons() {
		Polygon overlapping = box(5, 5, 15, 15);
		assertFalse(op.contains(rect, overlapping));
		assertTrue(op.intersects(rect, overlapping));
		assertFalse(op.intersects(rect, box(20, 20, 30, 30)));
		assertTrue(op.contains(box(-10, -10, 20, 20), rect));
		Polygon withHole = new Polygon(box(-10, -10, 20, 20).getExteriorRing(),
				new cn.braverex.gridgis.geometry.ILinearRing[] { box(4, 4, 6, 6).getExteriorRing() });
		// The outer box covers the square, but its 4..6 hole lies inside the square, so the square
		// is no longer contained.
		assertFalse(op.contains(withHole, rect));
	}
}
