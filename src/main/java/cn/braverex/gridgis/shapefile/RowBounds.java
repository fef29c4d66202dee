/*
 * One record's rowid together with its bounds in xmin, ymin, xmax, ymax order.
 */
package cn.braverex.gridgis.shapefile;

/** 一条记录的rowid和外包矩形(xmin, ymin, xmax, ymax) */
final class RowBounds {
	ShapeFileStore store;
	int oid;
	double[] bounds = new double[4];

	RowBounds(ShapeFileStore store) {
		this.store = store;
	}
}
