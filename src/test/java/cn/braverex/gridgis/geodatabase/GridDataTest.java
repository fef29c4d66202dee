/*
 * Loads the sample map that SampleMap writes into a temporary folder, asks the shared DataProvider
 * to refresh its grid nodes for a visible extent and zoom, then checks the pixels the feature
 * layers drew into a 100x100 bitmap and the features they kept. The DataProvider is reached
 * through getDataProvider and keeps its nodes and its static loadedSize across calls, so each test
 * calls load first, then refreshNodes, then draws. One test fills the data with long lines to
 * check that clearup unloads nodes until the total falls below a byte threshold, and that a later
 * refresh brings them back. The last test needs no grid data and draws DynamicFeatureClass content
 * through EditableFeatureLayer.
 */
package cn.braverex.gridgis.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.TextSymbol;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.gridMap.SampleMap;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.EditableFeatureLayer;
import cn.braverex.gridgis.mapLayer.FeatureLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Grid data through DataProvider and the feature layers, and dynamic feature layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridDataTest {
	/**
	 * Opaque white in ARGB; eraseColor fills the bitmap with it, so a pixel still equal to it was
	 * never drawn on.
	 */
	static final int WHITE = 0xffffffff;

	/**
	 * Each test gets a fresh folder for the sample files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by open; the tests draw through display and read pixels back from bitmap.
	 */
	Bitmap bitmap;
	Display display;

	/** A 100x100 white canvas showing map (x0..x0+100*zoom, 0..100*zoom). */
	void open(double x0, double zoom) {
		// The device frame is the 100-pixel bitmap and the view is 100*zoom map units wide, so one
		// pixel covers zoom units; with x0 0 and zoom 2 the view is map 0..200 on both axes, with
		// map y 200 at pixel row 0.
		bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(WHITE);
		DisplayTransformation dt = new DisplayTransformation();
		dt.setDeviceFrame(new Envelope(0, 100, 0, 100));
		dt.setVisibleBounds(new Envelope(x0, x0 + 100 * zoom, 0, 100 * zoom));
		display = new Display(new Canvas(bitmap), dt);
		display.setDisplayTransformation(dt);
		display.beginDraw();
	}

	Map load(int bulk) throws Exception {
		Map map = new Map();
		// A null from load fails here rather than at a later draw; bulk 0 gives 256-byte block
		// files, while bulk above 0 adds a bulk-point road line in every grid0 cell.
		assertNotNull(map.load(SampleMap.write(tmp.newFolder(), bulk)));
		return map;
	}

	/**
	 * Reads the names in the order of the feature class's array, which holds what the last draw
	 * kept.
	 */
	static String[] names(FeatureLayer layer) {
		IFeature[] fs = layer.getFeatureClass().getFeatures();
		String[] ss = new String[fs.length];
		for (int i = 0; i < fs.length; i++) {
			ss[i] = fs[i].getName();
		}
		return ss;
	}

	@Test
	public void featureLayersDrawTheNodesInView() throws Exception {
		Map map = load(0);
		DataProvider dp = DataProvider.getDataProvider();
		open(0, 2);
		// Zoom 2 falls in grid0's zoom range 0..5 from map.txt, so the 0..200 view is served by
		// grid0's 250-unit cells.
		dp.refreshNodes(display.getDisplayTransformation().getVisibleBounds(), 2);
		// grid0 cell (0,0) only, which reaches out of the view
		assertEquals(1, dp.getNodeCount());
		assertTrue(dp.getNode(0).isEdge());
		for (int i = 0; i < 3; i++) {
			map.getLayer(i).draw(display);
		}
		// Side St (first point x 203) and Tower (x 220) are also in cell (0,0), but they lie
		// outside the 0..200 view, so each layer keeps only what is in view.
		assertArrayEquals(new String[] { "Main St" }, names((FeatureLayer) map.getLayer(0)));
		assertArrayEquals(new String[] { "Park" }, names((FeatureLayer) map.getLayer(1)));
		assertArrayEquals(new String[] { "Well" }, names((FeatureLayer) map.getLayer(2)));
		// Main St runs along map y 180, which is pixel row (200 - 180) / 2 = 10; pixel x 50 is map
		// x 100, on the line in the roads' blue.
		assertEquals(0xff0000ff, bitmap.getPixel(50, 10));
		// Pixel (35, 65) is map (70, 70), inside Park's 40..100 square, in the parks' green fill.
		assertEquals(0xff00ff00, bitmap.getPixel(35, 65));
		// Side St at x 203 would reach pixel 99 with its width
		assertEquals(WHITE, bitmap.getPixel(99, 50));

		// zoomed out, grid1's single cell holds all; it is no edge for the whole extent, and it
		// crosses block files to end on the data's last block boundary
		open(0, 10);
		// Zoom 10 falls in grid1's range 5..100000, and its one 1000-unit cell covers 0..1000.
		dp.refreshNodes(new Envelope(0, 1000, 0, 1000), 10);
		assertEquals(1, dp.getNodeCount());
		assertFalse(dp.getNode(0).isEdge());
		map.getLayer(2).draw(display);
		// Tower is now in view; Well comes first because writeGrid stores a cell's features in
		// FEATURES order.
		assertArrayEquals(new String[] { "Well", "Tower" }, names((FeatureLayer) map.getLayer(2)));
	}

	@Test
	public void extraAttributesComeFromTheData() throws Exception {
		Map map = load(0);
		open(0, 2);
		DataProvider.getDataProvider().refreshNodes(new Envelope(0, 200, 0, 200), 2);
		map.getLayer(2).draw(display);
		IFeature well = ((FeatureLayer) map.getLayer(2)).getFeatureClass().getFeature(0);
		// Layer 2's attribute record holds NAME, then TEL written as its first letter, a dash and
		// the oid, which gives T-1 for Well.
		assertArrayEquals(new String[] { "Well", "T-1" },
				DataProvider.getDataProvider().loadOtherAttribute((byte) 2, well));
	}

	@Test
	public void clearupUnloadsUntilUnderTheThresholdAndRefreshReloads() throws Exception {
		// With bulk 5000, each of the 16 grid0 cells carries a line of about 80000 bytes, about
		// 1.28 MB in all, which is why loading the whole extent at zoom 4 passes 1000000.
		load(5000);
		DataProvider dp = DataProvider.getDataProvider();
		dp.refreshNodes(new Envelope(0, 1000, 0, 1000), 4);
		int all = DataProvider.loadedSize;
		assertTrue(all > 1000000);
		dp.refreshNodes(new Envelope(0, 200, 0, 200), 2);
		// The test then polls loadedSize for up to 100 sleeps of 50 ms, about 5 seconds, until it
		// drops below 1000000.
		dp.clearup(0);
		for (int i = 0; i < 100 && DataProvider.loadedSize >= 1000000; i++) {
			Thread.sleep(50);
		}
		// Ending below 1000000 but within 100000 of it shows that clearup stops once it is under
		// the threshold rather than unloading everything.
		assertTrue(DataProvider.loadedSize < 1000000);
		assertTrue(DataProvider.loadedSize > 1000000 - 100000);
		assertEquals(DataProvider.computeLoadedSize(), DataProvider.loadedSize);
		dp.refreshNodes(new Envelope(0, 1000, 0, 1000), 4);
		// Refreshing the whole extent again reloads the released nodes, so the total returns to
		// its first value and every node has data.
		assertEquals(all, DataProvider.loadedSize);
		for (int i = 0; i < dp.getNodeCount(); i++) {
			IGridNode n = dp.getNode(i);
			assertTrue(n.getIsLoaded() && n.getAll() != null);
		}
	}

	@Test
	public void dynamicAndTextLayersDrawWhatIsInView() {
		open(0, 1);
		// The second point, at x -2, lies just left of the 0..100 view.
		DynamicFeatureClass points = new DynamicFeatureClass("p", new String[] { "ID" }, 1);
		points.addFeature(new Feature(new Point(50, 50), "in", 1, 0, 0));
		points.addFeature(new Feature(new Point(-2, 50), "out", 2, 0, 0));
		EditableFeatureLayer layer = new EditableFeatureLayer((short) 0, "p", 1e6f, 0, true,
				true, "ID", true, false, points,
				new SimpleRenderer("", "", new MarkerSymbol(10, 0, 0xffff0000, 0, 0)));
		layer.draw(display);
		// Drawing drops the feature outside the view from the DynamicFeatureClass itself, leaving
		// only "in".
		assertEquals(1, points.getFeatureCount());
		assertEquals("in", points.getFeature(0).getName());
		// At zoom 1, map (50, 50) is pixel (50, 50), the centre of the red size-10 marker; pixel
		// (1, 50) stays white because "out" is not drawn.
		assertEquals(0xffff0000, bitmap.getPixel(50, 50));
		assertEquals(WHITE, bitmap.getPixel(1, 50));

		open(0, 1);
		DynamicFeatureClass texts = new DynamicFeatureClass(new String[] { "NAME" });
		texts.addFeature(new Feature(new Point(10, 80), "WWW", 1, 0, 0));
		texts.addFeature(new Feature(new Point(-1, 40), "WWW", 2, 0, 0));
		new EditableFeatureLayer((short) 1, "t", 1e6f, 0, true, true, "NAME", false, false,
				texts, new SimpleRenderer("", "", new TextSymbol(12, 0, 0xff000000, (short) 0,
						(short) 0, null, false))).draw(display);
		// The text at map (10, 80) starts at pixel (10, 20), and a 20x20 box is searched because
		// the exact glyph pixels depend on font rendering; the text at x -1 is not drawn, so the
		// box at map y 40 (pixel row 60) stays blank.
		assertTrue(inked(10, 20));
		assertFalse(inked(0, 60));
	}

	// whether a dark pixel lies in the 20x20 box at (x, y)
	boolean inked(int x, int y) {
		for (int i = x; i < x + 20; i++) {
			for (int j = y; j < y + 20; j++) {
				// Black text has a blue byte near 0, while the white background has 255, so a
				// value below 128 marks ink.
				if ((bitmap.getPixel(i, j) & 0xff) < 128) {
					return true;
				}
			}
		}
		return false;
	}
}
