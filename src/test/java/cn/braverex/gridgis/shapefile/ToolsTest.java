/*
 * Drives the map tools with Robolectric touch events on a 200x200 MapControl and checks what the
 * tools report and what they store. setUp builds a fresh store with three ShapefileLayers, fits
 * the map to 0..100 and renders synchronously. sx and sy turn map coordinates into the pixels that
 * touch, tap and drag feed to the view. After a tool asks for an asynchronous render, settle waits
 * for it and renders again, so that stored() reads back the written features. Heard records the
 * edit listener callbacks, so tests can count them and inspect the geometries the tools propose.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.io.File;
import java.time.Duration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tools on a MapControl of 200x200 pixels over the map 0..100 x 0..100, so map (x, y) is at
 * screen (2x, 200-2y). Three editable layers in a fresh store: parcels (polygons A 20..40 x
 * 20..40 and B 60..80 x 40..60), roads (r1 (40,30)-(60,30), r2 (20,60)-(40,80)) and wells
 * (w1 (70,30), w2 (80,20), w3 (20,80)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	/**
	 * Opaque blue in ARGB, used as the parcels' fill and outline, so reading it from a pixel
	 * inside parcel A shows that the fill was drawn there.
	 */
	static final int BLUE = 0xff0000ff;

	/**
	 * Each test gets its own folder, so the store written in setUp starts empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MapControl mc;
	ShapefileLayer parcels, roads, wells;
	/**
	 * Set on each ACTION_DOWN and reused for the MOVE and UP events that follow, so the view sees
	 * them as one gesture; the long press in the add test depends on this.
	 */
	long downTime;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.newFolder("data");
		// The store file sits in the temporary folder and is set before any layer is created in
		// it.
		DataProvider.getDataProvider().setDataSource(new File(dir, "map.grd").getPath(), 0);
		mc = new MapControl(RuntimeEnvironment.getApplication());
		// Layer ids 0, 1 and 2 are used here; the add test creates further layers with ids 3 and
		// 4, so no id is repeated within a test.
		parcels = layer(0, "parcels", 5, new FillSymbol(BLUE, new LineSymbol(1, BLUE)));
		roads = layer(1, "roads", 3, new LineSymbol(2, 0xff00ff00));
		wells = layer(2, "wells", 1, new MarkerSymbol(6, 0, 0xffff0000, 0, 0));
		// Each feature gets one value for the single 'name' field declared in layer(), so
		// getValue(0) later returns these names.
		parcels.addFeature(box(20, 20, 40, 40), new String[] { "A" });
		parcels.addFeature(box(60, 40, 80, 60), new String[] { "B" });
		// Coordinates are flat x, y pairs: r1 runs from (40,30) to (60,30).
		roads.addFeature(new LineString(new double[] { 40, 30, 60, 30 }), new String[] { "r1" });
		roads.addFeature(new LineString(new double[] { 20, 60, 40, 80 }), new String[] { "r2" });
		wells.addFeature(new Point(70, 30), new String[] { "w1" });
		wells.addFeature(new Point(80, 20), new String[] { "w2" });
		wells.addFeature(new Point(20, 80), new String[] { "w3" });
		mc.getMap().addLayer(parcels);
		mc.getMap().addLayer(roads);
		mc.getMap().addLayer(wells);
		// The view is sized before initMap, so it already measures 200x200 when the extent is
		// fitted; the square extent then gives two pixels per map unit, which sx and sy assume.
		size(mc);
		mc.initMap(new Envelope(0, 100, 0, 100));
		// Renders once, so the layers hold their in-view features before the first tap.
		render();
	}

	/**
	 * Measures and lays out the view at exactly 200x200 pixels without attaching it to a window;
	 * the tile test calls it again for its second control.
	 */
	static void size(MapControl c) {
		View v = c.getView();
		v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 200, 200);
	}

	@After
	public void tearDown() {
		// Called statically on ShapefileLayer after every test, so the store is closed before the
		// next test's setUp opens a new one.
		ShapefileLayer.close();
	}

	static ShapefileLayer layer(int id, String name, int type, ISymbol symbol) {
		// Creates an editable layer in the current store with scale range 1000 to 0, extent 0..100
		// and one character field 'name' of width 20; the type argument chooses the geometry kind,
		// and the test fails at once if create returns null.
		ShapefileLayer l = ShapefileLayer.create((short) id, name, 1000f, 0f, true, true,
				new SimpleRenderer("", "", symbol), "name", new double[] { 0, 0, 100, 100 }, type,
				new String[] { "name" }, new int[] { 20 }, new char[] { 'C' });
		assertNotNull(l);
		return l;
	}

	static IGeometry box(double x1, double y1, double x2, double y2) {
		// Builds one closed ring of five points, x1,y1 to x1,y2 to x2,y2 to x2,y1 and back;
		// box(20, 20, 40, 40) gives (20,20),(20,40),(40,40),(40,20),(20,20).
		return new Polygon(new LinearRing(new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 }));
	}

	/** renders synchronously, so the layers hold the features in view */
	void render() {
		mc.refreshSync(mc.getExtent());
	}

	/** waits for a render asked for by a tool, then renders again synchronously */
	void settle() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds at most, and stops early once the
		// refresh thread is no longer running; the loop does not fail if the thread is still
		// running at the end.
		for (int i = 0; i < 500 && mc.getRefreshManager().isThreadRunning(); i++)
			Thread.sleep(10);
		// Runs whatever the render posted to the main looper before the synchronous render reads
		// the store.
		shadowOf(Looper.getMainLooper()).idle();
		render();
	}

	void touch(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// The event has metaState 0 and is recycled once dispatchTouchEvent returns.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		mc.getView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** a tap at map (x, y) */
	void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, sx(x), sy(y));
		touch(MotionEvent.ACTION_UP, sx(x), sy(y));
	}

	/** a press at map (x1, y1), dragged to and released at (x2, y2); the tool draws on the way */
	void drag(double x1, double y1, double x2, double y2) {
		touch(MotionEvent.ACTION_DOWN, sx(x1), sy(y1));
		// A midpoint move gives the tool an intermediate position before the final one.
		touch(MotionEvent.ACTION_MOVE, (sx(x1) + sx(x2)) / 2, (sy(y1) + sy(y2)) / 2);
		touch(MotionEvent.ACTION_MOVE, sx(x2), sy(y2));
		// Draws the view while the finger is still down, so the tool's drawing of an unfinished
		// drag runs before the release.
		frame();
		touch(MotionEvent.ACTION_UP, sx(x2), sy(y2));
	}

	static int sx(double x) {
		// Map x to pixel: x = 30 gives 60.
		return (int) Math.round(2 * x);
	}

	static int sy(double y) {
		// Map y to pixel with the axis flipped: y = 30 gives 140, and y = 80 gives 40.
		return (int) Math.round(200 - 2 * y);
	}

	static String name(IFeature f) {
		// Returns the 'name' field, or null when there is no feature; the tests call
		// loadFeatureAttribute before reading it.
		return f == null ? null : f.getValue(0);
	}

	Bitmap frame() {
		// Allocates a new bitmap on each call and draws the whole view into it, so single pixels
		// can be checked.
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		mc.getView().draw(new Canvas(b));
		return b;
	}

	@Test
	public void selectorTapsRectangleAndMagnifier() {
		Selector s = new Selector(mc);
		mc.setCurrentTool(s);
		// (70,30) is pixel (140,140), over w1.
		tap(70, 30);
		assertSame(wells, s.getSelectedLayer());
		wells.loadFeatureAttribute(s.getSelectedFeature());
		assertEquals("w1", name(s.getSelectedFeature()));
		// (30,30) lies inside parcel A.
		tap(30, 30);
		assertSame(parcels, s.getSelectedLayer());
		// (50,90) is away from every feature, so both the selected feature and the selected layer
		// are cleared.
		tap(50, 90);
		assertNull(s.getSelectedFeature());
		assertNull(s.getSelectedLayer());

		// while a single selection drags, the magnifier shows a copy of the cache
		touch(MotionEvent.ACTION_DOWN, sx(30), sy(30));
		// A two-pixel move with no release yet: the magnifier exists only during this drag.
		touch(MotionEvent.ACTION_MOVE, sx(31), sy(30));
		Bitmap lens = s.magnifierView.getBitmap();
		// sameAs compares pixels, so the lens holds the same content as the cache.
		assertTrue(lens.sameAs(mc.getCache()));
		touch(MotionEvent.ACTION_UP, sx(31), sy(30));
		assertNull(s.magnifierView);
		// the copy went, the cache stays (the label sits in the middle)
		assertEquals(BLUE, frame().getPixel(sx(25), sy(25)));

		s.openMultipleSelection(0);
		// The rectangle 50..90 x 10..50 holds w1 (70,30) and w2 (80,20), crosses r1 (x 40..60 at y
		// 30) and B (60..80 x 40..60), and misses A, r2 and w3, which gives the four names
		// asserted below.
		drag(50, 10, 90, 50);
		Vector names = new Vector();
		for (int i = 0; i < s.getSelectedFeatures().size(); i++) {
			IFeature f = (IFeature) s.getSelectedFeatures().get(i);
			((IShapefileLayer) s.getSelectedLayers().get(i)).loadFeatureAttribute(f);
			names.add(name(f));
		}
		assertEquals(4, names.size());
		assertTrue(names.contains("w1") && names.contains("w2") && names.contains("r1") && names.contains("B"));
	}

	/** the stored feature of the layer named name, read back after a render */
	IFeature stored(ShapefileLayer l, String name) {
		IFeature found = null;
		// Scans every feature and keeps the last one whose name matches, loading attributes first;
		// null means no feature has that name.
		for (int i = 0; i < l.getFeatureClass().getFeatureCount(); i++) {
			IFeature f = l.getFeatureClass().getFeature(i);
			l.loadFeatureAttribute(f);
			if (name.equals(name(f)))
				found = f;
		}
		return found;
	}

	/** hears the edit tools and keeps what they pass */
	static class Heard implements IEditListener {
		/**
		 * Each list grows by one per callback, so their sizes count the calls.
		 */
		Vector added = new Vector(), updated = new Vector(), deleted = new Vector();
		EditFeatureTool tool;
		/**
		 * The tool's newFeature at the moment of each update callback, so a test can check the
		 * proposed geometry before settle writes it.
		 */
		Vector proposed = new Vector();

		public void onAddFeature(IFeature ft, cn.braverex.gridgis.mapLayer.ILayer layer) {
			added.add(ft);
		}

		public void onUpdateFeature(IFeature ft, cn.braverex.gridgis.mapLayer.ILayer layer) {
			updated.add(ft);
			// tool stays null unless a test sets it, so only the edit test collects proposals.
			if (tool != null)
				proposed.add(tool.newFeature);
		}

		public void onDeleteFeature(IFeature ft, cn.braverex.gridgis.mapLayer.ILayer layer) {
			deleted.add(ft);
		}
	}

	@Test
	public void spatialAnalysisTakesTwoTargetsAndDrawsTheResult() {
		final Vector got = new Vector();
		SpatialAnalysisTool tool = new SpatialAnalysisTool(mc, new ISpatialAnalysisToolListener() {
			public IGeometry onSubmit(cn.braverex.gridgis.mapLayer.IFeatureLayer layer1, IFeature ft1,
					cn.braverex.gridgis.mapLayer.IFeatureLayer layer2, IFeature ft2) {
				got.add(layer1);
				got.add(name(ft1));
				got.add(layer2);
				got.add(name(ft2));
				// The returned box 50..58 x 70..78 is what the tool draws; its centre (54,74) is
				// checked below.
				return box(50, 70, 58, 78);
			}
		});
		mc.setCurrentTool(tool);
		// w1 is a point, so it is not taken as the first target.
		tap(70, 30); // a point is refused
		assertNull(tool.ft1);
		// A becomes the first target, and onSubmit is not called yet.
		tap(30, 30);
		assertEquals(0, got.size());
		// (30,70) lies on r2 from (20,60) to (40,80), so r2 becomes the second target and onSubmit
		// fires.
		tap(30, 70);
		assertEquals(4, got.size());
		assertSame(parcels, got.get(0));
		assertEquals("A", got.get(1));
		assertSame(roads, got.get(2));
		assertEquals("r2", got.get(3));
		int px = frame().getPixel(sx(54), sy(74));
		// The pixel at (108,52) must have a strong green channel and a weak red one; its hex value
		// is shown if the check fails.
		assertTrue(Integer.toHexString(px), (px & 0xff00) > 0xa000 && (px & 0xff0000) < 0xa00000);
	}

	// add
	@Test
	public void addFeatureToolBuildsPointsLinesAndPolygons() throws Exception {
		Heard heard = new Heard();
		AddFeatureTool tool = new AddFeatureTool(mc, wells);
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		// One tap on a point layer reports the feature at once; confirm then stores it, making 4
		// wells after settle.
		tap(50, 50);
		assertEquals(1, heard.added.size());
		IPoint p = (IPoint) ((IFeature) heard.added.get(0)).getShape();
		assertEquals(50, p.getX(), 0.01);
		assertEquals(50, p.getY(), 0.01);
		tool.confirm();
		settle();
		assertEquals(4, wells.getFeatureClass().getFeatureCount());

		// a line: three taps, undo the last, submit, cancel
		tool = new AddFeatureTool(mc, roads);
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		// The taps give vertices (30,50), (50,50) and (60,55); the undo drops the last one, so the
		// submitted line has two points ending at x 50.
		tap(30, 50);
		tap(50, 50);
		tap(60, 55);
		// the drawn line between the first two vertices
		assertTrue(frame().getPixel(sx(40), sy(50)) != 0xffffffff);
		assertTrue(tool.undo());
		tool.submit();
		LineString line = (LineString) ((IFeature) heard.added.get(1)).getShape();
		assertEquals(2, line.getNumPoints());
		assertEquals(50, line.getPoint(1).getX(), 0.01);
		// cancel after submit leaves the store unchanged, with 2 roads.
		tool.cancel();
		settle();
		assertEquals(2, roads.getFeatureClass().getFeatureCount());

		// a polygon closed by a long press, then stored
		tool = new AddFeatureTool(mc, parcels);
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		tap(45, 65);
		tap(55, 65);
		// A tap, then a press held at (55,80): idleFor advances the main looper clock 1200 ms,
		// then the loop waits up to 12 x 100 ms for the third add callback.
		touch(MotionEvent.ACTION_DOWN, sx(55), sy(80));
		touch(MotionEvent.ACTION_UP, sx(55), sy(80));
		touch(MotionEvent.ACTION_DOWN, sx(55), sy(80));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		for (int i = 0; i < 12 && heard.added.size() < 3; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		touch(MotionEvent.ACTION_UP, sx(55), sy(80));
		assertEquals(3, heard.added.size());
		Polygon polygon = (Polygon) ((IFeature) heard.added.get(2)).getShape();
		// Three vertices plus the closing repeat of the first give four points.
		assertEquals(4, polygon.getExteriorRing().getNumPoints());
		tool.confirm();
		settle();
		assertEquals(3, parcels.getFeatureClass().getFeatureCount());

		// circle and rectangle: two taps each make a closed polygon
		tool.setType(1);
		tap(50, 80);
		tap(55, 80);
		tool.setType(2);
		tap(50, 80);
		tap(55, 85);
		assertEquals(5, heard.added.size());
		for (int i = 3; i < 5; i++) {
			LineString ring = (LineString) ((Polygon) ((IFeature) heard.added.get(i)).getShape()).getExteriorRing();
			assertTrue(ring.getNumPoints() >= 5);
			assertEquals(ring.getPoint(0).getX(), ring.getPoint(ring.getNumPoints() - 1).getX(), 1e-9);
			assertEquals(ring.getPoint(0).getY(), ring.getPoint(ring.getNumPoints() - 1).getY(), 1e-9);
		}
		assertEquals(55, ((Polygon) ((IFeature) heard.added.get(3)).getShape()).getEnvelope().getXMax(), 0.1);
		assertEquals(85, ((Polygon) ((IFeature) heard.added.get(4)).getShape()).getEnvelope().getYMax(), 0.1);

		// with snapping, a tap two pixels off B's corner (60, 40) takes the corner
		tool = new AddFeatureTool(mc, roads);
		tool.setListener(heard);
		// With snapping on, the release at pixel (122,118), two pixels right of and two above B's
		// corner at (120,120), snaps to (60,40).
		tool.openSnap();
		mc.setCurrentTool(tool);
		touch(MotionEvent.ACTION_DOWN, sx(55), sy(45));
		touch(MotionEvent.ACTION_MOVE, sx(60) + 2, sy(40) - 2);
		frame();
		touch(MotionEvent.ACTION_UP, sx(60) + 2, sy(40) - 2);
		// The second vertex is (50,70); submit then reports a two-point line starting at the
		// corner.
		tap(50, 70);
		tool.submit();
		line = (LineString) ((IFeature) heard.added.get(5)).getShape();
		assertEquals(60, line.getPoint(0).getX(), 1e-9);
		assertEquals(40, line.getPoint(0).getY(), 1e-9);

		// on multi-part layers too, circle and rectangle take their shape
		tool = new AddFeatureTool(mc, layer(3, "zones", 10, new FillSymbol(BLUE, null)));
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		tool.setType(1);
		tap(50, 80);
		tap(55, 80);
		MultiPolygon zone = (MultiPolygon) ((IFeature) heard.added.get(6)).getShape();
		assertEquals(85, zone.getGeometry(0).getEnvelope().getYMax(), 0.1);
		// The rectangle comes back as a MultiLineString whose first part has five points: four
		// corners and the closing repeat.
		tool = new AddFeatureTool(mc, layer(4, "trails", 12, new LineSymbol(2, BLUE)));
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		tool.setType(2);
		tap(50, 80);
		tap(55, 85);
		MultiLineString trail = (MultiLineString) ((IFeature) heard.added.get(7)).getShape();
		assertEquals(5, ((LineString) trail.getGeometry(0)).getNumPoints());

		// a second point tap, without a drag, puts the point there
		tool = new AddFeatureTool(mc, wells);
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		// The first tap reports index 8 at (50,50), and the second reports index 9 at (60,40).
		tap(50, 50);
		tap(60, 40);
		p = (IPoint) ((IFeature) heard.added.get(9)).getShape();
		assertEquals(60, p.getX(), 0.01);
		assertEquals(40, p.getY(), 0.01);
		// with rotation, a cancel after the first release ends the rotation too
		tool.needRotate(0);
		tap(50, 50);
		tool.cancel();
		tap(60, 40);
		assertEquals(10, heard.added.size());
	}

	// edit
	@Test
	public void editFeatureToolMovesAddsAndDeletesVerticesAndMovesFeatures() throws Exception {
		Heard heard = new Heard();
		EditFeatureTool tool = new EditFeatureTool(mc);
		heard.tool = tool;
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		tool.setEditFeature(parcels, stored(parcels, "A"));

		// pick the corner (40, 40), then drag it to (45, 45)
		tap(40, 40);
		drag(40, 40, 45, 45);
		assertEquals(1, heard.updated.size());
		assertEquals(45, ((IFeature) heard.proposed.get(0)).getShape().getEnvelope().getXMax(), 0.01);
		settle();
		IFeature a = stored(parcels, "A");
		assertEquals(45, a.getShape().getEnvelope().getXMax(), 0.01);
		assertEquals(45, a.getShape().getEnvelope().getYMax(), 0.01);

		// add a vertex on the edge x = 20, then delete it again
		tool.setType(EditFeatureTool.Type_AddNode);
		// (20,30) lies on A's left edge between (20,20) and (20,45), so the ring grows from 5 to 6
		// points; the delete brings it back to 5, for 3 updates in all.
		tap(20, 30);
		settle();
		assertEquals(6, ((Polygon) stored(parcels, "A").getShape()).getExteriorRing().getNumPoints());
		tool.setType(EditFeatureTool.Type_DeleteNode);
		tap(20, 30);
		settle();
		assertEquals(5, ((Polygon) stored(parcels, "A").getShape()).getExteriorRing().getNumPoints());
		assertEquals(3, heard.updated.size());

		// move the whole feature: a rectangle picks A, a drag moves it down by 10
		tool.setType(EditFeatureTool.Type_Move);
		// The rectangle 15..35 reaches A, which now spans 20..45; the drag from y 30 to y 20 moves
		// A down by 10, so its y range 20..45 becomes 10..35.
		drag(15, 15, 35, 35);
		drag(30, 30, 30, 20);
		assertEquals(4, heard.updated.size());
		settle();
		a = stored(parcels, "A");
		assertEquals(10, a.getShape().getEnvelope().getYMin(), 0.01);
		assertEquals(35, a.getShape().getEnvelope().getYMax(), 0.01);

		// deleting a ring's first vertex keeps the ring closed, in a polygon and a multipolygon
		MultiPolygon two = new MultiPolygon(2, null);
		two.setGeometry(0, box(50, 70, 60, 80));
		two.setGeometry(1, box(65, 70, 75, 80));
		parcels.addFeature(two, new String[] { "M" });
		settle();
		tool.setType(EditFeatureTool.Type_DeleteNode);
		tool.setEditFeature(parcels, stored(parcels, "A"));
		// (20,10) is A's first vertex after the move, since box started the ring at (20,20);
		// (50,70) is the first vertex of M's first part.
		tap(20, 10);
		settle();
		tool.setEditFeature(parcels, stored(parcels, "M"));
		tap(50, 70);
		settle();
		LineString[] rings = { (LineString) ((Polygon) stored(parcels, "A").getShape()).getExteriorRing(),
				(LineString) ((Polygon) ((MultiPolygon) stored(parcels, "M").getShape()).getGeometry(0)).getExteriorRing() };
		for (LineString ring : rings) {
			// A five-point ring that loses its first vertex keeps four points, and its closing
			// point must match the new first point.
			assertEquals(4, ring.getNumPoints());
			assertEquals(ring.getPoint(0).getX(), ring.getPoint(3).getX(), 1e-9);
			assertEquals(ring.getPoint(0).getY(), ring.getPoint(3).getY(), 1e-9);
		}

		// a point picked for editing, then a switch to group move: the tool still draws
		tool.setEditFeature(wells, stored(wells, "w1"));
		tool.setType(EditFeatureTool.Type_Move);
		// Passes as long as drawing does not throw.
		frame();
	}

	// delete and attributes
	@Test
	public void deleteAndAttributeToolsWriteTheStore() throws Exception {
		Heard heard = new Heard();
		DeleteFeatureTool delete = new DeleteFeatureTool(mc);
		delete.setListener(heard);
		mc.setCurrentTool(delete);
		// nothing selected yet: nothing to delete
		delete.confirm();
		// (20,80) is w3: submit reports it, and confirm deletes it, leaving 2 wells.
		tap(20, 80);
		delete.submit();
		assertEquals(1, heard.deleted.size());
		delete.confirm();
		settle();
		assertEquals(2, wells.getFeatureClass().getFeatureCount());
		assertNull(stored(wells, "w3"));
		// after a cancel, neither
		tap(70, 30);
		// w1 is selected, but cancel drops it, so confirm deletes nothing.
		delete.cancel();
		delete.confirm();
		settle();
		assertEquals(2, wells.getFeatureClass().getFeatureCount());

		EditFeatureAttTool att = new EditFeatureAttTool(mc);
		att.setListener(heard);
		mc.setCurrentTool(att);
		att.confirm();
		// (75,45) lies inside B; submit hands out a feature whose value the test changes to B2,
		// and confirm stores that change.
		tap(75, 45);
		att.submit();
		assertEquals(1, heard.updated.size());
		IFeature copy = (IFeature) heard.updated.get(0);
		assertEquals("B", copy.getValue(0));
		copy.setValue(0, "B2");
		att.confirm();
		settle();
		assertNull(stored(parcels, "B"));
		assertNotNull(stored(parcels, "B2"));
	}

	// snapping
	@Test
	public void snapManagerFindsTheVertexWithinItsTolerance() {
		cn.braverex.gridgis.controls.SnapManager snap = new cn.braverex.gridgis.controls.SnapManager();
		snap.init(mc);
		// getSnap takes pixels: three pixels off B's corner (120,120) it returns (60,40); ten
		// pixels off, five map units, it returns null and clears the snapped layer and feature.
		Point p = snap.getSnap(sx(60) + 3, sy(40) - 3);
		assertEquals(60, p.getX(), 1e-9);
		assertEquals(40, p.getY(), 1e-9);
		assertSame(parcels, snap.getSnappedLayer());
		parcels.loadFeatureAttribute(snap.getSnappedFeature());
		assertEquals("B", name(snap.getSnappedFeature()));
		assertNull(snap.getSnap(sx(60) + 10, sy(40)));
		assertNull(snap.getSnappedLayer());
		assertNull(snap.getSnappedFeature());
	}

	// over a tile layer the added point is stored in lon/lat, the tiles' offset removed
	@Test
	public void addFeatureToolOverTilesGivesLonLat() {
		OpenSourceMapLayer tiles = new OpenSourceMapLayer("tiles", 1000000F, 0F, true, true);
		// c is the tiles' map position for longitude 116.4, latitude 39.9.
		Point c = tiles.fromLonLat(116.4, 39.9);
		mc = new MapControl(RuntimeEnvironment.getApplication());
		mc.getMap().addLayer(tiles);
		mc.getMap().addLayer(wells);
		size(mc);
		// 200 map units over 200 pixels puts c at pixel (100,100), where the tap lands.
		mc.initMap(new Envelope(c.getX() - 100, c.getX() + 100, c.getY() - 100, c.getY() + 100));
		Heard heard = new Heard();
		AddFeatureTool tool = new AddFeatureTool(mc, wells);
		tool.setListener(heard);
		mc.setCurrentTool(tool);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		IPoint p = (IPoint) ((IFeature) heard.added.get(0)).getShape();
		// The stored x is more than 0.001 away from 116.4, yet fromMapPoint brings it back to
		// within two map units, two pixels, of c.
		assertTrue(Math.abs(116.4 - p.getX()) > 0.001);
		IPoint back = tiles.fromMapPoint(p, null);
		assertEquals(c.getX(), back.getX(), 2);
		assertEquals(c.getY(), back.getY(), 2);
	}
}
