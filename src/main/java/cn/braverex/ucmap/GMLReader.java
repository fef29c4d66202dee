/*
 * Reads a GML document from a byte range and turns each feature class found in it into a
 * DynamicFeatureClass, stored in fClasses under its class name. readAllGML3 is the entry point: it
 * decodes and parses the bytes, then hands each feature element to parseFeature together with a
 * shared table of class definitions. parseFeature derives the class name and id, records the field
 * values in the column order of the class, and sends each property's first child to parseGeometry.
 * parseGeometry turns that child into a geometry through parseCoordinates. Only after every member
 * has been read are the collected definitions and rows converted into feature classes.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GMLReader {
	/**
	 * Together with offset and length, marks the window of bytes that readAllGML3 decodes as
	 * UTF-8.
	 */
	private byte[] data;
	private int offset;
	private int length;
	/**
	 * Maps class name to DynamicFeatureClass; readAllGML3 puts into it without clearing, so a
	 * later call replaces classes of the same name and keeps the others.
	 */
	public Hashtable fClasses = new Hashtable();
	/**
	 * Static, so one value serves every reader; it must be set before reading features that carry
	 * no attributes, and it is matched case-insensitively against a child's local name; when it is
	 * null no child matches and the id stays -1.
	 */
	public static String idField;

	public GMLReader(byte[] gmlData, int pos, int dataLen) {
		data = gmlData;
		offset = pos;
		length = dataLen;
	}

	public GMLReader(byte[] gmlData, int dataLen) {
		data = gmlData;
		length = dataLen;
		offset = 0;
	}

	/**
	 * Dispatches on the node name, case-insensitively and with or without the gml: prefix, and
	 * returns null for any other name; a text node therefore yields null, which parseFeature takes
	 * to mean a plain value. At every level it follows the first child, so the coordinates element
	 * must be the first child and its text the first child of that.
	 */
	private IGeometry parseGeometry(Node gml) {
		String geomName = gml.getNodeName();
		if ((geomName.equalsIgnoreCase("gml:Point"))
				|| (geomName.equalsIgnoreCase("Point"))) {
			Node coordinatesNode = gml.getFirstChild();
			Node coordinateNode = coordinatesNode.getFirstChild();
			if (coordinateNode == null) {
				return null;
			}
			String coordinates = coordinateNode.getNodeValue();
			IPoint[] points = parseCoordinates(coordinates);
			// Only the first parsed pair is used; any further pairs are ignored.
			return (Point) points[0];
		}
		if ((geomName.equalsIgnoreCase("gml:LineString"))
				|| (geomName.equalsIgnoreCase("LineString"))
				|| (geomName.equalsIgnoreCase("gml:Curve"))
				|| (geomName.equalsIgnoreCase("Curve"))) {
			Node coordinatesNode = gml.getFirstChild();
			Node coordinateNode = coordinatesNode.getFirstChild();
			if (coordinateNode == null) {
				return null;
			}
			String coordinates = coordinateNode.getNodeValue();
			IPoint[] points = parseCoordinates(coordinates);
			LineString line = new LineString(points, points.length, null);
			line.recalcEnvelope();
			return line;
		}
		if ((geomName.equalsIgnoreCase("gml:MultiLineString"))
				|| (geomName.equalsIgnoreCase("MultiLineString"))
				|| (geomName.equalsIgnoreCase("gml:MultiCurve"))
				|| (geomName.equalsIgnoreCase("MultiCurve"))) {
			Vector lines = new Vector();
			int i = 0;
			// The member count bounds the walk, so it stops after that many siblings even if more
			// follow.
			int mLen = gml.getChildNodes().getLength();
			Node lineNode = gml.getFirstChild();

			while (lineNode != null) {
				Node curveNode = lineNode.getFirstChild();
				// Each member's first child is the curve, whose first child holds the coordinates
				// element.
				Node coordinatesNode = curveNode.getFirstChild();
				Node coordinateNode = coordinatesNode.getFirstChild();
				if (coordinateNode == null) {
					return null;
				}
				String coordinates = coordinateNode.getNodeValue();
				IPoint[] points = parseCoordinates(coordinates);

				LineString line = new LineString(points, points.length, null);
				line.recalcEnvelope();
				lines.addElement(line);
				i++;
				if (i < mLen)
					lineNode = lineNode.getNextSibling();
				else {
					lineNode = null;
				}
			}
			int mLineCount = lines.size();
			MultiLineString mline = new MultiLineString(mLineCount, null);
			for (int k = 0; k < mLineCount; k++) {
				mline.setGeometry(k, (LineString) lines.get(k));
			}
			mline.recalcEnvelope();
			return mline;
		}
		// A child named exterior sets the outer ring, with a later exterior replacing an earlier
		// one; every other child is read as an interior ring; if no exterior appears, outRing
		// stays null when the Polygon is built.
		if ((geomName.equalsIgnoreCase("gml:Surface"))
				|| (geomName.equalsIgnoreCase("Surface"))
				|| (geomName.equalsIgnoreCase("gml:Polygon"))
				|| (geomName.equalsIgnoreCase("Polygon"))) {
			int i = 0;
			LinearRing outRing = null;
			Vector innerRings = new Vector();
			int gLen = gml.getChildNodes().getLength();
			Node ringNode = gml.getFirstChild();
			while (ringNode != null) {
				if (ringNode.getNodeName().equalsIgnoreCase("gml:exterior")
						|| ringNode.getNodeName().equalsIgnoreCase(
								"exterior")) {
					Node linearRingNode = ringNode.getFirstChild();
					Node coordinatesNode = linearRingNode.getFirstChild();
					Node coordinateNode = coordinatesNode.getFirstChild();
					if (coordinateNode == null) {
						return null;
					}
					String coordinates = coordinateNode.getNodeValue();
					IPoint[] points = parseCoordinates(coordinates);
					outRing = new LinearRing(points, points.length);
					i++;
					// An exterior that is the last child ends the walk at once.
					if (i >= gLen)
						break;
					ringNode = ringNode.getNextSibling();
				} else {
					Node linearRingNode = ringNode.getFirstChild();
					Node coordinatesNode = linearRingNode.getFirstChild();
					Node coordinateNode = coordinatesNode.getFirstChild();
					if (coordinateNode == null) {
						return null;
					}
					String coordinates = coordinateNode.getNodeValue();
					IPoint[] points = parseCoordinates(coordinates);
					innerRings.addElement(new LinearRing(points, points.length));
					i++;
					if (i < gLen)
						ringNode = ringNode.getNextSibling();
					else {
						ringNode = null;
					}
				}

			}

			int innerRingCount = innerRings.size();
			Polygon p;
			if (innerRingCount == 0) {
				p = new Polygon(outRing);
			} else {
				ILinearRing[] inR = new ILinearRing[innerRingCount];
				innerRings.copyInto(inR);
				p = new Polygon(outRing, inR);
			}
			p.recalcEnvelope();
			return p;
		}
		if ((geomName.equalsIgnoreCase("gml:MultiSurface"))
				|| (geomName.equalsIgnoreCase("MultiSurface"))
				|| (geomName.equalsIgnoreCase("gml:MultiPolygon"))
				|| (geomName.equalsIgnoreCase("MultiPolygon"))) {
			int i = 0;
			Vector ps = new Vector();
			int gLen = gml.getChildNodes().getLength();
			Node surfacesNode = gml.getFirstChild();
			// Each child of the multi-geometry wraps a polygon as its first child, and the rings
			// are read from that polygon exactly as in the single-polygon case.
			Node surfaceNode = surfacesNode;
			while (surfaceNode != null) {
				Node polygon = surfaceNode.getFirstChild();
				Node ringNode = polygon.getFirstChild();

				int rLen = polygon.getChildNodes().getLength();
				int j = 0;

				LinearRing outRing = null;
				Vector innerRings = new Vector();
				while (ringNode != null) {
					if (ringNode.getNodeName().equalsIgnoreCase("gml:exterior")
							|| ringNode.getNodeName().equalsIgnoreCase(
									"exterior")) {
						Node linearRingNode = ringNode.getFirstChild();
						Node coordinatesNode = linearRingNode.getFirstChild();
						Node coordinateNode = coordinatesNode.getFirstChild();
						if (coordinateNode == null) {
							return null;
						}
						String coordinates = coordinateNode.getNodeValue();
						IPoint[] points = parseCoordinates(coordinates);
						outRing = new LinearRing(points, points.length);
						j++;
						if (j < rLen)
							ringNode = ringNode.getNextSibling();
						else {
							ringNode = null;
						}
					} else {
						Node linearRingNode = ringNode.getFirstChild();
						Node coordinatesNode = linearRingNode.getFirstChild();
						Node coordinateNode = coordinatesNode.getFirstChild();
						if (coordinateNode == null) {
							return null;
						}
						String coordinates = coordinateNode.getNodeValue();
						IPoint[] points = parseCoordinates(coordinates);
						innerRings.addElement(new LinearRing(points, points.length));
						j++;
						if (j < rLen)
							ringNode = ringNode.getNextSibling();
						else {
							ringNode = null;
						}
					}

				}

				int innerRingCount = innerRings.size();
				Polygon p;
				if (innerRingCount == 0) {
					p = new Polygon(outRing);
				} else {
					ILinearRing[] inR = new ILinearRing[innerRingCount];
					innerRings.copyInto(inR);
					p = new Polygon(outRing, inR);
				}
				p.recalcEnvelope();
				ps.addElement(p);

				i++;
				// surfacesNode is set to the current node at the end of each pass, so this
				// advances one sibling at a time.
				if (i < gLen)
					surfaceNode = surfacesNode.getNextSibling();
				else {
					surfaceNode = null;
				}
				surfacesNode = surfaceNode;
			}

			int pslen = ps.size();
			MultiPolygon mp = new MultiPolygon(pslen, null);
			for (int k = 0; k < pslen; k++) {
				mp.setGeometry(k, (Polygon) ps.get(k));
			}
			mp.recalcEnvelope();
			return mp;
		}
		return null;
	}

	/**
	 * Splits on single spaces and pairs up the tokens; an odd trailing token is dropped. For
	 * example, "39.9 116.4 40.1 117.0" gives Point(116.4, 39.9) and Point(117.0, 40.1), because
	 * the larger value becomes x. Repeated spaces yield empty tokens, on which Float.parseFloat
	 * throws NumberFormatException, and nothing between here and readAllGML3 catches it.
	 */
	private static IPoint[] parseCoordinates(String coord) {
		String[] xy = coord.split(" ");
		int length = xy.length;
		IPoint[] points = new IPoint[length / 2];
		for (int i = 0; i < length / 2; i++) {
			int j = 2 * i;
			float x = Float.parseFloat(xy[j]);
			float y = Float.parseFloat(xy[(j + 1)]);
			// the larger of the two values is used as x
			if (x > y)
				points[i] = new Point(x, y);
			else {
				points[i] = new Point(y, x);
			}
			// The tokens are not read again, so clearing them leaves the result unchanged.
			xy[j] = null;
			xy[(j + 1)] = null;
		}

		return points;
	}

	/**
	 * Takes the class name and id from the first attribute, where "roads.17" gives class "roads"
	 * and id 17; with no attributes it uses the element's local name and the value of the child
	 * named by idField. Returns false only when that attribute has no dot. A non-numeric id makes
	 * Integer.parseInt throw.
	 */
	private boolean parseFeature(Node featureNode, Hashtable classDefs) {
		Node idNode = null;
		if (featureNode.getAttributes().getLength() > 0) {
			idNode = featureNode.getAttributes().item(0);
		}
		int featureId = -1;
		int separatorPos;
		String className;
		if (idNode == null) {
			String fName = featureNode.getNodeName();
			if ((separatorPos = fName.indexOf(':')) != -1) {
				className = fName.substring(separatorPos + 1, fName.length());
			} else {
				className = fName;
			}

			Node child = featureNode.getFirstChild();
			while (child != null) {
				String childName = child.getNodeName();
				if ((separatorPos = childName.indexOf(':')) != -1) {
					childName = childName.substring(separatorPos + 1,
							childName.length());
				}
				if (childName.equalsIgnoreCase(idField)) {
					idNode = child.getFirstChild();
					featureId = Integer.parseInt(idNode.getNodeValue());
					break;
				}
				child = child.getNextSibling();
			}

		} else {
			String idStr = idNode.getNodeValue();
			if ((separatorPos = idStr.indexOf('.')) == -1) {
				return false;
			}
			String id = idStr.substring(separatorPos + 1, idStr.length());
			className = idStr.substring(0, separatorPos);
			featureId = Integer.parseInt(id);
		}

		// The first feature of a class fixes its field list, and later features are fitted to that
		// list.
		FeatureClassDef classDef = (FeatureClassDef) classDefs.get(className);

		boolean isExisting = false;
		Vector fieldNames = null;
		Vector values = null;
		Vector fieldKeys = null;
		// For a known class the field vectors are the ones held by the definition, so insertions
		// below change the definition in place.
		if (classDef == null) {
			isExisting = false;
			fieldNames = new Vector();
			values = new Vector();
			fieldKeys = new Vector();
		} else {
			isExisting = true;
			fieldNames = classDef.fieldNames;
			values = new Vector();
			fieldKeys = classDef.fieldKeys;
		}

		// This walks the feature's properties, keeping one value per field: a text child gives its
		// value, a geometry gives "" and is remembered, and a property with no child gives "".
		Node fNode = featureNode.getFirstChild();
		int fieldIndex = 0;
		IGeometry geometry = null;
		String shapeFieldName = null;
		int childIndex = 0;
		int fLen = featureNode.getChildNodes().getLength();
		while (fNode != null) {
			if (!isExisting) {
				String fName = fNode.getNodeName();
				// skip properties in the gml namespace
				if ((fName.length() > 3)
						&& ((fName.charAt(0) == 'g') || (fName.charAt(0) == 'G'))
						&& ((fName.charAt(1) == 'm') || (fName.charAt(1) == 'M'))
						&& ((fName.charAt(2) == 'l') || (fName.charAt(2) == 'L'))
						&& (fName.charAt(3) == ':')) {
					fNode = fNode.getNextSibling();
					continue;
				} else {
					if ((separatorPos = fName.indexOf(':')) != -1) {
						String fieldName = fName.substring(separatorPos + 1,
								fName.length());
						fieldNames.addElement(fieldName);
						fieldKeys.addElement(fieldName);
					} else {
						fieldNames.addElement(fName);
						fieldKeys.addElement(fName);
					}

					// When several properties hold geometries, the last one wins both the shape
					// field name and the geometry.
					if ((idNode = fNode.getFirstChild()) != null) {
						IGeometry geom = parseGeometry(idNode);
						if (geom == null) {
							values.addElement(idNode.getNodeValue());
						} else {
							shapeFieldName = (String) fieldNames.get(fieldNames
									.size() - 1);
							values.addElement("");
							geometry = geom;
						}
					} else {
						values.addElement("");
					}
				}

			} else {
				String fName = fNode.getNodeName();
				// skip properties in the gml namespace
				if ((fName.length() > 3)
						&& ((fName.charAt(0) == 'g') || (fName.charAt(0) == 'G'))
						&& ((fName.charAt(1) == 'm') || (fName.charAt(1) == 'M'))
						&& ((fName.charAt(2) == 'l') || (fName.charAt(2) == 'L'))
						&& (fName.charAt(3) == ':')) {
					fNode = fNode.getNextSibling();
					continue;
				} else {
					if ((separatorPos = fName.indexOf(':')) != -1) {
						fName = fName.substring(separatorPos + 1,
								fName.length());
					}

					// Aligns this feature's values with the field order set by earlier features of
					// the class. fieldIndex is the next field expected; past the last one, any
					// property is a new field.
					if (fieldIndex >= fieldNames.size() || !(((String) fieldNames.get(fieldIndex))
							.equalsIgnoreCase(fName))) {
						// Example: fields are [name, type, shape] and this feature starts with
						// type; at fieldIndex 0 "type" does not match "name", its index is 1, so
						// one "" is padded and fieldIndex then moves past type. An unknown field
						// is inserted at fieldIndex, and every earlier row gets "" at that
						// position so its columns stay aligned.
						int i = fieldKeys.indexOf(fName);
						if (i != -1) {
							for (; fieldIndex < i; fieldIndex++) {
								values.addElement("");
							}
						} else {
							fieldNames.insertElementAt(fName, fieldIndex);
							fieldKeys.insertElementAt(fName, fieldIndex);
							Enumeration rows = classDef.rows.elements();
							while (rows.hasMoreElements()) {
								FeatureRow fr = (FeatureRow) rows.nextElement();
								fr.values.insertElementAt("", fieldIndex);
							}
						}
					}

					fieldIndex++;

					if ((idNode = fNode.getFirstChild()) != null) {
						IGeometry geom = parseGeometry(idNode);
						if (geom == null) {
							values.addElement(idNode.getNodeValue());
						} else {
							shapeFieldName = (String) fieldNames.get(fieldNames
									.size() - 1);
							values.addElement("");
							geometry = geom;
						}
					} else {
						values.addElement("");
					}
				}
			}

			childIndex++;
			if (childIndex < fLen)
				fNode = fNode.getNextSibling();
			else {
				fNode = null;
			}
		}

		if (!isExisting) {
			// A class whose first feature has no geometry gets geometry type 0.
			FeatureClassDef fc = new FeatureClassDef(this, fieldNames,
					geometry != null ? geometry.getGeometryType() : 0,
					shapeFieldName, fieldKeys);
			classDefs.put(className, fc);
			fc.rows.addElement(new FeatureRow(this, featureId, values, geometry));
		} else {
			// properties left out at the end are empty values, so every row has all the fields
			while (values.size() < fieldNames.size())
				values.addElement("");
			classDef.rows.addElement(new FeatureRow(this, featureId, values, geometry));
		}

		return true;
	}

	/**
	 * Returns the number of features parsed, or 0 when decoding or parsing fails, when there is no
	 * root, or when the root has no featureMember or featureMembers child. When a feature fails to
	 * parse, the count so far is returned before any class is built, so fClasses stays unchanged.
	 */
	public int readAllGML3() {
		Node rootNode = null;
		try {
			javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();
			// keep external entities and DTDs from being loaded, where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ignored) {
			}

			DocumentBuilder db = dbf.newDocumentBuilder();

			// An offset or length outside the array makes this throw, which the catch below turns
			// into 0.
			String dataString = new String(data, offset, length, "utf-8");

			java.io.StringReader sr = new java.io.StringReader(dataString);
			Document doc = db.parse(new org.xml.sax.InputSource(sr));
			rootNode = doc.getDocumentElement();
		} catch (Exception ex) {
			return 0;
		}
		if (rootNode == null) {
			return 0;
		}

		Hashtable classDefs = new Hashtable();
		int featureCount = 0;

		Node child = rootNode.getFirstChild();
		boolean ok = false;
		int childIndex = 0;
		int fLen = rootNode.getChildNodes().getLength();

		while (child != null) {
			// featureMembers is tested first because featureMember is a substring of it and would
			// match too.
			if (child.getNodeName().indexOf("featureMembers") != -1) {
				ok = true;
				Node featureNode = child.getFirstChild();

				int memberIndex = 0;
				int memberLen = child.getChildNodes().getLength();
				while (featureNode != null) {
					if (!parseFeature(featureNode, classDefs)) {
						return featureCount;
					}
					featureCount++;

					memberIndex++;
					if (memberIndex < memberLen)
						featureNode = featureNode.getNextSibling();
					else
						featureNode = null;
				}
			} else if (child.getNodeName().indexOf("featureMember") != -1) {
				ok = true;

				// A featureMember element holds a single feature as its first child.
				if (!parseFeature(child.getFirstChild(), classDefs)) {
					return featureCount;
				}
				featureCount++;
			}

			childIndex++;
			if (childIndex < fLen)
				child = child.getNextSibling();
			else {
				child = null;
			}
		}

		if (!ok)
			return 0;
		DynamicFeatureClass dfc;
		String[] fieldNameArray;
		// Each class definition becomes one feature class, with its columns taken from the final
		// field list, so fields added by later features are included.
		Enumeration en = classDefs.keys();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			FeatureClassDef fcd = (FeatureClassDef) classDefs.get(name);
			fieldNameArray = new String[fcd.fieldNames.size()];
			fcd.fieldNames.copyInto(fieldNameArray);
			dfc = new DynamicFeatureClass(fieldNameArray, fcd.geometryType);
			dfc.setShapeFieldName(fcd.shapeFieldName);

			Enumeration rows = fcd.rows.elements();
			while (rows.hasMoreElements()) {
				FeatureRow fRow = (FeatureRow) rows.nextElement();
				Vector values = fRow.values;
				// Each row becomes a Feature built from its id and geometry, with its values
				// copied out into an array.
				Feature f = new Feature(fRow.geometry, null, fRow.id, 0, 0);
				String[] valueArray = new String[values.size()];
				values.copyInto(valueArray);
				f.setValues(valueArray);
				dfc.addFeature(f);
			}
			// Replaces any class of the same name left by an earlier call.
			this.fClasses.put(name, dfc);
		}

		return featureCount;
	}
}
