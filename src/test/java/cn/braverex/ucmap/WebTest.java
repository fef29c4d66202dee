/*
 * Runs map loading end to end under Robolectric with native graphics. MapLoader reads map XML
 * written to a temporary folder into a 256x256 MapControl, while a local stub TileServer records
 * every request and answers with images whose colour TileServer.colorOf derives from the tile key.
 * Each test then checks the display transformation, the request URLs or single pixels of the
 * control's cache bitmap. The cases cover cached WMS, WMTS limited to an extent, a WMS resolved
 * through a registration page, Google and Bing tiles with a disk cache and an offline reload,
 * local maps drawn over tiles, a raster with a world file and loads that fail. Static hosts and
 * URLs changed for a test are put back in finally blocks.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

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

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.SampleMap;
import stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class WebTest {
	/**
	 * Holds the map files, images, world files and tile cache folders that each test writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TileServer server;

	@Before
	public void start() throws Exception {
		// A fresh stub server per test keeps its request list limited to that test's traffic,
		// which the request counts depend on.
		server = new TileServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Measuring and laying out the view at exactly 256x256 pixels gives it a size before any map
	 * is loaded; the pixel positions asserted below assume that size.
	 */
	private static MapControl newControl() {
		MapControl mc = new MapControl(RuntimeEnvironment.getApplication());
		View v = mc.getView();
		v.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 256, 256);
		return mc;
	}

	/**
	 * Writes the text under the temporary root and returns its path; writing the same name again
	 * replaces the file, as the reuse of g.xml does.
	 */
	private String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/** A 0..1024 map, view centred on 300,700; 256-pixel tiles at 2 units per pixel. */
	private static String wmsLayer(String type, String url, String extent, String matrix) {
		return wmsLayer(type, url, extent, matrix, "");
	}

	/**
	 * The tail is inserted just before the closing Layer tag, which is how a LocalMap element is
	 * added to the layer.
	 */
	private static String wmsLayer(String type, String url, String extent, String matrix, String tail) {
		return "<Layer><Type>" + type + "</Type><Name>base</Name><ServiceUrl>" + url + "</ServiceUrl>"
				+ "<QueryUrl>" + url + "</QueryUrl><QueryLayers>q</QueryLayers><QueryFields>f</QueryFields>"
				+ "<Extent>" + extent + "</Extent><Zooms>4,-2,1</Zooms>" + matrix
				+ "<Format>image/png</Format><SRS>EPSG:3857</SRS><TileWidth>256</TileWidth><TileHeight>256</TileHeight>" + tail + "</Layer>";
	}

	private static String map(int layers, String body) {
		return map(layers, "300,700", body);
	}

	private static String map(int layers, String center, String body) {
		// maxExtent and Extent are read as xmin,xmax,ymin,ymax, which is why an Extent of
		// 0,500,0,1024 later covers the left tile column.
		return "<Map maxExtent=\"0,1024,0,1024\" numberOfLayers=\"" + layers + "\" center=\"" + center + "\">\n" + body + "\n</Map>";
	}

	// View x 44..556, y 444..956: tile column 1 starts at screen x 234, row 1 at screen y 222.
	@Test
	public void wmsWithCacheDrawsTilesAtLevelAndCentre() throws Exception {
		MapControl mc = newControl();
		String url = "http://" + server.getHost() + "/wms";
		// Loading must succeed before the view, cache and requests are checked.
		assertTrue(MapLoader.loadMapXML(mc, file("wms.xml", map(1, wmsLayer("WMSWithCache", url, "0,1024,0,1024", "")))));
		IDisplayTransformation dt = mc.getDisplay().getDisplayTransformation();
		assertEquals(1, dt.getZoomIndex());
		assertEquals(2f, dt.getZoom(), 0);
		IEnvelope e = mc.getExtent();
		// Centre check: 256 pixels at 2 units per pixel span 512 units, so a centre of 300 gives
		// xmin 44 and xmax 556.
		assertEquals(300, (e.getXMin() + e.getXMax()) / 2, 1e-3);
		assertEquals(700, (e.getYMin() + e.getYMax()) / 2, 1e-3);
		Bitmap b = mc.getCache();
		// Pixel 100,100 maps to world 44 + 200 = 244 and 956 - 200 = 756, inside the tile with
		// bbox 0,512,512,1024.
		assertEquals(TileServer.colorOf("wms:0,512,512,1024"), b.getPixel(100, 100));
		// The pixels at the column seam, 233 and 234, and at the row seam, y 222, are expected to
		// be black.
		assertEquals(Color.BLACK, b.getPixel(233, 100));
		assertEquals(Color.BLACK, b.getPixel(234, 100));
		assertEquals(TileServer.colorOf("wms:512,512,1024,1024"), b.getPixel(240, 100));
		assertEquals(Color.BLACK, b.getPixel(100, 222));
		assertEquals(TileServer.colorOf("wms:0,0,512,512"), b.getPixel(100, 230));
		// The view spans two tile columns and two rows, which gives four GetMap requests.
		assertEquals(4, server.requests.size());
		String r = (String) server.requests.get(0);
		// The colon in the SRS and the slash in the format appear URL-encoded in the query.
		assertTrue(r, r.startsWith("/wms?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=base&STYLES=&SRS=EPSG%3A3857"));
		assertTrue(r, r.contains("&WIDTH=256&HEIGHT=256&FORMAT=image%2Fpng"));
	}

	// A WMS layer under a WMTS layer whose extent is the left tile column: two layers load, the
	// WMTS tiles cover column 0 and nothing outside the WMTS extent is asked for.
	@Test
	public void wmtsAsksOnlyInsideItsExtent() throws Exception {
		MapControl mc = newControl();
		String url = "http://" + server.getHost() + "/wmts?";
		// Zoom index 1 picks the second matrix id, L1, which every WMTS request must name.
		String matrix = "<TileMatrixIds>L0,L1,L2</TileMatrixIds><TileMatrixSet>grid</TileMatrixSet>";
		String body = wmsLayer("WMSWithCache", "http://" + server.getHost() + "/wms", "0,1024,0,1024", "") + "\n"
				+ wmsLayer("WMTS", url, "0,500,0,1024", matrix);
		assertTrue(MapLoader.loadMapXML(mc, file("wmts.xml", map(2, body))));
		assertEquals(2, mc.getMap().getLayerCount());
		Bitmap b = mc.getCache();
		assertEquals(TileServer.colorOf("wmts:L1/0/0"), b.getPixel(100, 100));
		assertEquals(TileServer.colorOf("wmts:L1/1/0"), b.getPixel(100, 230));
		// Pixel 240 lies in column 1, outside the WMTS extent, so the WMS tile underneath shows
		// there.
		assertEquals(TileServer.colorOf("wms:512,512,1024,1024"), b.getPixel(240, 100));
		int wmts = 0;
		for (int i = 0; i < server.requests.size(); i++) {
			String r = (String) server.requests.get(i);
			if (r.startsWith("/wmts")) {
				wmts++;
				assertTrue(r, r.contains("REQUEST=GetTile") && r.contains("TILEMATRIXSET=grid&TILEMATRIX=L1&"));
				assertTrue(r, r.endsWith("&TILECOL=0"));
			}
		}
		// Column 0 has two rows in view, so exactly two WMTS tiles are asked for.
		assertEquals(2, wmts);
	}

	@Test
	public void wmsWithDynamicIpAsksTheRegisteredServer() throws Exception {
		// registerUrl is static; it is pointed at the stub for this test and restored in finally.
		String saved = MapLoader.registerUrl;
		MapLoader.registerUrl = "http://" + server.getHost() + "/register.html";
		try {
			MapControl mc = newControl();
			String xml = map(1, wmsLayer("WMSWithDynamicIP", "http://[IP]/dyn", "0,1024,0,1024", ""));
			assertTrue(MapLoader.loadMapXML(mc, file("dyn.xml", xml)));
			// The registration page is fetched before any tile, and the first tile request then
			// reaches the stub under /dyn.
			assertEquals("/register.html", server.requests.get(0));
			assertTrue((String) server.requests.get(1), ((String) server.requests.get(1)).startsWith("/dyn?"));
			assertEquals(TileServer.colorOf("wms:0,512,512,1024"), mc.getCache().getPixel(100, 100));
		} finally {
			MapLoader.registerUrl = saved;
		}
	}

	/**
	 * The world spans 2^26 = 67108864 units, and StartZoom 10 sets the level the view opens at.
	 */
	private static String osmMap(String type, String center) {
		return "<Map maxExtent=\"0,67108864,0,67108864\" numberOfLayers=\"1\" center=\"" + center + "\">"
				+ "<Layer><Type>OpenSourceMap</Type><StartZoom>10</StartZoom><MapMode>0</MapMode>"
				+ "<MapType><Type>" + type + "</Type><Version1>7</Version1><Version2/><Version3/></MapType></Layer></Map>";
	}

	/** Column and row of the level-z tile under screen point sx,sy, which must not be on a border. */
	private static int[] tileAt(MapControl mc, int z, int sx, int sy) {
		IEnvelope e = mc.getExtent();
		// Resolution is 2^(18 - z) units per pixel, so at z = 10 it is 256 units and a 256-pixel
		// tile spans 65536 units. Rows count downward from the top of the world, hence 67108864 -
		// yMax.
		double res = 1 << (18 - z);
		double x = (e.getXMin() + sx * res) / (256 * res), y = (67108864 - e.getYMax() + sy * res) / (256 * res);
		// Rejects points within 2% of a tile edge, so a small rounding difference cannot pick the
		// neighbouring tile.
		assertTrue(x % 1 > 0.02 && x % 1 < 0.98 && y % 1 > 0.02 && y % 1 < 0.98);
		return new int[] { (int) x, (int) y };
	}

	@Test
	public void openSourceMapTilesCacheAndOffline() throws Exception {
		// Both tile hosts are static and point at the stub only for this test; finally puts the
		// old hosts back.
		String google = OpenSourceMapLayer.googleHost, bing = OpenSourceMapLayer.bingHost;
		OpenSourceMapLayer.googleHost = server.getHost();
		OpenSourceMapLayer.bingHost = server.getHost();
		try {
			String cache = tmp.newFolder("cache").getPath();
			MapControl mc = newControl();
			assertTrue(MapLoader.loadMapXML(mc, file("g.xml", osmMap("GOOGLE", "116.4,39.9")), cache, 0, 1F, false));
			OpenSourceMapLayer layer = (OpenSourceMapLayer) mc.getMap().getLayer(0);
			// lon/lat 0,0 is the middle of the 2^26-unit world; the centre carries the offset
			Point origin = layer.fromLonLat(0, 0);
			// 33554432 is 2^25, half of the 2^26-unit world.
			assertEquals(33554432, origin.getX(), 1e-6);
			assertEquals(33554432, origin.getY(), 1e-6);
			Point p = layer.fromLonLat(116.4, 39.9);
			Point off = layer.getOffset(116.4, 39.9);
			// At 116.4,39.9 the offset is expected to exceed 100 units in x, and the view centre
			// must equal the projected point plus that offset.
			assertTrue(Math.abs(off.getX()) > 100);
			IEnvelope e = mc.getExtent();
			assertEquals(p.getX() + off.getX(), (e.getXMin() + e.getXMax()) / 2, 1);
			assertEquals(p.getY() + off.getY(), (e.getYMin() + e.getYMax()) / 2, 1);
			// Projecting and back must return the same lon/lat to within 1e-5 degrees.
			IPoint back = layer.toLonLat((int) p.getX(), (int) p.getY());
			assertEquals(116.4, back.getX(), 1e-5);
			assertEquals(39.9, back.getY(), 1e-5);
			int[] t = tileAt(mc, 10, 128, 128);
			assertEquals(TileServer.colorOf("google:10/" + t[0] + "/" + t[1]), mc.getCache().getPixel(128, 128));
			// Each fetched tile is stored as GOOGLE/0/<level>/<column>/<row> in the cache folder.
			assertTrue(new File(cache, "GOOGLE/0/10/" + t[0] + "/" + t[1]).exists());

			mc = newControl();
			assertTrue(MapLoader.loadMapXML(mc, file("b.xml", osmMap("BING", "116.4,39.9")), cache, 0, 1F, false));
			// Builds the Bing key from the same column and row, highest of the ten level bits
			// first, each digit being the column bit plus twice the row bit; column bit 1 with row
			// bit 1 gives '3'.
			StringBuffer quadKey = new StringBuffer();
			for (int i = 10; i > 0; i--)
				quadKey.append((char) ('0' + ((t[0] >> (i - 1)) & 1) + 2 * ((t[1] >> (i - 1)) & 1)));
			assertEquals(TileServer.colorOf("bing:" + quadKey), mc.getCache().getPixel(128, 128));

			// With the server stopped, the last load passes true, and the same colour is expected
			// from the tile saved earlier in the cache folder.
			server.stop();
			mc = newControl();
			assertTrue(MapLoader.loadMapXML(mc, file("g.xml", osmMap("GOOGLE", "116.4,39.9")), cache, 0, 1F, true));
			assertEquals(TileServer.colorOf("google:10/" + t[0] + "/" + t[1]), mc.getCache().getPixel(128, 128));
		} finally {
			OpenSourceMapLayer.googleHost = google;
			OpenSourceMapLayer.bingHost = bing;
		}
	}

	// The sample map's layer 0 gives way to the tiles; its green park (40..100) is drawn over them
	// in the second pass, at screen 113..143 with the view on 70,70 at 2 units per pixel.
	@Test
	public void localMapDrawsOverWmsTiles() throws Exception {
		String local = SampleMap.write(tmp.newFolder("local"), 0);
		MapControl mc = newControl();
		String layer = wmsLayer("WMSWithCache", "http://" + server.getHost() + "/wms", "0,1024,0,1024", "",
				"<LocalMap>" + local + "</LocalMap>");
		assertTrue(MapLoader.loadMapXML(mc, file("local.xml", map(1, "70,70", layer))));
		// The local map does not replace the WMS layer; layer 0 stays a WMSLayer.
		assertTrue(mc.getMap().getLayer(0) instanceof WMSLayer);
		Bitmap b = mc.getCache();
		// Trace: at 2 units per pixel around 70,70 the view spans x -186..326 and y -186..326, so
		// the park's 40..100 lands on screen 113..143 on both axes and 116,141 is inside it.
		assertEquals(0xFF00FF00, b.getPixel(116, 141));
		// Pixel 200,20 maps to world 214,286, inside the 0..512 tile.
		assertEquals(TileServer.colorOf("wms:0,0,512,512"), b.getPixel(200, 20));
	}

	// A lon/lat raster as the local map's layer 1, 0.00002 degrees per pixel from 116.4,39.9, lands
	// through the filter with its top-left corner on the view centre; inside beginZoomRate the view
	// reads in lon/lat and the zoom times the zoom rate.
	@Test
	public void localMapOverOpenSourceMapGoesThroughTheFilter() throws Exception {
		String google = OpenSourceMapLayer.googleHost;
		OpenSourceMapLayer.googleHost = server.getHost();
		try {
			image("img.png");
			// The world file gives 0.00002 degrees per pixel with the top-left pixel centre at
			// 116.40001,39.89999, so the image's corner sits half a pixel away, at 116.4,39.9.
			file("img.pgw", "0.00002\n0\n0\n-0.00002\n116.40001\n39.89999\n");
			String local = file("local.map", "[Map]\nLabelColor=0,0,0\nEagleZoom=1\nEagleSizeGene=1\nDefaultZoom=1\n"
					+ "DataProviderType=0\nDicSizePerFile=0\nDicIndSizePerFile=0\nDataSource=data\nGridCount=0\n"
					+ "XMin=116\nYMin=39\nXMax=117\nYMax=40\nLayerCount=2\n[RasterLayer]\nFile=img.png\n"
					+ "[RasterLayer]\nFile=img.png\n");
			String xml = "<Map maxExtent=\"0,67108864,0,67108864\" numberOfLayers=\"1\" center=\"116.4,39.9\">"
					+ "<Layer><Type>OpenSourceMap</Type><StartZoom>16</StartZoom><MapMode>0</MapMode><MapType><Type>GOOGLE"
					+ "</Type><Version1>7</Version1><Version2/><Version3/></MapType><LocalMap>" + local + "</LocalMap></Layer></Map>";
			MapControl mc = newControl();
			// The 2F passed here is the zoom rate that beginZoomRate applies below.
			assertTrue(MapLoader.loadMapXML(mc, file("osm.xml", xml), null, 0, 2F, false));
			Bitmap b = mc.getCache();
			// The corner is on the view centre at 128,128, so the red left half shows just right
			// of and below the centre and the blue half further right.
			assertEquals(Color.RED, b.getPixel(135, 135));
			assertEquals(Color.BLUE, b.getPixel(180, 135));
			int[] t = tileAt(mc, 16, 60, 60);
			assertEquals(TileServer.colorOf("google:16/" + t[0] + "/" + t[1]), b.getPixel(60, 60));

			DisplayTransformation dt = (DisplayTransformation) mc.getDisplay().getDisplayTransformation();
			dt.getFilter().beginZoomRate();
			// At level 16 the plain zoom is 2^(18 - 16) = 4 units per pixel; times the rate 2
			// gives 8.
			assertEquals(8f, dt.getZoom(), 0);
			IEnvelope e = dt.getVisibleBounds();
			assertTrue(e.getXMin() < 116.4 && 116.4 < e.getXMax() && e.getYMin() < 39.9 && 39.9 < e.getYMax());
			// 256 pixels at 4 units span 1024 units, which at 360 degrees per 2^26 units is the
			// expected width in degrees.
			assertEquals(1024 * 360 / 67108864.0, e.getXMax() - e.getXMin(), 1e-6);
			dt.getFilter().endZoomRate();
			// endZoomRate brings the zoom back to 4.
			assertEquals(4f, dt.getZoom(), 0);
		} finally {
			OpenSourceMapLayer.googleHost = google;
		}
	}

	/** 64x32, red left half and blue right half. */
	private void image(String name) throws Exception {
		Bitmap img = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		img.eraseColor(Color.RED);
		for (int x = 32; x < 64; x++)
			for (int y = 0; y < 32; y++)
				img.setPixel(x, y, Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		img.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// A 64x32 image, red left half and blue right half, two units per pixel from 100,114.
	@Test
	public void rasterLayerOfMapFileDrawsAtItsWorldFile() throws Exception {
		image("img.png");
		// 2 units per pixel with the top-left pixel centre at 101,113 puts the corner at 100,114,
		// so 64 pixels span x 100..228 and 32 pixels span y 50..114.
		file("img.pgw", "2\n0\n0\n-2\n101\n113\n");
		String path = file("raster.map", "[Map]\nLabelColor=0,0,0\nEagleZoom=1\nEagleSizeGene=1\nDefaultZoom=1\n"
				+ "DataProviderType=0\nDicSizePerFile=0\nDicIndSizePerFile=0\nDataSource=data\nGridCount=0\n"
				+ "XMin=0\nYMin=0\nXMax=512\nYMax=512\nLayerCount=1\n[RasterLayer]\nFile=img.png\n");
		MapControl mc = newControl();
		// The full extent follows the raster, not the file's 0..512 bounds, as the asserts below
		// check.
		IEnvelope env = mc.getMap().load(path);
		IEnvelope full = mc.getMap().getFullExtent();
		assertEquals(100, full.getXMin(), 1e-9);
		assertEquals(228, full.getXMax(), 1e-9);
		assertEquals(50, full.getYMin(), 1e-9);
		assertEquals(114, full.getYMax(), 1e-9);
		mc.initMap(env);
		// initMap sets the view from the loaded envelope, and refreshSync draws it so the cache
		// can be read straight away.
		mc.refreshSync(env);
		// 2 units per pixel from 0,512: the image covers screen x 50..114, y 199..231
		Bitmap b = mc.getCache();
		assertEquals(Color.RED, b.getPixel(60, 210));
		assertEquals(Color.BLUE, b.getPixel(110, 210));
		// Pixels outside the image keep the white background.
		assertEquals(Color.WHITE, b.getPixel(40, 210));
		assertEquals(Color.WHITE, b.getPixel(60, 235));
	}

	@Test
	public void missingFileOrMaxExtentGivesFalse() throws Exception {
		MapControl mc = newControl();
		// A path that does not exist makes the load return false.
		assertFalse(MapLoader.loadMapXML(mc, new File(tmp.getRoot(), "none.xml").getPath()));
		// A Map element without maxExtent is expected to be refused as well.
		assertFalse(MapLoader.loadMapXML(mc, file("nomax.xml", "<Map numberOfLayers=\"0\"/>")));
	}
}
