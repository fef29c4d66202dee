/*
 * Exercises the editable layer store: layers are created in a fresh data folder, filled through
 * ShapefileLayer, and read back through SQL on the layer's database, FeatureIterator, drawing to a
 * bitmap and shapefile export. Each test sets the data source in setUp and releases the shared
 * store with ShapefileLayer.close in tearDown, so no state carries between tests. Geometries are
 * compared through text(), which spells out type and coordinates. Many selection checks draw the
 * layer first, because selectFeature and getFeatureCount work on the features the last draw
 * loaded. loadBehindCheck rebuilds the store's layer table the way it would be after a successful
 * licence check.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Editable layers in map.dat of a temporary data folder, all created in the test (a store reopened
 * with layers refuses them, see licenceRefusesStoredLayers). Layers cover (0,0)-(100,100) and are
 * viewed on a 100x100 bitmap, so map (x,y) is pixel (x, 100-y).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
	/**
	 * Opaque ARGB colours: RED is every symbol's colour and WHITE the background, so a pixel test
	 * for RED tells whether a feature covered it.
	 */
	static final int RED = 0xffff0000, WHITE = 0xffffffff;
	/**
	 * Attribute names of every test layer, in order; values() arrays follow the same order, name
	 * first and kind second.
	 */
	static final String[] FIELDS = { "NAME", "KIND" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("data");
		// Pointing the data provider at a file in the temporary folder places the store's database
		// there, so every test starts with no layers.
		DataProvider.getDataProvider().setDataSource(new File(dir, "map.dic").getPath(), 0);
	}

	@After
	public void tearDown() {
		// Releases the shared store after each test so the next setUp opens a new one.
		ShapefileLayer.close();
	}

	/**
	 * Symbol follows the shape type: 1 gets a marker, 3 a line symbol, any other type a fill.
	 * Fields are NAME (width 10) and KIND (width 6), both type 'C', and the declared bounds are
	 * 0..100 on both axes.
	 */
	static ShapefileLayer layer(String name, int type) {
		ISymbol s = type == 1 ? new MarkerSymbol(9, 0, RED, 0, 0)
				: type == 3 ? (ISymbol) new LineSymbol(3, RED) : new FillSymbol(RED, null);
		return ShapefileLayer.create((short) 0, name, 1e9f, 0f, true, true, new SimpleRenderer("", "", s),
				"NAME", new double[] { 0, 0, 100, 100 }, type, FIELDS, new int[] { 10, 6 },
				new char[] { 'C', 'C' });
	}

	/**
	 * A 100x100 pixel device frame over the given map window; Envelope takes xmin, xmax, ymin,
	 * ymax, hence the reordered arguments.
	 */
	static DisplayTransformation view(double x1, double y1, double x2, double y2) {
		DisplayTransformation dt = new DisplayTransformation();
		dt.setDeviceFrame(new Envelope(0, 100, 0, 100));
		dt.setVisibleBounds(new Envelope(x1, x2, y1, y2));
		return dt;
	}

	static Bitmap draw(ShapefileLayer l, DisplayTransformation dt) {
		// The bitmap is cleared to WHITE so only pixels the layer painted compare equal to RED.
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(WHITE);
		Display d = new Display(new Canvas(b), dt);
		d.setDisplayTransformation(dt);
		// beginDraw comes before the layer draws and finalDraw after it; the draw also refreshes
		// which features the layer holds in memory.
		d.beginDraw();
		l.draw(d);
		l.finalDraw();
		return b;
	}

	static LineString line(double... xy) {
		return new LineString(xy);
	}

	static LinearRing ring(double... xy) {
		return new LinearRing(xy);
	}

	/** A square ring, clockwise (an outer ring) or counter-clockwise (a hole). */
	static LinearRing square(double x, double y, double s, boolean cw) {
		return cw ? ring(x, y, x, y + s, x + s, y + s, x + s, y, x, y)
				: ring(x, y, x + s, y, x + s, y + s, x, y + s, x, y);
	}

	static String[] values(String name, String kind) {
		return new String[] { name, kind };
	}

	/** Type and coordinates, parts in order, for comparing geometries. */
	static String text(IGeometry g) {
		// Polygons emit the exterior ring, then each interior ring after a '|'; multi geometries
		// wrap each part in brackets, so part order and ring order both affect the result.
		StringBuilder sb = new StringBuilder().append(g.getGeometryType()).append(':');
		if (g instanceof IPoint) {
			sb.append(((IPoint) g).getX()).append(',').append(((IPoint) g).getY());
		} else if (g instanceof ILineString) {
			for (double d : ((ILineString) g).getPoints()) {
				sb.append(d).append(',');
			}
		} else if (g instanceof IPolygon) {
			IPolygon p = (IPolygon) g;
			sb.append(text(p.getExteriorRing()));
			for (int i = 0; i < p.getNumInteriorRing(); i++) {
				sb.append('|').append(text(p.getInteriorRing(i)));
			}
		} else if (g instanceof MultiPoint) {
			for (int i = 0; i < ((MultiPoint) g).getNumGeometries(); i++) {
				sb.append('[').append(text(((MultiPoint) g).getGeometry(i))).append(']');
			}
		} else if (g instanceof MultiLineString) {
			for (int i = 0; i < ((MultiLineString) g).getNumGeometries(); i++) {
				sb.append('[').append(text(((MultiLineString) g).getGeometry(i))).append(']');
			}
		} else {
			// Any geometry not matched above is cast to MultiPolygon.
			for (int i = 0; i < ((MultiPolygon) g).getNumGeometries(); i++) {
				sb.append('[').append(text(((MultiPolygon) g).getGeometry(i))).append(']');
			}
		}
		return sb.toString();
	}

	static byte[] blob(ShapefileLayer l, int oid) {
		// The layer table's rowid is the feature oid, and the shape column holds the encoded
		// geometry that byteArrayToGeometry decodes.
		Cursor c = l.getDatabase().rawQuery("select shape from [" + l.getName() + "] where rowid=?",
				new String[] { String.valueOf(oid) });
		// Null when no row has that oid.
		byte[] b = c.moveToNext() ? c.getBlob(0) : null;
		c.close();
		return b;
	}

	static String[] stored(ShapefileLayer l, int oid) {
		// A feature carrying only the oid, so the values returned come from storage and not from
		// any in-memory copy.
		Feature f = new Feature(null, null, oid, 0, 0);
		l.loadFeatureAttribute(f);
		return f.getValues();
	}

	/** The oids a FeatureIterator returns for the envelope and where clause. */
	static Vector iterate(String layer, IEnvelope env, String where) {
		// Iteration runs straight on the store, independent of what any draw loaded.
		FeatureIterator it = new FeatureIterator();
		it.open(layer, env, where);
		Vector oids = new Vector();
		IFeature f;
		while ((f = it.next()) != null) {
			oids.add(f.getOid());
		}
		it.close();
		return oids;
	}

	static Vector oids(Vector features) {
		Vector v = new Vector();
		for (int i = 0; i < features.size(); i++) {
			v.add(((IFeature) features.get(i)).getOid());
		}
		return v;
	}

	/** Every row id the layer's quadtree table holds. */
	static Vector treeIds(ShapefileLayer l) {
		Cursor c = l.getDatabase().rawQuery("select data from [idx_" + l.getName() + "_node]", null);
		Vector ids = new Vector();
		while (c.moveToNext()) {
			byte[] d = c.getBlob(0);
			// Each node blob is a run of 4-byte little-endian row ids; a null blob adds none, and
			// a trailing partial group is not expected.
			for (int i = 0; d != null && i < d.length; i += 4) {
				ids.add(ByteBuffer.wrap(d, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
			}
		}
		c.close();
		return ids;
	}

	static boolean red(Bitmap b, int x, int y) {
		return b.getPixel(x, y) == RED;
	}

	@Test
	public void createReportsFieldsNameFieldAndExtent() {
		// Point, line and polygon types in turn.
		int[] types = { 1, 3, 5 };
		for (int i = 0; i < 3; i++) {
			ShapefileLayer l = layer("l" + types[i], types[i]);
			assertNotNull(l);
			assertEquals(types[i], l.getShapeType());
			assertArrayEquals(FIELDS, l.getFeatureClass().getFields());
			assertEquals("NAME", l.getNameField());
			IEnvelope e = l.getFullExtent();
			// The reported extent is 2.5 wider than the declared 0..100 on the checked sides: xmin
			// -2.5, ymax 102.5.
			assertEquals(-2.5, e.getXMin(), 1e-6);
			assertEquals(102.5, e.getYMax(), 1e-6);
		}
		// the name is taken
		assertNull(layer("l1", 1));
	}

	@Test
	public void addStoresFeaturesAndBlobsDecode() {
		MultiPoint mp = new MultiPoint(2, null);
		mp.setGeometry(0, new Point(1, 2));
		mp.setGeometry(1, new Point(3, 4));
		MultiLineString ml = new MultiLineString(2, null);
		ml.setGeometry(0, line(0, 0, 10, 10));
		ml.setGeometry(1, line(20, 20, 30, 25, 40, 20));
		MultiPolygon mpg = new MultiPolygon(2, null);
		mpg.setGeometry(0, new Polygon(square(10, 10, 20, true)));
		mpg.setGeometry(1, new Polygon(square(50, 50, 20, true), new LinearRing[] { square(55, 55, 5, false) }));
		// Each case pairs a shape type with a geometry: single and multi points, lines and
		// polygons, with holes as counter-clockwise rings.
		Object[][] cases = { { 1, new Point(5, 6) }, { 1, mp }, { 3, line(1, 1, 50, 60, 90, 10) }, { 3, ml },
				{ 5, new Polygon(square(20, 20, 60, true), new LinearRing[] { square(40, 40, 10, false) }) },
				{ 5, mpg } };
		ShapefileLayer[] layers = { layer("p", 1), layer("l", 3), layer("a", 5) };
		for (int i = 0; i < cases.length; i++) {
			// Integer division picks the layer: type 1/2 = 0 (points), 3/2 = 1 (lines), 5/2 = 2
			// (areas).
			ShapefileLayer l = layers[(Integer) cases[i][0] / 2];
			IGeometry g = (IGeometry) cases[i][1];
			// The text is taken before adding, so a change made to g while storing would show up
			// in the comparison.
			String before = text(g);
			IFeature f = l.addFeature(g, values("n" + i, "k"));
			assertArrayEquals(values("n" + i, "k"), stored(l, f.getOid()));
			// Decoding the stored blob must give back the same parts, rings and coordinates.
			assertEquals(before, text(l.byteArrayToGeometry(blob(l, f.getOid()))));
		}
		// a shape of another kind, or the wrong number of values, is refused
		assertNull(layers[0].addFeature(line(0, 0, 1, 1), values("x", "y")));
		// One value for two fields.
		assertNull(layers[1].addFeature(line(0, 0, 1, 1), new String[] { "x" }));
	}

	@Test
	public void updatesChangeLaterQueries() {
		ShapefileLayer l = layer("roads", 3);
		IFeature a = l.addFeature(line(10, 10, 40, 10), values("a", "road"));
		IFeature b = l.addFeature(line(10, 80, 40, 80), values("b", "road"));

		// A single field updated by name; NAME stays as it was.
		assertTrue(l.updateFeatureValue(a.getOid(), "KIND", "path"));
		assertArrayEquals(values("a", "path"), stored(l, a.getOid()));

		// in place: shape moves right, name changes
		IEnvelope old = (IEnvelope) ((Envelope) a.getShape().getEnvelope()).Clone();
		a.getShape().offset(50, 0);
		a.getValues()[0] = "a2";
		// This form of updateFeature takes the edited feature and its old envelope.
		assertTrue(l.updateFeature(a, old, true, true));
		assertArrayEquals(values("a2", "path"), stored(l, a.getOid()));
		assertEquals(text(line(60, 10, 90, 10)), text(l.byteArrayToGeometry(blob(l, a.getOid()))));
		// The draw loads the features into memory, which selectFeature with an envelope searches.
		draw(l, view(0, 0, 100, 100));
		assertEquals(oids(l.selectFeature(new Envelope(55, 95, 5, 15))).toString(), "[" + a.getOid() + "]");
		// Nothing remains at the old place x 10..40.
		assertTrue(l.selectFeature(new Envelope(5, 45, 5, 15)).isEmpty());

		// replacing: the edited copy takes the place of the original
		IFeature edited = b.clone(true, true);
		edited.getShape().offset(0, -20);
		edited.setValue(1, "river");
		assertTrue(l.updateFeature(b, edited, true, true));
		assertArrayEquals(values("b", "river"), stored(l, b.getOid()));
		Bitmap bmp = draw(l, view(0, 0, 100, 100));
		// With y flipped, map y=60 is pixel row 40 and the old y=80 is row 20, so the line is
		// drawn only at its new place.
		assertTrue(red(bmp, 25, 40));
		assertFalse(red(bmp, 25, 20));
	}

	@Test
	public void deletesLeaveQueriesAndTree() {
		ShapefileLayer l = layer("pts", 1);
		IFeature a = l.addFeature(new Point(10, 10), values("a", "x"));
		IFeature b = l.addFeature(new Point(20, 20), values("b", "y"));
		IFeature c = l.addFeature(new Point(30, 30), values("c", "y"));
		Envelope all = new Envelope(0, 100, 0, 100);

		assertTrue(l.deleteFeature(a));
		// Drawing here makes b and c the loaded features before the where-clause delete runs.
		draw(l, view(0, 0, 100, 100));
		// The clause matches b only, as a was already deleted.
		assertEquals(1, l.deleteFeature("KIND = 'y' and NAME = 'b'"));
		// the drawn features lose it too, count and all
		assertEquals(1, l.getFeatureClass().getFeatureCount());
		assertEquals(0, l.deleteFeature("KIND = 'none'"));
		// The row, the iterator and the quadtree all now hold c alone.
		assertEquals("[" + c.getOid() + "]", iterate("pts", all, null).toString());
		assertEquals("[" + c.getOid() + "]", treeIds(l).toString());
		draw(l, view(0, 0, 100, 100));
		assertEquals("[" + c.getOid() + "]", oids(l.selectFeature(all)).toString());
		// b is already gone, so a second delete fails.
		assertFalse(l.deleteFeature(b));
	}

	@Test
	public void quadtreeSplitsAndKeepsEveryRow() {
		ShapefileLayer l = layer("grid", 1);
		// 10 x 10 points, more than one node holds, so the tree splits into quarters
		for (int i = 0; i < 100; i++) {
			// Points sit at 5, 15, ..., 95 on both axes; even i lands in even columns because
			// 10*row is even.
			l.addFeature(new Point(5 + 10 * (i % 10), 5 + 10 * (i / 10)), values("p" + i, i % 2 == 0 ? "even" : "odd"));
		}
		// Every one of the 100 rows has its id in some node.
		assertEquals(100, treeIds(l).size());
		Cursor c = l.getDatabase().rawQuery("select count(*) from [idx_grid_node]", null);
		c.moveToNext();
		// Five nodes: the root and its four quarters.
		assertEquals(5, c.getInt(0));
		c.close();
		// the lower left quarter's node holds its 25 points only
		assertEquals(25, iterate("grid", new Envelope(1, 49, 1, 49), null).size());
		// In the lower-left 5x5 block, columns 0, 2 and 4 are even: 3 columns times 5 rows is 15.
		assertEquals(15, iterate("grid", new Envelope(1, 49, 1, 49), "KIND = 'even'").size());
		assertEquals(25, iterate("grid", new Envelope(1, 49, 1, 49), "KIND = 'even' OR KIND = 'odd'").size());
		assertEquals(50, l.deleteFeature("KIND = 'odd'"));
		// The deleted rows' ids also leave the quadtree.
		assertEquals(50, treeIds(l).size());
		draw(l, view(0, 0, 100, 100));
		assertEquals(50, l.selectFeature(new Envelope(0, 100, 0, 100)).size());
	}

	/**
	 * What ShapeFileStore.getInstance does once the licence check passes (it never passes here):
	 * the stored layers, their fields and their quadtrees.
	 */
	static void loadBehindCheck(ShapeFileStore store) throws Exception {
		// Layer rows: column 0 name, 1 geometry type, 2 name field, 3..6 extent as xmin, ymin,
		// xmax, ymax, reordered here for the Envelope constructor.
		Cursor c = (Cursor) ShapeDatabase.getLayerParams(store.database);
		while (c.moveToNext()) {
			LayerIndex l = new LayerIndex(store);
			l.extent = new Envelope(c.getFloat(3), c.getFloat(5), c.getFloat(4), c.getFloat(6));
			l.nameField = c.getString(2);
			l.geometryType = (byte) c.getShort(1);
			store.layers.put(c.getString(0), l);
		}
		c.close();
		c = (Cursor) ShapeDatabase.getLayerFields(store.database);
		Hashtable fields = new Hashtable();
		// Field rows give layer name and field name; they are grouped per layer in cursor order,
		// which becomes the field order.
		while (c.moveToNext()) {
			if (!fields.containsKey(c.getString(0))) {
				fields.put(c.getString(0), new Vector());
			}
			((Vector) fields.get(c.getString(0))).add(c.getString(1));
		}
		c.close();
		for (Enumeration e = fields.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			LayerIndex l = (LayerIndex) store.layers.get(name);
			String[] names = (String[]) ((Vector) fields.get(name)).toArray(new String[0]);
			l.featureClass = new FeatureClass(names, l.geometryType);
			l.quotedFields = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				// Field names in square brackets, the same quoting the SQL in this file uses for
				// table names.
				l.quotedFields[i] = "[" + names[i] + "]";
			}
		}
		// loadLayerTrees is private, so it is reached by reflection; it runs after layers and
		// fields are in place.
		Method trees = ShapeFileStore.class.getDeclaredMethod("loadLayerTrees");
		trees.setAccessible(true);
		trees.invoke(store);
	}

	@Test
	public void storedLayerLoadsFromItsTables() throws Exception {
		ShapefileLayer l = layer("grid", 1);
		for (int i = 0; i < 100; i++) {
			l.addFeature(new Point(5 + 10 * (i % 10), 5 + 10 * (i / 10)), values("p" + i, ""));
		}
		ShapefileLayer.close();
		ShapeFileStore store = ShapeFileStore.getInstance();
		// getInstance loads no layers while the licence check fails.
		assertTrue(store.layers.isEmpty());
		loadBehindCheck(store);
		// The layer object made before close sees the field list loaded into the store.
		assertArrayEquals(FIELDS, l.getFeatureClass().getFields());

		// nothing is loaded yet: the rows go by the ids in the tree
		assertEquals(1, l.deleteFeature("NAME = 'p0'"));
		IFeature added = l.addFeature(new Point(6, 6), values("new", ""));
		// One id removed and one added keeps 100 ids.
		assertEquals(100, treeIds(l).size());
		// p0 at (5,5) left the lower-left quarter and the new point at (6,6) entered it, so 25
		// stay.
		assertEquals(25, iterate("grid", new Envelope(1, 49, 1, 49), null).size());

		draw(l, view(0, 0, 100, 100));
		Vector all = l.selectFeature(new Envelope(0, 100, 0, 100));
		assertEquals(100, all.size());
		assertTrue(oids(all).contains(added.getOid()));
		// p99 is the point at (95,95).
		assertEquals("p99", ((IFeature) l.selectFeature(new Envelope(94, 96, 94, 96)).get(0)).getName());

		// values edited on an iterated copy of a row drawn from storage
		FeatureIterator it = new FeatureIterator();
		it.open("grid", new Envelope(0, 100, 0, 100), "NAME = 'p55'");
		IFeature got = it.next();
		it.close();
		IFeature renamed = got.clone(true, true);
		renamed.setValue(1, "well");
		// The clone with a new kind replaces the row returned by the iterator; the name is kept.
		assertTrue(l.updateFeature(got, renamed, false, true));
		assertArrayEquals(values("p55", "well"), stored(l, got.getOid()));
	}

	@Test
	public void selectsUnderScreenPointAndInEnvelope() {
		// One layer per shape type, each with a single feature.
		ShapefileLayer p = layer("p", 1), ln = layer("ln", 3), a = layer("a", 5);
		IFeature fp = p.addFeature(new Point(20, 80), values("p", ""));
		IFeature fl = ln.addFeature(line(10, 50, 90, 50), values("l", ""));
		IFeature fa = a.addFeature(new Polygon(square(60, 10, 30, true)), values("a", ""));
		DisplayTransformation dt = view(0, 0, 100, 100);
		// Each layer is drawn so that screen-point selection has loaded features to search.
		draw(p, dt);
		draw(ln, dt);
		draw(a, dt);
		// On the 100x100 view the point (20,80) is pixel (20,20); (21,19) is within tolerance 6,
		// (30,19) is 10 pixels off and misses.
		assertEquals(fp.getOid(), p.selectFeature(dt, 21, 19, 6).getOid());
		assertNull(p.selectFeature(dt, 30, 19, 6));
		// The line y=50 is pixel row 50; one pixel off still hits with tolerance 0, ten pixels off
		// does not.
		assertEquals(fl.getOid(), ln.selectFeature(dt, 50, 51, 0).getOid());
		assertNull(ln.selectFeature(dt, 50, 60, 0));
		// The square 60..90 x 10..40 covers pixels 60..90 in both directions, so (75,75) is inside
		// and (50,75) is not.
		assertEquals(fa.getOid(), a.selectFeature(dt, 75, 75, 0).getOid());
		assertNull(a.selectFeature(dt, 50, 75, 0));

		assertEquals(1, p.selectFeature(new Envelope(10, 30, 70, 90)).size());
		assertTrue(p.selectFeature(new Envelope(30, 50, 70, 90)).isEmpty());

		FeatureIterator it = new FeatureIterator();
		// open returns the number of features matched.
		assertEquals(1, it.open("ln", new Envelope(0, 100, 0, 100), null));
		IFeature f = it.next();
		assertEquals(fl.getOid(), f.getOid());
		assertArrayEquals(values("l", ""), f.getValues());
		// a copy taken before the shape is read has it too
		assertEquals(text(fl.getShape()), text(f.clone(true, true).getShape()));
		assertEquals(text(fl.getShape()), text(f.getShape()));
		assertNull(it.next());
		it.close();
	}

	@Test
	public void drawsFeaturesInViewAlsoAfterSmoothPan() {
		ShapefileLayer l = layer("a", 5);
		l.addFeature(new Polygon(square(10, 10, 20, true)), values("left", ""));
		l.addFeature(new Polygon(square(70, 10, 20, true)), values("right", ""));
		// View 0..50 on 100 pixels: one map unit is two pixels.
		DisplayTransformation dt = view(0, 0, 50, 50);
		Bitmap b = draw(l, dt);
		// zoom 0.5: the left square fills pixels 20..60, 40..80
		assertTrue(red(b, 40, 60));
		assertFalse(red(b, 90, 60));
		// Only the square in view was loaded.
		assertEquals(1, l.getFeatureClass().getFeatureCount());

		// Smooth mode with a pan to x 50..100; the right square 70..90 lands on pixels 40..80.
		dt.setSmoothMode(true);
		dt.setVisibleBounds(new Envelope(50, 100, 0, 50));
		b = draw(l, dt);
		// the right square came into view: pixels 40..80, 40..80
		assertTrue(red(b, 60, 60));
		// The pan swapped the left square for the right one, so the count stays 1.
		assertEquals(1, l.getFeatureClass().getFeatureCount());

		// hidden, then shown again with the whole layer in view, it draws again
		dt = view(-10, -10, 110, 110);
		draw(l, dt);
		l.setVisible(false);
		draw(l, dt);
		l.setVisible(true);
		assertTrue(red(draw(l, dt), 25, 75));
	}

	@Test
	public void undoRedoGroups() {
		ShapefileLayer l = layer("pts", 1);
		// Undo and redo are static on ShapefileLayer; each begin/end pair below forms one undo
		// step.
		ShapefileLayer.openUndoRedo();
		assertFalse(ShapefileLayer.canUndo());
		ShapefileLayer.beginAddUndo();
		IFeature a = l.addFeature(new Point(10, 10), values("a", "1"));
		l.addFeature(new Point(20, 20), values("b", "1"));
		ShapefileLayer.endAddUndo();
		ShapefileLayer.beginAddUndo();
		IFeature a2 = a.clone(true, true);
		a2.getShape().offset(40, 40);
		a2.setValue(1, "2");
		l.updateFeature(a, a2, true, true);
		ShapefileLayer.endAddUndo();
		ShapefileLayer.beginAddUndo();
		l.deleteFeature(a2);
		ShapefileLayer.endAddUndo();
		Envelope all = new Envelope(0, 100, 0, 100);
		// Two adds, the move of a, then its delete leave only b.
		assertEquals(1, iterate("pts", all, null).size());
		assertTrue(ShapefileLayer.canUndo());
		assertFalse(ShapefileLayer.canRedo());

		// Each undo returns the number of edits in the step it reverses; this one restores a2 at
		// (50,50) with kind 2.
		assertEquals(1, ShapefileLayer.undo());
		assertEquals(2, iterate("pts", all, "KIND = '2'").size() + iterate("pts", all, "KIND = '1'").size());
		Vector moved = iterate("pts", new Envelope(45, 55, 45, 55), "KIND = '2'");
		assertEquals(1, moved.size());
		assertTrue(ShapefileLayer.canRedo());
		assertEquals(1, ShapefileLayer.undo());
		assertEquals(2, iterate("pts", all, "KIND = '1'").size());
		// The first step held two adds, so undoing it returns 2 and empties the layer.
		assertEquals(2, ShapefileLayer.undo());
		assertEquals(0, iterate("pts", all, null).size());
		assertFalse(ShapefileLayer.canUndo());
		// Nothing left to undo returns 0.
		assertEquals(0, ShapefileLayer.undo());

		assertEquals(2, ShapefileLayer.redo());
		assertEquals(1, ShapefileLayer.redo());
		assertEquals(1, iterate("pts", all, "KIND = '2' and NAME = 'a'").size());
		assertEquals(1, ShapefileLayer.redo());
		assertEquals(1, iterate("pts", all, null).size());
		assertFalse(ShapefileLayer.canRedo());
		// After the redos only b's id remains in the quadtree.
		assertEquals(1, treeIds(l).size());
	}

	@Test
	public void exportWritesShpShxDbf() throws Exception {
		ShapefileLayer l = layer("roads", 3);
		l.addFeature(line(10, 10, 40, 10), values("Main", "road"));
		l.addFeature(line(60, 70, 90, 70, 90, 90), values("Nile", "river"));
		File out = tmp.newFolder("out");
		l.outputToShapefile(out.getPath());

		ByteBuffer shp = read(new File(out, "roads.shp"));
		ByteBuffer shx = read(new File(out, "roads.shx"));
		// Shapefile main header: file code 9994 at offset 0 and file length at 24, both
		// big-endian, the length in 16-bit words.
		assertEquals(9994, shp.order(ByteOrder.BIG_ENDIAN).getInt(0));
		assertEquals(shp.capacity() / 2, shp.getInt(24));
		assertEquals(shx.capacity() / 2, shx.order(ByteOrder.BIG_ENDIAN).getInt(24));
		// Shape type at 32 is little-endian; 3 is the line type the layer was created with.
		assertEquals(3, shp.order(ByteOrder.LITTLE_ENDIAN).getInt(32));
		// The index holds 8 bytes per record after its 100-byte header: two records.
		assertEquals(2, (shx.capacity() - 100) / 8);
		// The second index record sits at 100 + 8 = 108: offset then content length, both in
		// words, so times 2 for bytes.
		int off = shx.order(ByteOrder.BIG_ENDIAN).getInt(108) * 2;
		int len = shx.getInt(112) * 2;
		assertEquals(2, shp.order(ByteOrder.BIG_ENDIAN).getInt(off));
		byte[] rec = new byte[len];
		// Record content starts after the 8-byte record header (number and length); it decodes
		// with the same method as the stored blobs.
		shp.position(off + 8);
		shp.get(rec);
		assertEquals(text(line(60, 70, 90, 70, 90, 90)), text(l.byteArrayToGeometry(rec)));

		ByteBuffer dbf = read(new File(out, "roads.dbf")).order(ByteOrder.LITTLE_ENDIAN);
		// dbf header: record count at 4, header length at 8, record length at 10, all
		// little-endian.
		assertEquals(2, dbf.getInt(4));
		int header = dbf.getShort(8);
		int recLen = dbf.getShort(10);
		// One deletion-flag byte plus field widths 10 and 6 is 17.
		assertEquals(17, recLen);
		// 32-byte file header, one 32-byte descriptor per field, then one terminator byte.
		assertEquals(32 + 2 * 32 + 1, header);
		// The second descriptor starts at 64 and begins with the field name KIND.
		assertEquals('K', dbf.get(64));
		byte[] r = new byte[recLen];
		dbf.position(header + recLen);
		dbf.get(r);
		// The second record: a space flag, then each value padded with spaces to its width, read
		// as GBK.
		assertEquals(" Nile      river ", new String(r, "GBK"));
	}

	static ByteBuffer read(File f) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		byte[] b = new byte[(int) raf.length()];
		raf.readFully(b);
		raf.close();
		return ByteBuffer.wrap(b);
	}

	@Test
	public void licenceRefusesStoredLayers() throws Exception {
		TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony manager is given phone-state permission and a device id, which
		// DataProvider.cxzvasf uses below.
		shadowOf(tm).setReadPhoneStatePermission(true);
		shadowOf(tm).setDeviceId("860000000000001");
		ShapefileLayer l = layer("pts", 1);
		l.addFeature(new Point(10, 10), values("a", "x"));
		assertEquals(1, iterate("pts", new Envelope(0, 100, 0, 100), null).size());
		ShapefileLayer.close();

		// Reopening the store with a stored layer is refused: no layers load and the message
		// handler gets message 257.
		ShapeFileStore store = ShapeFileStore.getInstance();
		assertTrue(store.layers.isEmpty());
		assertTrue(App.getInstance().getMessageHandler().hasMessages(257));
		String key = DataProvider.cxzvasf(tm, App.getInstance().getPackageName());
		// The key derived from the telephony manager and the package name is written to a file
		// named by the key under external storage.
		byte[] written = FileReader.readAll(Environment.getExternalStorageDirectory().getPath() + "/" + key);
		assertEquals(key, new String(written));
		assertNull(l.getFeatureClass());
		assertEquals(0, iterate("pts", new Envelope(0, 100, 0, 100), null).size());

		// the refused layer draws nothing, whole or panned, and the map still renders
		assertNull(store.queryFeatureClassDelta("pts", new Envelope(10, 110, 0, 100), new Envelope(0, 100, 0, 100)));
		MapControl mc = new MapControl(App.getInstance());
		mc.getMap().addLayer(l);
		ToolsTest.size(mc);
		mc.initMap(new Envelope(0, 100, 0, 100));
		// A full synchronous render with the refused layer in the map completes and leaves its
		// feature class null.
		mc.refreshSync(mc.getExtent());
		assertNull(l.getFeatureClass());
	}
}
