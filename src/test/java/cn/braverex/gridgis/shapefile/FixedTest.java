/*
 * Writes a one-layer fixed map into a temporary folder and loads it through Map: the node blocks
 * of map1.bin, the node table map.idx, the per-feature offsets shp.idx, the layer record shp.ix2,
 * the SQLite database map.dat and the map file roads.ini. Loading runs the store's licence check,
 * which refuses the fixed layer. Every test except the first then calls loadBehindCheck, which
 * registers the layer in ShapeFileStore and restores its quadtree, before it draws, selects or
 * iterates. Drawing fills leafByRowid with the nodes it reads, setMaxMemory with prepareData
 * releases them, and close clears the store instance and stops its index handle answering queries.
 * tearDown calls close, so each test starts without a store.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.gridMap.Map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Fixed layers: one line layer "roads" over (0,0)-(100,100), written by the test in the layout
 * of map.idx / map1.bin / shp.ix2 / shp.idx / map.dat. Quadtree: root holds c (crossing x=50),
 * node 1 (lower left) a, node 2 (upper left) nothing, node 3 (upper right) b, node 4 (lower
 * right) d.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedTest {
	/**
	 * Each test gets a fresh folder for the written files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	/**
	 * The map's only layer, set by setUp.
	 */
	private FixedShapefileLayer layer;

	// id, name, kind, node, x1, y1, x2, y2
	private static final Object[][] ROADS = {
			{ 1, "a", "road", 1, 10, 10, 40, 10 },
			{ 2, "b", "river", 3, 60, 70, 90, 70 },
			{ 3, "c", "road", 0, 40, 30, 60, 30 },
			{ 4, "d", "road", 4, 60, 20, 90, 20 } };

	@Before
	public void setUp() throws Exception {
		// the device gives a machine code, so the check runs to its verdict
		App app = App.getInstance();
		// Both are set before map.load below, during which the check runs, as the first test sees
		// from the message it posts.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Shadows.shadowOf((TelephonyManager) app.getSystemService("phone")).setDeviceId("860000000000001");
		dir = tmp.newFolder("m");
		writeData(dir);
		Map map = new Map();
		assertNotNull(map.load(new File(dir, "roads.ini").getPath()));
		// roads.ini has one [FixedShapefileLayer] section, so layer 0 is this type.
		layer = (FixedShapefileLayer) map.getLayer(0);
	}

	@After
	public void tearDown() {
		FixedShapefileLayer.close();
	}

	@Test
	public void licenceRefusesFixedLayers() {
		ShapeFileStore store = ShapeFileStore.getInstance();
		// After the refusal, the store has no "roads" entry and the app's handler holds a message
		// with what 257.
		assertFalse(store.layers.containsKey("roads"));
		assertTrue(App.getInstance().getMessageHandler().hasMessages(257));
		// the layer draws nothing and does not fail
		Bitmap bmp = draw(view(0, 0, 100, 100));
		// Pixel (25, 90) is map (25, 10) on road a, which would be red if it had been drawn.
		assertFalse(red(bmp, 25, 90));
	}

	@Test
	public void drawsAfterPanAndReleasesMemory() {
		QuadLayerIndex q = loadBehindCheck();
		DisplayTransformation dt = view(0, 0, 50, 50);
		Bitmap bmp = draw(dt);
		// a: (10..40, 10) at zoom 0.5 -> screen y 80; c: (40..60, 30) -> y 40
		assertTrue(red(bmp, 50, 80));
		assertTrue(red(bmp, 90, 40));
		// Pixel (50, 60) is map (25, 20), which no road in this view crosses; d lies at the same y
		// but from x 60.
		assertFalse(red(bmp, 50, 60));

		// pan right by half a view: d (60..90, 20) comes in at screen (20..80, 60)
		dt.setSmoothMode(true);
		dt.setVisibleBounds(new Envelope(50, 100, 0, 50));
		bmp = draw(dt);
		// After the pan, pixel (50, 60) is map (75, 20), on d.
		assertTrue(red(bmp, 50, 60));
		layer.finalDraw();
		// c, which crosses x 50, and d are the only roads in the 50..100 by 0..50 view.
		assertEquals(2, layer.getFeatureClass().getFeatureCount());

		int loaded = loadedNodes(q);
		assertEquals(4, loaded);
		// With a limit of 0, prepareData releases cached nodes; the drop from 4 to 2 non-empty
		// nodes shows that it keeps some.
		layer.setMaxMemory(0);
		FixedShapefileLayer.prepareData(dt.getVisibleBounds());
		assertEquals(2, loadedNodes(q));
		// released nodes (the root with c among them) load again on the next draw; the nodes
		// still cached keep their own in-view test, so a (node 1) stays out
		dt.setSmoothMode(false);
		// Pixel (10, 40) is map (55, 30) on c, so c is drawn again after its node was released,
		// and the kept count stays 2.
		assertTrue(red(draw(dt), 10, 40));
		assertEquals(2, layer.getFeatureClass().getFeatureCount());
	}

	@Test
	public void selectsByPointAndEnvelope() {
		loadBehindCheck();
		DisplayTransformation dt = view(0, 0, 100, 100);
		draw(dt);
		// At 1 unit per pixel, screen (25, 90) is map (25, 10) on a within 6 pixels; (25, 50) is
		// map (25, 50), far from every road, so it returns null.
		IFeature f = layer.selectFeature(dt, 25, 90, 6);
		assertEquals(1, f.getOid());
		assertNull(layer.selectFeature(dt, 25, 50, 6));

		// The box x 55..95, y 60..80 holds b at y 70, but not a at y 10 or d at y 20.
		Vector found = layer.selectFeature(new Envelope(55, 95, 60, 80));
		assertTrue(oids(found).contains(2));
		assertFalse(oids(found).contains(1));
		assertFalse(oids(found).contains(4));
	}

	@Test
	public void iteratesByEnvelopeAndWhere() {
		loadBehindCheck();
		FeatureIterator it = new FeatureIterator();
		// open returns the number of matches: a lies inside 0..40 and c reaches it at x 40, while
		// d starts at x 60.
		assertEquals(2, it.open("roads", new Envelope(0, 40, 0, 40), null));
		Vector got = new Vector();
		IFeature f;
		while ((f = it.next()) != null) {
			got.add(f);
		}
		it.close();
		assertEquals(2, got.size());
		assertTrue(oids(got).contains(1) && oids(got).contains(3));
		// Field 1 is KIND, and both a and c are roads.
		assertEquals("road", ((IFeature) got.get(0)).getValue(1));

		// the where clause goes through SQL, shp.ix2 and shp.idx to the geometry in map1.bin
		it = new FeatureIterator();
		assertEquals(1, it.open("roads", new Envelope(0, 100, 0, 100), "KIND = 'river'"));
		f = it.next();
		assertEquals(2, f.getOid());
		assertEquals("b", f.getValue(0));
		// The shape is decoded from the blob that line() wrote: two points, the second at (90,
		// 70).
		ILineString line = (ILineString) f.getShape();
		assertEquals(2, line.getNumPoints());
		assertEquals(90, line.getPoint(1).getX(), 1e-9);
		assertEquals(70, line.getPoint(1).getY(), 1e-9);
		assertNull(it.next());
		it.close();
	}

	@Test
	public void attributesExtentAndClose() {
		QuadLayerIndex q = loadBehindCheck();
		draw(view(0, 0, 100, 100));
		Vector found = layer.selectFeature(new Envelope(60, 90, 60, 80));
		// indexOf on the oids picks b whatever the order of the found features.
		IFeature b = (IFeature) found.get(oids(found).indexOf(2));
		// Fills in the KIND value from b's row in map.dat.
		layer.loadFeatureAttribute(b);
		assertEquals("river", b.getValue(1));

		IEnvelope e = layer.getFullExtent();
		// The checked bounds reach 2.5 beyond the 0..100 extent.
		assertEquals(-2.5, e.getXMin(), 1e-3);
		assertEquals(102.5, e.getYMax(), 1e-3);

		// The raw index handle is kept so it can be queried after close: the query answers while
		// the store is open and returns null after close.
		long handle = q.quadIndex;
		assertNotNull(ShapeDatabase.quadIndexQueryUseWrap(handle, 0, 0, 100, 100, true, true, true));
		FixedShapefileLayer.close();
		assertNull(ShapeFileStore.instance);
		assertNull(ShapeDatabase.quadIndexQueryUseWrap(handle, 0, 0, 100, 100, true, true, true));
	}

	// ---- helpers

	/**
	 * Opens the store (its licence check refuses the fixed layers) and then puts the layer in as
	 * loadFixedLayers does after the check: a QuadLayerIndex from the fixed_layer_params row, the
	 * index load from map.idx, and the fields of fixed_layer_table_layout.
	 */
	private QuadLayerIndex loadBehindCheck() {
		ShapeFileStore store = ShapeFileStore.getInstance();
		QuadLayerIndex q = new QuadLayerIndex(store);
		q.extent = new Envelope(0, 100, 0, 100);
		q.nameField = "NAME";
		q.geometryType = 3;
		q.nodeStart = 0;
		// nodeStart 0 and nodeEnd 64 match idxOffset and idxLength in fixed_layer_params and the
		// 64 bytes of map.idx.
		q.nodeEnd = 64;
		q.charset = "UTF-8";
		store.layers.put("roads", q);
		Vector ql = new Vector();
		ql.add(q);
		ShapeDatabase.restoreIndexesWithBounds(dir.getPath() + File.separator, ql);
		q.featureClass = new FeatureClass(new String[] { "NAME", "KIND" }, 3);
		// Bracketed like the column names of the [roads] table in map.dat.
		q.quotedFields = new String[] { "[NAME]", "[KIND]" };
		return q;
	}

	private static DisplayTransformation view(double x1, double y1, double x2, double y2) {
		// The device frame is 100x100 pixels, so a 0..100 view gives 1 map unit per pixel.
		DisplayTransformation dt = new DisplayTransformation();
		dt.setDeviceFrame(new Envelope(0, 100, 0, 100));
		dt.setVisibleBounds(new Envelope(x1, x2, y1, y2));
		return dt;
	}

	private Bitmap draw(DisplayTransformation dt) {
		// A fresh bitmap for each call; it is not erased, so undrawn pixels stay transparent, with
		// red 0.
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Display d = new Display(new Canvas(bmp), dt);
		d.setDisplayTransformation(dt);
		d.beginDraw();
		layer.draw(d);
		return bmp;
	}

	private static boolean red(Bitmap bmp, int x, int y) {
		// A 3x3 neighbourhood is searched so that anti-aliased edges of the width-3 line still
		// count; a pixel counts when its red is above 200 and its green below 80.
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				int c = bmp.getPixel(x + i, y + j);
				if (Color.red(c) > 200 && Color.green(c) < 80) {
					return true;
				}
			}
		}
		return false;
	}

	private static int loadedNodes(QuadLayerIndex q) {
		int n = 0;
		// Counts the non-empty vectors in leafByRowid, which these tests take as the loaded nodes.
		for (Enumeration e = q.leafByRowid.elements(); e.hasMoreElements();) {
			if (!((Vector) e.nextElement()).isEmpty()) {
				n++;
			}
		}
		return n;
	}

	private static Vector oids(Vector features) {
		Vector v = new Vector();
		for (int i = 0; i < features.size(); i++) {
			v.add(((IFeature) features.get(i)).getOid());
		}
		return v;
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A polyline blob of one part, as ShapeFileStore.geometryToBytes writes it. */
	private static byte[] line(double x1, double y1, double x2, double y2) {
		// 80 bytes: shape type 3, the bounding box as minimums then maximums, one part, two
		// points, the part's start index 0, then the two coordinate pairs.
		return le(80).putInt(3).putDouble(Math.min(x1, x2)).putDouble(Math.min(y1, y2))
				.putDouble(Math.max(x1, x2)).putDouble(Math.max(y1, y2)).putInt(1).putInt(2)
				.putInt(0).putDouble(x1).putDouble(y1).putDouble(x2).putDouble(y2).array();
	}

	private static void write(File f, byte[] b) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}

	/** map1.bin, map.idx, shp.idx, shp.ix2, map.dat and the map file roads.ini. */
	private static void writeData(File dir) throws Exception {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		// shp.idx starts with 8 header bytes, then holds an (offset, length) int pair for each
		// road id at 8 + (id - 1) * 8.
		ByteBuffer shpIdx = le(8 + ROADS.length * 8).putLong(0);
		// Offset and length in map1.bin for each of the five quadtree nodes; node 2 has no roads
		// and keeps 0, 0.
		int[][] blocks = new int[5][2];
		for (int node : new int[] { 0, 1, 3, 4 }) {
			blocks[node][0] = bin.size();
			for (Object[] r : ROADS) {
				if ((Integer) r[3] != node) {
					continue;
				}
				byte[] name = ((String) r[1]).getBytes("UTF-8");
				byte[] blob = line((Integer) r[4], (Integer) r[5], (Integer) r[6], (Integer) r[7]);
				// Each record holds the id, the name length, the name bytes, the blob length and
				// the blob; shp.idx points past the length prefix to the blob itself.
				bin.write(le(8).putInt((Integer) r[0]).putInt(name.length).array());
				bin.write(name);
				bin.write(le(4).putInt(blob.length).array());
				shpIdx.position(8 + ((Integer) r[0] - 1) * 8);
				shpIdx.putInt(bin.size()).putInt(blob.length);
				bin.write(blob);
			}
			blocks[node][1] = bin.size() - blocks[node][0];
		}
		write(new File(dir, "map1.bin"), bin.toByteArray());
		// map.idx holds an int 1, then node, offset and length for nodes 0..4: 4 + 5 * 12 = 64
		// bytes.
		ByteBuffer idx = le(64).putInt(1);
		for (int node = 0; node < 5; node++) {
			idx.putInt(node).putInt(blocks[node][0]).putInt(blocks[node][1]);
		}
		write(new File(dir, "map.idx"), idx.array());
		write(new File(dir, "shp.idx"), shpIdx.array());
		ByteBuffer ix2 = le(104).put("roads".getBytes("UTF-8"));
		// The layer name starts the 104-byte record, with the int 8 at byte 100.
		write(new File(dir, "shp.ix2"), ix2.putInt(100, 8).array());

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "map.dat"), null);
		db.execSQL("create table fixed_layer_params (table_name nvchar, geometry_type TINYINT, name_field nvchar,"
				+ " xmin FLOAT, ymin FLOAT, xmax FLOAT, ymax FLOAT, idxOffset INTEGER, idxLength INTEGER, charset nvchar)");
		// The row gives geometry type 3, the name field, the 0..100 extent, and offset 0 and
		// length 64 into map.idx.
		db.execSQL("insert into fixed_layer_params values ('roads', 3, 'NAME', 0, 0, 100, 100, 0, 64, 'UTF-8')");
		db.execSQL("create table fixed_layer_table_layout (table_name nvchar, column_name nvchar)");
		db.execSQL("insert into fixed_layer_table_layout values ('roads', 'NAME'), ('roads', 'KIND')");
		db.execSQL("create table [roads] ([NAME] nvchar, [KIND] nvchar, [BOUNDS] BLOB)");
		for (Object[] r : ROADS) {
			// Each road's BOUNDS blob holds four little-endian floats: x1, y1, x2, y2.
			byte[] bounds = le(16).putFloat((Integer) r[4]).putFloat((Integer) r[5])
					.putFloat((Integer) r[6]).putFloat((Integer) r[7]).array();
			// The rowid is set to the road id, so a row found by the where clause lines up with
			// the same id's slot in shp.idx.
			db.execSQL("insert into [roads] (rowid, NAME, KIND, BOUNDS) values (?, ?, ?, ?)",
					new Object[] { r[0], r[1], r[2], bounds });
		}
		db.close();

		// GridCount=0 and a single [FixedShapefileLayer], drawn with a red width-3 line symbol.
		write(new File(dir, "roads.ini"), ("[Map]\nLabelColor=0,0,0\nEagleZoom=64\nEagleSizeGene=0.25\n"
				+ "DefaultZoom=1\nDataProviderType=1\nDicSizePerFile=1048576\nDicIndSizePerFile=65536\n"
				+ "DataSource=data.gd\nGridCount=0\nXMin=0\nYMin=0\nXMax=100\nYMax=100\nLayerCount=1\n"
				+ "[FixedShapefileLayer]\nLowZoom=0\nHighZoom=1000\nValid=1\nVisible=1\nName=roads\n"
				+ "Selectable=1\nScaleSymbols=0\n[SimpleRenderer]\n[LineSymbol]\nWidth=3\nColor=255,0,0\n")
				.getBytes("UTF-8"));
	}
}
