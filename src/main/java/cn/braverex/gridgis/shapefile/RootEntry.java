package cn.braverex.gridgis.shapefile;

import java.util.Vector;

/** Root of a fixed layer's quadtree; answers the window queries. */
class RootEntry extends IndexEntry {

	RootEntry(float[] bounds) {
		super(0, bounds, (byte) 0);
	}

	/**
	 * Adds node and every node below it whose bounds meet bounds (xmin, ymin, xmax, ymax) to out,
	 * parents before children.
	 */
	void collectEntries(IndexEntry node, double[] bounds, Vector out) {
		if (node == null || node.bounds[0] > bounds[2] || node.bounds[2] < bounds[0]
				|| node.bounds[1] > bounds[3] || node.bounds[3] < bounds[1]) {
			return;
		}
		out.addElement(node);
		collectEntries(node.lowerLeft, bounds, out);
		collectEntries(node.upperLeft, bounds, out);
		collectEntries(node.upperRight, bounds, out);
		collectEntries(node.lowerRight, bounds, out);
	}
}
