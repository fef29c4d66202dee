/*
 * Keeps an in-memory list of features together with field names and a shape type, plus an optional
 * filtered subset. Once filterFeature builds that subset, getFeature, getFeatureCount and
 * getFeatures read from it instead of the full list, until clearFilter or clearFeatures drops it.
 * Adding, removing or replacing features changes only the full list, so an existing filter goes
 * stale until filterFeature runs again. The three constructors differ in whether a name and a
 * name-field index are set, and in whether the class is marked as text.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.io.Serializable;
import java.util.Vector;

public class DynamicFeatureClass implements IDynamicFeatureClass,
		IFeatureClass, Serializable {
	private Vector features;
	private Vector filteredFeatures;
	private String fieldNames[];
	private int shapeType;
	private boolean text;
	private String name;
	private byte nameIndex;

	public DynamicFeatureClass(String name, String fields[], int shapeType) {
		this.name = name;
		fieldNames = fields;
		this.shapeType = shapeType;
		features = new Vector();
		text = false;
		nameIndex = -1;
		// Only the first field equal to "name", ignoring case, is recorded. With fields
		// {"ID","Name"}, nameIndex becomes 1; it stays -1 when no field matches.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase("name")) {
				nameIndex = (byte) i;
				return;
			}
		}
	}

	public DynamicFeatureClass(String fields[], int shapeType) {
		fieldNames = fields;
		this.shapeType = shapeType;
		features = new Vector();
		text = false;
		nameIndex = -1;
	}

	public DynamicFeatureClass(String fields[]) {
		fieldNames = fields;
		// Text classes always use shape type 1, and their name stays null.
		shapeType = 1;
		features = new Vector();
		text = true;
		nameIndex = -1;
	}

	public byte getNameIndex() {
		return nameIndex;
	}

	public String getName() {
		return name;
	}

	public void setShapeFieldName(String shapeFieldName) {
	}

	public boolean isText() {
		return text;
	}

	public void addFeatures(Vector vector) {
	}

	/**
	 * Rebuilds the filtered list from the current features. An envelope must strictly overlap extent,
	 * so a feature that only touches an edge is left out. Null entries are skipped.
	 */
	public void filterFeature(IEnvelope extent) {
		if (filteredFeatures != null) {
			filteredFeatures = null;
		}
		filteredFeatures = new Vector();
		int size = features.size();
		for (int i = 0; i < size; i++) {
			IFeature feature = (IFeature) features.elementAt(i);
			if (feature == null) {
				continue;
			}
			IEnvelope env;
			if ((env = feature.getShape().getEnvelope()) != null) {
				// The overlap test is strict. An envelope with x from 0 to 5 against an extent
				// with x from 5 to 10 fails, because 5 > 5 is false.
				if (env.getXMax() > extent.getXMin()
						&& env.getXMin() < extent.getXMax()
						&& env.getYMax() > extent.getYMin()
						&& env.getYMin() < extent.getYMax()) {
					filteredFeatures.addElement(feature);
				}
			} else {
				// Shapes with no envelope are treated as points and must lie strictly inside extent.
				IPoint point = (IPoint) feature.getShape();
				if (point.getX() > extent.getXMin()
						&& point.getX() < extent.getXMax()
						&& point.getY() > extent.getYMin()
						&& point.getY() < extent.getYMax()) {
					filteredFeatures.addElement(feature);
				}
			}
		}
	}

	public void clearFilter() {
		filteredFeatures = null;
	}

	public void clearFeatures() {
		features.removeAllElements();
		filteredFeatures = null;
	}

	/**
	 * Unsupported for DynamicFeatureClass
	 */
	public IFeature createFeature() {
		return null;
	}

	/**
	 * Unsupported for DynamicFeatureClass
	 */
	public IFeature createFeature(int p_objectID) {
		return null;
	}

	public byte findField(String p_fieldName) {
		// Unlike the constructor's name lookup, this match is case-sensitive; -1 means no field
		// equals p_fieldName exactly.
		for (byte i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(p_fieldName)) {
				return i;
			}
		}
		return -1;
	}

	// 得到指定序号的要素。
	public IFeature getFeature(int p_index) {
		// Any filter, even an empty one, takes precedence, so p_index then counts within the
		// filtered list.
		if (filteredFeatures != null) {
			return (IFeature) filteredFeatures.elementAt(p_index);
		}
		return (IFeature) features.elementAt(p_index);
	}

	// 得到要素的总数目。
	public int getFeatureCount() {
		if (filteredFeatures != null) {
			return filteredFeatures.size();
		}
		return features.size();
	}

	public IFeature[] getFeatures() {
		IFeature[] ft;
		if (filteredFeatures == null) {
			// The elements are copied into a new array, so later changes to either list do not
			// alter the returned array.
			ft = new IFeature[features.size()];
			features.copyInto(ft);
		} else {
			ft = new IFeature[filteredFeatures.size()];
			filteredFeatures.copyInto(ft);
		}
		return ft;
	}

	public String[] getFields() {
		return (fieldNames);
	}

	public String getShapeFieldName() {
		return "shape";
	}

	public int getShapeType() {
		return shapeType;
	}

	public void setFeatures(Vector p_features) {
		// Only the reference is replaced; the vector is shared with the caller, and any filter is
		// left as it was.
		features = p_features;
	}

	public void addFeature(IFeature p_ft) {
		// The filtered view is not updated; the new feature appears there only after the next
		// filterFeature call.
		features.addElement(p_ft);
	}

	public void removeFeature(IFeature p_ft) {
		features.removeElement(p_ft);
	}

}
