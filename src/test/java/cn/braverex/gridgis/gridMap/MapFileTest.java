/*
 * Loads the SampleMap files through Map.load and checks the settings, layer properties, renderers
 * and symbols read from map.txt and the data.gd header. It also checks that load returns null when
 * the map file or its data source is missing. The other tests build a Map in memory to check
 * reordering, deleting and clearing layers, the full extent set by init, and how the map replaces
 * and clears its feature selection Set.
 */
package cn.braverex.gridgis.gridMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Set;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Map files: loading layers, renderers and symbols; layer management; the selection set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a feature layer with no renderer and an empty one-field class, used only as a
	 * distinct object in the layer-order checks.
	 */
	static FeatureLayer layer(String name) {
		return new FeatureLayer((short) 0, name, 1e6f, 0, true, true, "NAME", true, false,
				new FeatureClass(new String[] { "NAME" }, 1), null);
	}

	static void assertEnvelope(IEnvelope e, double x0, double x1, double y0, double y1) {
		assertEquals(x0, e.getXMin(), 1e-9);
		assertEquals(x1, e.getXMax(), 1e-9);
		assertEquals(y0, e.getYMin(), 1e-9);
		assertEquals(y1, e.getYMax(), 1e-9);
	}

	@Test
	public void loadBuildsLayersRenderersAndSymbols() throws Exception {
		File dir = tmp.newFolder("m");
		Map map = new Map();
		// load returns the map's extent, 0..1000 on both axes from map.txt's XMin..YMax.
		assertEnvelope(map.load(SampleMap.write(dir, 0)), 0, 1000, 0, 1000);
		assertEquals(Color.rgb(10, 20, 30), map.getLabelColor());
		assertEquals("Sample", map.getName());
		// The distance units (3) and the name "Sample" come from the data.gd header, which
		// SampleMap writes after the four bounds.
		assertEquals(3, map.getDistanceUnits());
		assertEquals(2f, map.getDefaultZoom(), 0);
		// Three grid feature layers plus one shapefile layer, matching LayerCount=4.
		assertEquals(4, map.getLayerCount());

		FeatureLayer roads = (FeatureLayer) map.getLayer(0);
		assertEquals("roads", roads.getName());
		assertEquals("NAME", roads.getDisplayField());
		// The shape type and fields come from data.gd's layer table (TYPES and FIELDS), not from
		// map.txt.
		assertEquals(3, roads.getShapeType());
		assertArrayEquals(new String[] { "NAME", "KIND" }, roads.getFeatureClass().getFields());
		LineSymbol line = (LineSymbol) ((SimpleRenderer) roads.getRenderer()).getSymbol();
		assertEquals(6f, line.getWidth(), 0);
		// Color=0,0,255 becomes opaque blue.
		assertEquals(0xff0000ff, line.getColor());

		FeatureLayer parks = (FeatureLayer) map.getLayer(1);
		assertEquals(5, parks.getShapeType());
		assertFalse(parks.getSelectable());
		FillSymbol fill = (FillSymbol) ((SimpleRenderer) parks.getRenderer()).getSymbol();
		assertEquals(0xff00ff00, fill.getColor());
		assertEquals(1f, ((LineSymbol) fill.getOutline()).getWidth(), 0);
		// The _64 suffix on OutlineColor sets alpha 0x40 on 0,128,0.
		assertEquals(0x40008000, fill.getOutline().getColor());

		FeatureLayer pois = (FeatureLayer) map.getLayer(2);
		assertTrue(pois.getScaleSymbols());
		PictureMarkerSymbol pic = (PictureMarkerSymbol) ((SimpleRenderer) pois.getRenderer()).getSymbol();
		// Picture=poi.png resolves to the 6x4 lib/poi.png; getSize then reads 6, the picture
		// width, rather than the Size=16 entry.
		assertEquals(6, pic.getPicture().getWidth());
		assertEquals(6f, pic.getSize(), 0);

		// The fourth layer comes from the [ShapefileLayer] section, where Visible=0.
		ShapefileLayer landuse = (ShapefileLayer) map.getLayer(3);
		assertEquals("landuse", landuse.getName());
		assertFalse(landuse.getVisible());
		UniqueValueRenderer uv = (UniqueValueRenderer) landuse.getRenderer();
		assertEquals(1, uv.getFieldIndex());
		// Color_128=255,0,0 gives 0x80ff0000, and YOffset=2 is kept.
		MarkerSymbol marker = (MarkerSymbol) uv.getSymbol("well");
		assertEquals(8f, marker.getSize(), 0);
		assertEquals(0x80ff0000, marker.getColor());
		assertEquals(2f, marker.getYOffset(), 0);
		// Style=Dash reads as style 3, and Color2=128,128,128 gives 0xff808080.
		SimpleLineSymbol dash = (SimpleLineSymbol) uv.getSymbol("road");
		assertEquals(3, dash.getStyle());
		assertEquals(0xff808080, dash.getColor2());

		assertNull(new Map().load(new File(dir, "none.txt").getPath()));
		// a map whose data source is gone does not load
		new File(dir, "data.gd").delete();
		assertNull(new Map().load(new File(dir, "map.txt").getPath()));
	}

	@Test
	public void layerManagement() {
		Map map = new Map();
		FeatureLayer a = layer("A"), b = layer("B"), c = layer("C"), d = layer("D");
		map.addLayer(a);
		map.addLayers(new ILayer[] { b, c });
		map.addLayer(d);
		// Moving b from index 1 to 3 in a, b, c, d gives a, c, b, d, which leaves b at index 2.
		map.moveLayer(b, 3);
		assertArrayEquals(new ILayer[] { a, c, b, d }, map.getLayers());
		// From a, c, b, d, moving b to 1 gives a, b, c, d, and moving c to 0 then gives c, a, b,
		// d.
		map.moveLayer(b, 1);
		map.moveLayer(c, 0);
		assertArrayEquals(new ILayer[] { c, a, b, d }, map.getLayers());
		map.deleteLayer(a);
		assertArrayEquals(new ILayer[] { c, b, d }, map.getLayers());
		// Deleting a layer that is not in the map changes nothing.
		map.deleteLayer(a);
		assertEquals(3, map.getLayerCount());

		map.init(new Envelope(0, 10, 20, 30));
		IEnvelope full = map.getFullExtent();
		assertEnvelope(full, 0, 10, 20, 30);
		// Changing the returned envelope leaves the map's extent as it was, so getFullExtent
		// returns a copy.
		full.setXMax(99);
		assertEnvelope(map.getFullExtent(), 0, 10, 20, 30);

		map.clearLayers();
		// After clearLayers, getLayer(0) returns null instead of throwing, and a new Map has no
		// extent until init.
		assertNull(map.getLayer(0));
		assertNull(new Map().getFullExtent());
	}

	@Test
	public void selectionSet() {
		Map map = new Map();
		Set first = new Set();
		map.setFeatureSelection(first);
		Feature f = new Feature(new Point(1, 2), null);
		map.getFeatureSelection().add(f);
		map.getFeatureSelection().add(new Feature(new Point(3, 4), null));
		assertEquals(2, map.getFeatureSelection().getCount());
		assertTrue(map.getFeatureSelection().find(f));
		map.clearSelection();
		assertEquals(0, map.getFeatureSelection().getCount());

		first.add(f);
		// Replacing the selection empties the previous Set, so first, which holds f again, counts
		// 0.
		map.setFeatureSelection(new Set());
		assertEquals(0, first.getCount());
		// next on the new, empty set returns null.
		assertSame(null, map.getFeatureSelection().next());
	}
}
