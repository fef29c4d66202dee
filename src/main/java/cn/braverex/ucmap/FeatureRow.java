package cn.braverex.ucmap;

import java.util.Vector;

import cn.braverex.gridgis.geometry.IGeometry;

/**
 * One feature read by GMLReader: its id, its values (Strings) and its geometry.
 */
class FeatureRow {
	int id;
	Vector values;
	IGeometry geometry;

	FeatureRow(GMLReader owner, int id, Vector values, IGeometry geometry) {
		this.id = id;
		this.values = values;
		this.geometry = geometry;
	}
}
