/*
 * Feeds GML 3 feature collections to GMLReader as UTF-8 bytes and checks the feature classes it
 * builds. Each class is keyed by the local name of its feature element. Fields follow the order in
 * which properties first appear, and object ids come from the numeric part of gml:id or, without
 * one, from the static idField property. Point and polygon geometries with interior rings are also
 * checked.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

public class GMLReaderTest {

	/**
	 * The opening element declares the wfs, gml and app prefixes that every feature and geometry
	 * element below relies on.
	 */
	private static final String HEAD = "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\""
			+ " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"http://example.org/app\">";

	/**
	 * The id sets both the gml:id suffix and the population, so city(2, ...) gets id "city.2" and
	 * pop 200.
	 */
	private static String city(int id, String name, String pos) {
		return "<app:city gml:id=\"city." + id + "\"><app:name>" + name + "</app:name><app:pop>" + id * 100
				+ "</app:pop><app:geom><gml:Point><gml:pos>" + pos + "</gml:pos></gml:Point></app:geom></app:city>";
	}

	private static String ring(String tag, String posList) {
		return "<gml:" + tag + "><gml:LinearRing><gml:posList>" + posList + "</gml:posList></gml:LinearRing></gml:"
				+ tag + ">";
	}

	/**
	 * The reader gets the byte array together with its length, and readAllGML3 must report exactly
	 * the expected number of features.
	 */
	private static GMLReader read(String xml, int expected) throws Exception {
		byte[] b = xml.getBytes("UTF-8");
		GMLReader r = new GMLReader(b, b.length);
		assertEquals(expected, r.readAllGML3());
		return r;
	}

	@Test
	public void readsPointAndPolygonClasses() throws Exception {
		// Mixes a plural featureMembers block holding two cities with a singular featureMember
		// holding one lake, so the reader must accept both wrappers.
		String xml = HEAD + "<gml:featureMembers>" + city(1, "A", "120.5 30.25") + city(2, "B", "31 121")
				+ "</gml:featureMembers><gml:featureMember><app:lake gml:id=\"lake.7\"><app:name>L</app:name>"
				+ "<app:geom><gml:Polygon>" + ring("exterior", "100 0 110 0 110 10 100 10 100 0")
				+ ring("interior", "102 2 104 2 104 4 102 4 102 2")
				+ "</gml:Polygon></app:geom></app:lake></gml:featureMember></wfs:FeatureCollection>";
		GMLReader r = read(xml, 3);
		// There are two classes, one for city and one for lake, whatever wrapper each feature came
		// in.
		assertEquals(2, r.fClasses.size());

		DynamicFeatureClass cities = (DynamicFeatureClass) r.fClasses.get("city");
		assertEquals(1, cities.getShapeType());
		assertArrayEquals(new String[] { "name", "pop", "geom" }, cities.getFields());
		assertEquals(2, cities.getFeatureCount());
		IFeature f = cities.getFeature(1);
		// The oid 2 comes from the number after the dot in "city.2".
		assertEquals(2, f.getOid());
		// The geometry property keeps an empty string as its attribute value; the geometry itself
		// is returned by getShape.
		assertArrayEquals(new String[] { "B", "200", "" }, f.getValues());
		// the larger value of a pair is x
		IPoint p = (IPoint) f.getShape();
		// Tracing the rule for "31 121": 121 > 31, so x = 121 and y = 31; for "120.5 30.25" x
		// stays 120.5.
		assertEquals(121, p.getX(), 0);
		assertEquals(31, p.getY(), 0);
		assertEquals(120.5, ((IPoint) cities.getFeature(0).getShape()).getX(), 0);

		DynamicFeatureClass lakes = (DynamicFeatureClass) r.fClasses.get("lake");
		assertEquals(5, lakes.getShapeType());
		IFeature lake = lakes.getFeature(0);
		assertEquals(7, lake.getOid());
		assertEquals("L", lake.getValue(0));
		Polygon poly = (Polygon) lake.getShape();
		assertEquals(1, poly.getNumInteriorRing());
		// The envelope comes from the exterior ring, whose largest x is 110.
		assertEquals(110, poly.getEnvelope().getXMax(), 0);
		assertTrue(poly.contains(new Point(108, 8)));
		// 103,3 falls inside the 102..104 interior ring, so it is outside the polygon, while 108,8
		// is inside the exterior and clear of the hole.
		assertFalse(poly.contains(new Point(103, 3)));
	}

	@Test
	public void featureWithoutAttributesTakesIdFromIdField() throws Exception {
		String xml = HEAD + "<gml:featureMember><app:well><app:fid>42</app:fid><app:depth>12.5</app:depth>"
				+ "<app:geom><gml:Point><gml:pos>116 40</gml:pos></gml:Point></app:geom></app:well>"
				+ "</gml:featureMember><gml:featureMember><app:well><app:fid>44</app:fid><app:depth>7</app:depth></app:well>"
				+ "</gml:featureMember><gml:featureMember><app:well><app:fid>43</app:fid><app:depth>3</app:depth>"
				+ "<app:geom><gml:Point><gml:pos>117 41</gml:pos></gml:Point></app:geom><app:note>dry</app:note>"
				+ "</app:well></gml:featureMember></wfs:FeatureCollection>";
		// idField is static and shared by every reader, so the old value is restored in finally
		// whatever the test outcome.
		String old = GMLReader.idField;
		GMLReader.idField = "fid";
		try {
			GMLReader r = read(xml, 3);
			DynamicFeatureClass wells = (DynamicFeatureClass) r.fClasses.get("well");
			// no field holds the name
			assertEquals(-1, wells.getNameIndex());
			IFeature f = wells.getFeature(0);
			// With no gml:id on the element, the oid 42 is parsed from the fid property.
			assertEquals(42, f.getOid());
			assertEquals("12.5", f.getValue(1));
			// a property after the known ones becomes a new field, empty in the earlier rows, as
			// are the properties a row leaves out
			assertArrayEquals(new String[] { "fid", "depth", "geom", "note" }, wells.getFields());
			assertEquals("", f.getValue(3));
			// The second well has no geometry and no note, so both of those columns hold empty
			// strings.
			assertArrayEquals(new String[] { "44", "7", "", "" }, wells.getFeature(1).getValues());
			// The note column, index 3, is filled only in the third row.
			assertEquals("dry", wells.getFeature(2).getValue(3));
		} finally {
			GMLReader.idField = old;
		}
	}
}
