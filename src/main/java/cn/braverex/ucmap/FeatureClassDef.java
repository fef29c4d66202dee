package cn.braverex.ucmap;

import java.util.Vector;

/**
 * A feature class as GMLReader collects it: field names, geometry type and rows.
 */
class FeatureClassDef {
	Vector fieldNames;
	Vector fieldKeys;
	int geometryType;
	String shapeFieldName;
	/** FeatureRow objects */
	Vector rows = new Vector();

	FeatureClassDef(GMLReader owner, Vector fieldNames, int geometryType, String shapeFieldName,
			Vector fieldKeys) {
		this.fieldNames = fieldNames;
		this.geometryType = geometryType;
		this.shapeFieldName = shapeFieldName;
		this.fieldKeys = fieldKeys;
	}
}
