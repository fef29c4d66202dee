/*
 * Exercises the display layer on a real Robolectric bitmap: the map-to-screen transformation with
 * zoom levels, smooth mode and rotation, then symbols, renderers and labels drawn through a
 * Display and checked pixel by pixel. open() builds the shared 100x100 canvas in which map units
 * equal pixels with y flipped, so expected pixels follow directly from map coordinates. Label
 * tests clear the placement grid, set size and colour, then label feature classes and count dark
 * pixels in chosen regions.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Image;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Map-to-screen transformation, drawing with symbols, renderers and labels, read from pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {
	/**
	 * Opaque ARGB colours compared exactly with getPixel.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

	Bitmap bitmap;
	DisplayTransformation dt;
	Display display;

	/** A 100x100 white canvas showing map (0..100, 0..100): map (x,y) is pixel (x, 100-y). */
	void open() {
		// The canvas is erased to white so untouched pixels read WHITE.
		bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(WHITE);
		dt = new DisplayTransformation();
		dt.setDeviceFrame(new Envelope(0, 100, 0, 100));
		dt.setVisibleBounds(new Envelope(0, 100, 0, 100));
		display = new Display(new Canvas(bitmap), dt);
		display.setDisplayTransformation(dt);
		// beginDraw comes after the transformation is set and before any draw or label call.
		display.beginDraw();
	}

	int px(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	@Test
	public void transformationMapsZoomsAndRotates() {
		// Device 200x100 over map 1000..1400 x 500..700 is 2 map units per pixel.
		DisplayTransformation t = new DisplayTransformation();
		t.setDeviceFrame(new Envelope(0, 200, 0, 100));
		t.setVisibleBounds(new Envelope(1000, 1400, 500, 700));
		assertEquals(2f, t.getZoom(), 0);
		IPoint s = new Point();
		// x = (1100-1000)/2 = 50; y = (700-650)/2 = 25, counted down from the top.
		t.fromMapPoint(1100, 650, s);
		assertEquals(50, s.getX(), 1e-9);
		assertEquals(25, s.getY(), 1e-9);
		IPoint m = new Point();
		t.toMapPoint(50, 25, m);
		assertEquals(1100, m.getX(), 1e-9);
		assertEquals(650, m.getY(), 1e-9);

		// levels snap to the deepest one that shows the whole envelope, and step about the centre
		t.setZooms(new float[] { 8, 4, 1 }, (byte) 0);
		// 600 map units over 200 pixels needs 3 units per pixel; 4 is the smallest level not below
		// that, at index 1.
		t.setVisibleBounds(new Envelope(1000, 1600, 500, 700));
		assertEquals(1, t.getZoomIndex());
		assertEquals(4f, t.getZoom(), 0);
		t.setNextZoom(true);
		assertEquals(1f, t.getZoom(), 0);
		IEnvelope b = t.getVisibleBounds();
		// Stepping in to zoom 1 keeps the centre (1300, 600): width 200 gives 1200..1400 and
		// height 100 gives 550..650.
		assertEquals(1200, b.getXMin(), 1e-9);
		assertEquals(1400, b.getXMax(), 1e-9);
		assertEquals(650, b.getYMax(), 1e-9);
		// At the last level a further step in stays at index 2.
		t.setNextZoom(true);
		assertEquals(2, t.getZoomIndex());
		t.setNextZoom(false);
		assertEquals(4f, t.getZoom(), 0);

		// a pan keeps smooth mode and the last bounds; a new zoom ends it
		t.setSmoothMode(true);
		// Same 800x400 size as the zoom-4 bounds centred at (1300, 600), i.e. 900..1700, so it
		// counts as a pan and the previous bounds are kept.
		t.setVisibleBounds(new Envelope(1000, 1800, 400, 800));
		assertTrue(t.isSmoothMode());
		assertEquals(900, t.getLastVisibleBounds().getXMin(), 1e-9);
		t.setZoom(8);
		assertFalse(t.isSmoothMode());

		// 90 degrees turns the screen clockwise about the device centre; lines agree with points
		t.setZoom(1);
		t.setAngle(90);
		// At zoom 1 about centre (1400, 600), map (1410, 600) would be screen (110, 50); turning
		// the offset (10, 0) clockwise about the device centre (100, 50) gives (100, 60).
		t.fromMapPoint(1410, 600, s);
		assertEquals(100, s.getX(), 1e-6);
		assertEquals(60, s.getY(), 1e-6);
		t.toMapPoint(s, m);
		assertEquals(1410, m.getX(), 1e-6);
		assertEquals(600, m.getY(), 1e-6);
		// beginDraw on a display over t comes before the static mapToScreen call, which the test
		// then checks against fromMapPoint.
		new Display(null, t).beginDraw();
		float[] line = NewDisplayTransformation.mapToScreen(new double[] { 1410, 600, 1337, 644 }, 0, 4, true, new float[5]);
		t.fromMapPoint(1337, 644, s);
		// The output holds 2 first, then the two screen points as x, y pairs.
		assertArrayEquals(new float[] { 2, 100, 60, (float) s.getX(), (float) s.getY() }, line, 1e-3f);
	}

	@Test
	public void displayDrawsSymbols() throws Exception {
		open();
		// Map (20, 80) is pixel (20, 20).
		new MarkerSymbol(10, 0, RED, 0, 0).draw(display, new Point(20, 80));
		new LineSymbol(3, GREEN).draw(display, new LineString(new double[] { 0, 50, 100, 50 }));
		// This road line at map y 30 is pixel row 70; its colour is checked at (50, 70) and the
		// second colour 3 px off the centre line at (50, 73).
		new SimpleLineSymbol(6, BLUE, SimpleLineStyle.Road, 0xff000000)
				.draw(display, new LineString(new double[] { 0, 30, 100, 30 }));
		LinearRing outer = new LinearRing(new double[] { 60, 60, 95, 60, 95, 95, 60, 95, 60, 60 });
		LinearRing hole = new LinearRing(new double[] { 70, 70, 85, 70, 85, 85, 70, 85, 70, 70 });
		// Outer 60..95 becomes pixels x 60..95, y 5..40; the hole 70..85 becomes x 70..85, y
		// 15..30, so (77, 22) stays white.
		new FillSymbol(0xffffff00, null).draw(display, new Polygon(outer, new LinearRing[] { hole }));

		// An 8x8 magenta PNG written to a temp file is loaded back through Image for the picture
		// marker.
		File f = File.createTempFile("marker", ".png");
		Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		pic.eraseColor(0xffff00ff);
		FileOutputStream out = new FileOutputStream(f);
		pic.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		new SimpleLineSymbol(6, BLUE, SimpleLineStyle.Road, 0xff000000).draw(display, new LineString(new double[] { 0, 5, 10, 5 }));
		// Map 5..15 x 35..45 is pixels x 5..15, y 55..65; the half-transparent black 2-px outline
		// over white gives 0xff7f7f7f on the left edge at (5, 60) while the inside (7, 60) stays
		// white.
		display.DrawRectangle(new Envelope(5, 15, 35, 45), new LineSymbol(2, 0x80000000));
		// Point (20, 10) is pixel (20, 90); the picture covers (20, 90) and (23, 93) but not (25,
		// 90).
		new PictureMarkerSymbol(0, 0, 0, 0, 0, new Image(f.getPath(), -1)).draw(display, new Point(20, 10));
		// Filled map 40..55 x 5..20 covers pixels x 40..55, y 80..95.
		display.DrawRectangle(new Envelope(40, 55, 5, 20), new FillSymbol(0xff00ffff, null));

		assertEquals(RED, px(20, 20));
		assertEquals(GREEN, px(60, 50));
		assertEquals(BLUE, px(50, 70));
		assertEquals(0xff000000, px(50, 73));
		assertEquals(0xffffff00, px(65, 10));
		assertEquals(WHITE, px(77, 22));
		assertEquals(0xffff00ff, px(20, 90));
		assertEquals(0xffff00ff, px(23, 93));
		assertEquals(WHITE, px(25, 90));
		assertEquals(0xff00ffff, px(47, 87));
		assertEquals(0xff00ffff, px(54, 94));
		assertEquals(WHITE, px(30, 87));
		assertEquals(WHITE, px(47, 75));
		assertEquals(0xff7f7f7f, px(5, 60));
		assertEquals(WHITE, px(7, 60));
	}

	@Test
	public void renderersDrawEachFeatureInItsSymbol() {
		open();
		DynamicFeatureClass points = new DynamicFeatureClass("p", new String[] { "kind" }, 1);
		points.addFeature(new Feature(new Point(20, 80), new String[] { "a" }));
		points.addFeature(new Feature(new Point(50, 80), new String[] { "b" }));
		points.addFeature(new Feature(new Point(80, 80), new String[] { "" }));
		// Features whose field 0 matches no set value, like the empty "" here, get the default
		// green marker.
		UniqueValueRenderer unique = new UniqueValueRenderer(new MarkerSymbol(10, 0, GREEN, 0, 0), null);
		unique.setFieldIndex(0);
		unique.setSymbol("a", new MarkerSymbol(10, 0, RED, 0, 0));
		unique.setSymbol("b", new MarkerSymbol(10, 0, BLUE, 0, 0));
		unique.draw(points, display);
		assertEquals(RED, px(20, 20));
		assertEquals(BLUE, px(50, 20));
		assertEquals(GREEN, px(80, 20));

		DynamicFeatureClass lines = new DynamicFeatureClass("l", new String[] { "kind" }, 3);
		lines.addFeature(new Feature(new LineString(new double[] { 0, 50, 100, 50 }), null));
		lines.addFeature(new Feature(new LineString(new double[] { 0, 30, 100, 30 }), null));
		// Lines at map y 50 and 30 are pixel rows 50 and 70; the blue markers are then drawn over
		// the earlier unique-value markers.
		new SimpleRenderer("", "", new LineSymbol(3, RED)).draw(lines, display);
		new SimpleRenderer("", "", new MarkerSymbol(6, 0, BLUE, 0, 0)).draw(points, display);
		assertEquals(RED, px(10, 50));
		assertEquals(RED, px(10, 70));
		assertEquals(BLUE, px(20, 20));
		assertEquals(BLUE, px(80, 20));
	}

	/** Labels two points a few pixels apart; the second label has no room on either side. */
	int[] label(boolean both) {
		open();
		DynamicFeatureClass fc = new DynamicFeatureClass("n", new String[] { "name" }, 1);
		// Map (10, 50) is pixel (10, 50); the second point at map (12, 48) is pixel (12, 52), too
		// close for its label to fit.
		fc.addFeature(new Feature(new Point(10, 50), "First", 1, 0, 0));
		if (both)
			fc.addFeature(new Feature(new Point(12, 48), "Second", 2, 0, 0));
		// as RenderThread sets them before labelling
		display.setLabelSize(16);
		display.setLabelColor(0xff000000);
		display.clearGrid();
		display.label(fc, -1, 10, 1);
		// The whole bitmap is copied out so two runs can be compared array for array.
		int[] all = new int[100 * 100];
		bitmap.getPixels(all, 0, 100, 0, 0, 100, 100);
		return all;
	}

	@Test
	public void labelSkipsOverlappingLabel() {
		int[] one = label(false);
		int dark = 0;
		// the first label sits right of its point: x from 15, baseline at 50 + fontSize/2
		for (int y = 35; y < 65; y++)
			for (int x = 15; x < 100; x++)
				if ((one[y * 100 + x] & 0xff) < 0x40)
					dark++;
		assertTrue(dark > 20);
		// The second label must be skipped entirely, leaving the image identical to the
		// single-label run.
		assertArrayEquals(one, label(true));

		// each part of a multi-part line is labelled as a line is
		open();
		DynamicFeatureClass roads = new DynamicFeatureClass("r", new String[] { "name" }, 3);
		MultiLineString road = new MultiLineString(2, null);
		// The parts sit at pixel rows 20 and 70, one in each half of the canvas.
		road.setGeometry(0, new LineString(new double[] { 0, 80, 100, 80 }));
		road.setGeometry(1, new LineString(new double[] { 0, 30, 100, 30 }));
		roads.addFeature(new Feature(road, "Rd", 1, 0, 0));
		display.setLabelSize(16);
		display.setLabelColor(0xff000000);
		display.clearGrid();
		display.label(roads, -1, 10);
		int top = 0, bottom = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				if ((px(x, y) & 0xff) < 0x40) {
					if (y < 50)
						top++;
					else
						bottom++;
				}
		assertTrue(top > 20);
		assertTrue(bottom > 20);

		// a one-letter label on a line is drawn upright, whether or not the layer records it
		for (int keyed = 0; keyed < 2; keyed++) {
			open();
			DynamicFeatureClass letter = new DynamicFeatureClass("o", new String[] { "name" }, 3);
			letter.addFeature(new Feature(new LineString(new double[] { 0, 50, 100, 50 }), "W", 1, 0, 0));
			display.setLabelSize(16);
			display.setLabelColor(0xff000000);
			display.clearGrid();
			if (keyed == 0)
				display.label(letter, -1, 10);
			else
				display.label(letter, -1, 10, 1);
			dark = 0;
			for (int x = 0; x < 100; x++)
				for (int y = 0; y < 100; y++)
					if ((px(x, y) & 0xff) < 0x40)
						dark++;
			assertTrue(dark > 10);
		}
	}

	/** A line leaves the view and comes back; a label already sits on its first piece. */
	@Test
	public void labelGoesOnToTheNextPieceOfALine() {
		for (int keyed = 0; keyed < 2; keyed++) {
			open();
			DynamicFeatureClass blocker = new DynamicFeatureClass("b", new String[] { "name" }, 1);
			blocker.addFeature(new Feature(new Point(5, 70), "XXXX", 1, 0, 0));
			DynamicFeatureClass lines = new DynamicFeatureClass("v", new String[] { "name" }, 3);
			// The line climbs from (5, 40) to (50, 140) and back to (95, 40); it leaves the top
			// edge y 100 at x 32 and re-enters at x 68, so its visible pieces are x 5..32 and
			// 68..95.
			lines.addFeature(new Feature(new LineString(new double[] { 5, 40, 50, 140, 95, 40 }), "W", 2, 0, 0));
			display.setLabelSize(16);
			display.setLabelColor(0xff000000);
			display.clearGrid();
			// The blocker's label to the right of pixel (5, 30) is placed first, taking room on
			// the first piece.
			display.label(blocker, -1, 10);
			if (keyed == 0)
				display.label(lines, -1, 10);
			else
				display.label(lines, -1, 10, 1);
			int dark = 0;
			// Dark pixels from x 62 onward can only come from a label on the second piece.
			for (int x = 62; x < 100; x++)
				for (int y = 0; y < 100; y++)
					if ((px(x, y) & 0xff) < 0x40)
						dark++;
			assertTrue(dark > 10);
		}
	}
}
