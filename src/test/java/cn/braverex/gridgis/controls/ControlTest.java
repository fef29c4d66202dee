/*
 * Drives MapControl through Robolectric with native graphics, so it renders a real bitmap cache
 * and reads back pixels of frames drawn from its view. Each test starts from setUp's synchronously
 * rendered map. It then acts through public calls or through synthetic touch events dispatched to
 * the view. Work done on the render thread, or posted to the main looper, only shows after idle(),
 * which waits for the thread and then runs the looper, so extent and pixel asserts come after it.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.EditableFeatureLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * MapControl on a 200x200 view over the map 0..100 x 0..100 (zoom 0.5), with a blue square
 * 40..60 x 40..60, so map (x, y) is at screen (2x, 200-2y).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest {
	/**
	 * Opaque ARGB values compared exactly with Bitmap.getPixel, so the sampled pixels lie well
	 * inside shapes.
	 */
	static final int BLUE = 0xff0000ff, RED = 0xffff0000, GREEN = 0xff00ff00, WHITE = 0xffffffff;

	MapControl mc;
	EditableFeatureLayer layer;
	IFeature square;
	/**
	 * The down time of the last ACTION_DOWN, reused by every later event of the gesture, including
	 * touch2's.
	 */
	long downTime;

	@Before
	public void setUp() {
		mc = new MapControl(RuntimeEnvironment.getApplication());
		square = new Feature(box(40, 60), new String[] { "a" });
		layer = polygonLayer(square, BLUE);
		mc.getMap().addLayer(layer);
		// Sizing before initMap builds the cache without a render, since no visible extent is set
		// yet; refreshSync then draws on this thread, so each test starts with the square in the
		// cache.
		size(mc);
		mc.initMap(new Envelope(0, 100, 0, 100));
		mc.refreshSync(mc.getExtent());
	}

	static IGeometry box(double lo, double hi) {
		// Closed ring: the first corner is repeated at the end.
		return new Polygon(new LinearRing(new double[] { lo, lo, hi, lo, hi, hi, lo, hi, lo, lo }));
	}

	static EditableFeatureLayer polygonLayer(IFeature f, int color) {
		DynamicFeatureClass fc = new DynamicFeatureClass("squares", new String[] { "name" }, 5);
		fc.addFeature(f);
		// Fill and outline share the colour, so the square's sampled pixels are that colour.
		return new EditableFeatureLayer((short) 0, "squares", 0, 0, true, true, null, true, false, fc,
				new SimpleRenderer("", "", new FillSymbol(color, new LineSymbol(1, color))));
	}

	static void size(MapControl c) {
		View v = c.getView();
		// EXACTLY specs plus layout give the view 200x200, which fires onSizeChanged and so
		// MapControl's cache creation.
		v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 200, 200);
	}

	Bitmap frame() {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// View.draw calls onDraw, so the frame holds the cache, flash, custom overlay and tool in
		// drawView's order.
		mc.getView().draw(new Canvas(b));
		return b;
	}

	/** waits for the render thread, then runs what it posted */
	void idle() throws InterruptedException {
		// At most 500 polls of 10 ms, about five seconds, before the assert fails.
		for (int i = 0; i < 500 && mc.getRefreshManager().isThreadRunning(); i++)
			Thread.sleep(10);
		assertFalse(mc.getRefreshManager().isThreadRunning());
		// Runs what the main looper holds, such as invalidations posted from other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		// Event time comes from SystemClock, which Robolectric's clock drives.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		mc.getView().dispatchTouchEvent(e);
		e.recycle();
	}

	void touch2(int action, int x1, int y1, int x2, int y2) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer ids 0 and 1; callers shift pointer index 1 into the action for POINTER_DOWN and
		// POINTER_UP.
		pp[1].id = 1;
		pc[0].x = x1;
		pc[0].y = y1;
		pc[1].x = x2;
		pc[1].y = y2;
		// Two pointers, precision 1, all other fields zero; it must follow touch(ACTION_DOWN) so
		// downTime is set.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		mc.getView().dispatchTouchEvent(e);
		e.recycle();
	}

	static void assertExtent(double xmin, double xmax, double ymin, double ymax, IEnvelope e) {
		assertEquals(xmin, e.getXMin(), 1e-3);
		assertEquals(xmax, e.getXMax(), 1e-3);
		assertEquals(ymin, e.getYMin(), 1e-3);
		assertEquals(ymax, e.getYMax(), 1e-3);
	}

	@Test
	public void showsTheMapAtTheTransformedPixelsAndTellsTheListener() throws Exception {
		final Vector heard = new Vector();
		mc.setDisplayListener(new IDisplayListener() {
			@Override
			public void onDisplayNotify(IDisplayTransformation dt, long costTime) {
				heard.add(dt);
				assertTrue(costTime >= 0);
			}
		});
		// This render, after the listener is set, is the one it should hear.
		mc.refreshSync(mc.getExtent());
		assertEquals(1, heard.size());
		assertSame(mc.getDisplay().getDisplayTransformation(), heard.get(0));

		Point s = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(50, 50), s);
		Bitmap f = frame();
		assertEquals(BLUE, f.getPixel((int) s.getX(), (int) s.getY()));
		// (85,115) is map (42.5, 42.5), inside the square; (75,100) is map (37.5, 50) and
		// (100,125) is (50, 37.5), both just outside.
		assertEquals(BLUE, f.getPixel(85, 115));
		assertEquals(WHITE, f.getPixel(75, 100));
		assertEquals(WHITE, f.getPixel(100, 125));

		// refreshLater renders once the render thread is idle and gives the tool back
		IMapTool pan = new PanTool(mc);
		mc.setCurrentTool(pan);
		mc.refreshLater();
		// Up to 300 rounds of 10 ms, running the looper each time, until a second render is heard
		// and the pan tool is current again.
		for (int i = 0; i < 300 && (heard.size() < 2 || mc.getCurrentTool() != pan); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, heard.size());
		assertSame(pan, mc.getCurrentTool());
	}

	// A refresh asked for before the view has a size (as MapLoader does) is drawn once it has.
	@Test
	public void aRefreshBeforeTheSizeIsDrawnWhenSized() throws Exception {
		mc = new MapControl(RuntimeEnvironment.getApplication());
		mc.getMap().addLayer(layer);
		mc.initMap(new Envelope(0, 100, 0, 100));
		// Width is still 0, so this only stores the extent; size then calls viewSizeChanged, whose
		// refresh renders it on the render thread.
		mc.refreshSync(new Envelope(50, 100, 50, 100));
		size(mc);
		idle();
		assertExtent(50, 100, 50, 100, mc.getExtent());
		// Extent 50..100 on 200 px is zoom 0.25: (10,190) is map (52.5, 52.5) in the square,
		// (50,150) is (62.5, 62.5) outside it.
		assertEquals(BLUE, frame().getPixel(10, 190));
		assertEquals(WHITE, frame().getPixel(50, 150));
	}

	// MapLoader's local-map mode: layers 0..endLayerId, then the rest over them.
	@Test
	public void endLayerIdDrawsTheOtherLayersInASecondPass() {
		mc.getMap().addLayer(polygonLayer(new Feature(box(10, 20), null), RED));
		// The red square 10..20 lies at screen 20..40 x 160..180, so (30,170) samples it.
		mc.getRefreshManager().endLayerId = 0;
		mc.refreshSync(mc.getExtent());
		Bitmap f = frame();
		assertEquals(BLUE, f.getPixel(100, 100));
		assertEquals(RED, f.getPixel(30, 170));
		assertEquals(0, mc.getRefreshManager().startLayerId);
	}

	@Test
	public void panMovesTheMapByTheFingerOffset() throws Exception {
		mc.setCurrentTool(new PanTool(mc));
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 110);
		// While drawCache is false, drawView paints the background and the tool draws even during
		// a render.
		assertFalse(mc.drawCache);
		touch(MotionEvent.ACTION_UP, 130, 110);
		idle();
		// 30 px right and 10 px down at 0.5 map units a pixel move the extent by (-15, +5).
		assertExtent(-15, 85, 5, 105, mc.getExtent());
		Bitmap f = frame();
		// (145,125) is map (57.5, 42.5), inside the shifted square; (100,85) is map (35, 62.5),
		// outside.
		assertEquals(BLUE, f.getPixel(145, 125));
		assertEquals(WHITE, f.getPixel(100, 85));
	}

	@Test
	public void smoothPanShiftsTheCacheAndDrawsTheUncoveredStrips() {
		mc.smoothMode = true;
		mc.refreshSync(mc.getExtent());
		PanTool pan = new PanTool(mc);
		pan.openSmooth();
		mc.setCurrentTool(pan);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 110);
		// In smooth mode the extent follows the drag before the release.
		assertExtent(-15, 85, 5, 105, mc.getExtent());
		touch(MotionEvent.ACTION_MOVE, 70, 110);
		touch(MotionEvent.ACTION_UP, 70, 110);
		// The second move ends 30 px left of the start, so x becomes 15..115 while y stays 5..105.
		assertExtent(15, 115, 5, 105, mc.getExtent());
		Bitmap f = frame();
		assertEquals(BLUE, f.getPixel(85, 125));
		assertEquals(WHITE, f.getPixel(115, 125));
		// (85,125) is map (57.5, 42.5) in the square, (115,125) is (72.5, 42.5) outside, and
		// (195,100) is map x 112.5, in pixels the leftward shift uncovered.
		assertEquals(WHITE, f.getPixel(195, 100));
	}

	@Test
	public void pinchZoomsInAboutThePivot() throws Exception {
		mc.setCurrentTool(new PanTool(mc));
		touch(MotionEvent.ACTION_DOWN, 40, 60);
		// Second finger at pointer index 1, 40 px right of the first.
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 60, 80, 60);
		touch2(MotionEvent.ACTION_MOVE, 40, 60, 80, 60);
		// The fingers spread from 40 to 80 px apart, twice the span, about their midpoint (60,60).
		touch2(MotionEvent.ACTION_MOVE, 20, 60, 100, 60);
		touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 60, 100, 60);
		touch(MotionEvent.ACTION_UP, 20, 60);
		idle();
		// map (30, 70) stays under the pivot (60, 60) at zoom 0.25
		assertEquals(0.25f, mc.getDisplay().getDisplayTransformation().getZoom(), 1e-6);
		// Width 200 × 0.25 = 50; with map (30,70) at the pivot, 60 px at 0.25 to the left and top
		// give x 15..65 and y 35..85.
		assertExtent(15, 65, 35, 85, mc.getExtent());
	}

	@Test
	public void zoomToolsScaleTheExtentOrStepTheLevels() throws Exception {
		mc.setCurrentTool(new ZoomInTool(mc));
		touch(MotionEvent.ACTION_DOWN, 150, 50);
		touch(MotionEvent.ACTION_UP, 150, 50);
		idle();
		// The tap at (150,50) is map (75,75); zooming in halves the 100-wide extent about it to
		// 50..100.
		assertExtent(50, 100, 50, 100, mc.getExtent());

		new ZoomOutTool(mc).action();
		idle();
		// Zoom out scales the width of 50 by 1.5 to 75 about the centre 75.
		assertExtent(37.5, 112.5, 37.5, 112.5, mc.getExtent());

		IDisplayTransformation dt = mc.getDisplay().getDisplayTransformation();
		// With levels set and level 0 current, the tools step between levels: in to level 1 (0.5),
		// then out back to level 0 (1).
		dt.setZooms(new float[] { 1f, 0.5f, 0.25f }, (byte) 0);
		new ZoomInTool(mc).action();
		idle();
		assertEquals(0.5f, dt.getZoom(), 1e-6);
		new ZoomOutTool(mc).action();
		idle();
		assertEquals(1f, dt.getZoom(), 1e-6);
		// At zoom 1 the 200 px view spans 200 map units.
		assertEquals(200, mc.getExtent().getWidth(), 1e-3);
	}

	static class PressTool implements IMapTool, IMapTool2 {
		int longPresses, releases;

		public void draw(Canvas canvas) {
		}

		public void action() {
		}

		public boolean keyPressed(int keyCode) {
			// True tells MapView the key went unused, so onKeyDown falls through to View.
			return true;
		}

		public void pointerPressed(int x, int y, int x2, int y2) {
		}

		public void pointerDragged(int x, int y, int x2, int y2) {
		}

		public void pointerReleased(int x, int y, int x2, int y2) {
			releases++;
		}

		public int getLongPressTolerance() {
			return 5;
		}

		public int getLongPressTime() {
			return 1000;
		}

		public void onLongPressed() {
			longPresses++;
		}
	}

	/** advances the clock past the long-press time and gives the watcher time to poll */
	void holdPastLongPress() throws InterruptedException {
		// idleFor moves Robolectric's clock, from which touch took downTime, past the 1000 ms
		// hold; the real sleeps let the daemon watcher thread run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		for (int i = 0; i < 12; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void longPressReachesTheToolAndSwallowsTheRelease() throws Exception {
		PressTool tool = new PressTool();
		final int[] app = new int[1];
		mc.setLongPressListener(new ILongPressListener() {
			@Override
			public void onLongPressed() {
				app[0]++;
			}
		});
		mc.setCurrentTool(tool);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// 3 px stays within the tolerance of 5, so the watch goes on.
		touch(MotionEvent.ACTION_MOVE, 103, 100);
		holdPastLongPress();
		assertEquals(1, tool.longPresses);
		assertEquals(1, app[0]);
		touch(MotionEvent.ACTION_UP, 103, 100);
		// touchView swallows the release after a long press, so the tool hears none.
		assertEquals(0, tool.releases);

		// moving beyond the tolerance cancels it
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// 10 px exceeds the tolerance and clears watching before the time is up.
		touch(MotionEvent.ACTION_MOVE, 110, 100);
		holdPastLongPress();
		assertEquals(1, tool.longPresses);
		touch(MotionEvent.ACTION_UP, 110, 100);
		// Without a long press the release reaches the tool.
		assertEquals(1, tool.releases);
	}

	static void waitFor(BlinkTask t, int remaining) throws InterruptedException {
		// Polls up to 1000 × 2 ms for the timer thread's count.
		for (int i = 0; i < 1000 && t.remainingBlinks != remaining; i++)
			Thread.sleep(2);
		assertEquals(remaining, t.remainingBlinks);
	}

	@Test
	public void flashBlinksBetweenTheColoursAndStops() throws Exception {
		mc.flashFeature(layer, square);
		BlinkTask t = mc.blinkTask;
		waitFor(t, 9);
		// With nine blinks left the square's centre shows flashColor1, red.
		assertEquals(RED, frame().getPixel(100, 100));
		waitFor(t, 8);
		// The next phase uses flashColor2, -1, so the square shows in its own blue.
		assertEquals(BLUE, frame().getPixel(100, 100));
		waitFor(t, 7);
		mc.flashFeature(null);
		assertNull(mc.blinkTask);
		// Stopping cancels the task and repaints, so the plain cache shows.
		assertEquals(BLUE, frame().getPixel(100, 100));

		// two runs: the -1 phase, then the last run stops it before its red phase shows
		Vector shapes = new Vector();
		Vector symbols = new Vector();
		shapes.add(square.getShape());
		symbols.add(layer.getRenderer().getSymbolByFeature(square));
		mc.flashFeatures(shapes, symbols, 2);
		t = mc.blinkTask;
		waitFor(t, 0);
		// 600 ms exceeds the 500 ms period, so another run would have been due.
		Thread.sleep(600);
		assertEquals(0, t.remainingBlinks);
		assertEquals(BLUE, frame().getPixel(100, 100));
	}

	@Test
	public void customDrawsGoIntoTheCacheAndOverEachFrame() {
		final Paint p = new Paint();
		mc.addCustomDraw(new ICustomDraw2() {
			@Override
			public void drawOnMapCache(Canvas canvas) {
				p.setColor(GREEN);
				canvas.drawRect(0, 0, 10, 10, p);
			}
		});
		mc.refreshSync(mc.getExtent());
		// The static cache, read directly: the drawer's green went into it after the render.
		assertEquals(GREEN, MapControl.image.getPixel(5, 5));
		mc.setCustomDraw(new ICustomDraw() {
			@Override
			public void draw(Canvas canvas) {
				p.setColor(RED);
				canvas.drawRect(190, 190, 200, 200, p);
			}
		});
		Bitmap f = frame();
		assertEquals(RED, f.getPixel(195, 195));
		assertEquals(GREEN, f.getPixel(5, 5));
		// The ICustomDraw red reaches only the frame; the cache stays white there.
		assertEquals(WHITE, MapControl.image.getPixel(195, 195));
	}

	/** A point layer with a name field, as stored layers have; only such maps get labels. */
	static class NamedLayer extends EditableFeatureLayer implements IShapefileLayer {
		NamedLayer(IFeatureClass fc, ISymbol symbol) {
			super((short) 1, "named", 0, 0, true, true, null, true, false, fc, new SimpleRenderer("", "", symbol));
		}

		public String getNameField() {
			return "name";
		}

		public IGeometry byteArrayToGeometry(byte[] wkb) {
			return null;
		}

		public void setMaxMemory(int maxMemory) {
		}

		public void outputToShapefile(String filename) {
		}

		public void loadFeatureAttribute(IFeature feature) {
		}

		public IFeature selectFeature(IDisplayTransformation dt, int x, int y, int tolerance) {
			return null;
		}

		public android.database.sqlite.SQLiteDatabase getDatabase() {
			return null;
		}

		public IEnvelope getFullExtent() {
			return null;
		}

		public Vector selectFeature(IEnvelope pEnvelope) {
			return null;
		}
	}

	/** the width of the pixels of the colour, 0 when there are none */
	static int widthOf(Bitmap b, int color) {
		// min starts above any x and max below, so no match leaves max at -1 and the width 0.
		int min = 200, max = -1;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				if (b.getPixel(x, y) == color) {
					min = Math.min(min, x);
					max = Math.max(max, x);
				}
		return max < 0 ? 0 : max - min + 1;
	}

	@Test
	public void layerLabelStylesSetSizeAndColourOrSuppress() {
		DynamicFeatureClass fc = new DynamicFeatureClass("points", new String[] { "name" }, 1);
		fc.addFeature(new Feature(new Point(30, 50), "WWW", 1, 0, 0));
		// Added second, so it is at layer index 1, which style.layerIndex names.
		mc.getMap().addLayer(new NamedLayer(fc, new MarkerSymbol(6, 0, BLUE, 0, 0)));
		AnnotationProperty style = new AnnotationProperty();
		style.layerIndex = 1;
		style.labelColor = GREEN;
		style.labelSize = 30;
		// The table keeps this object, so later changes to style reach the next renders without
		// another setLayerAnnotation.
		mc.setLayerAnnotation(style);
		mc.setUseLayerLabelStyle(true);
		mc.refreshSync(mc.getExtent());
		Paint p = new Paint();
		p.setTextSize(30);
		int w = widthOf(frame(), GREEN);
		// The green width must lie between 80% of the text's measured width at size 30 and 2 px
		// over it.
		assertTrue(w > p.measureText("WWW") * 0.8 && w <= p.measureText("WWW") + 2);

		style.labelSize = 15;
		mc.refreshSync(mc.getExtent());
		// Half the size must give under 70% of that width.
		assertTrue(widthOf(frame(), GREEN) < w * 0.7);

		style.suppressLevel = 1;
		mc.refreshSync(mc.getExtent());
		assertEquals(0, widthOf(frame(), GREEN));

		// the layers of the label settings are labelled first, in their own style
		mc.setUseLayerLabelStyle(false);
		LabelSetting setting = new LabelSetting();
		setting.layerIndex = 1;
		setting.labelColor = RED;
		setting.labelSize = 30;
		Vector settings = new Vector();
		settings.add(setting);
		// setLabelSettings sorts a copy with ElementComparator; with one setting the order cannot
		// change.
		mc.setLabelSettings(settings);
		mc.refreshSync(mc.getExtent());
		w = widthOf(frame(), RED);
		assertTrue(w > p.measureText("WWW") * 0.8 && w <= p.measureText("WWW") + 2);
	}

	@Test
	public void licenceMessagesShowAndStopToasts() {
		App app = App.getInstance();
		// As asserted, message 258 with a string shows that string and, 3.1 s later, shows one
		// more toast.
		Message m = Message.obtain(app.getMessageHandler(), 258);
		m.arg1 = 1;
		Bundle b = new Bundle();
		b.putString("string", "add a permission");
		m.setData(b);
		m.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app.licenseToast);
		assertEquals("add a permission", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(shown + 1, ShadowToast.shownToastCount());

		// After 259 the repeating toast is gone, and nine seconds pass with no new toast.
		Message.obtain(app.getMessageHandler(), 259).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.licenseToast);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(shown + 1, ShadowToast.shownToastCount());

		m = Message.obtain(app.getMessageHandler(), 257);
		m.arg1 = 1;
		b = new Bundle();
		b.putString("key", "K-123");
		m.setData(b);
		m.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// 257 with a key shows the machine-code error built from that key.
		assertEquals("License Error,your machine code is\nK-123", ShadowToast.getTextOfLatestToast());
	}
}
