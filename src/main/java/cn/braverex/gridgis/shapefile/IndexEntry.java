package cn.braverex.gridgis.shapefile;

import java.util.Vector;

/**
 * Node of a fixed layer's quadtree. Node numbers run breadth-first through a full quadtree: the
 * children of node n are 4n+1..4n+4 (lower-left, upper-left, upper-right, lower-right). The
 * node's features sit in one block of map<N>.bin, at offset with length bytes; length 0 means
 * the node holds no features.
 */
class IndexEntry {
	int id;
	byte level;
	/** xmin, ymin, xmax, ymax */
	float[] bounds;
	int offset;
	int length;
	IndexEntry lowerLeft;
	IndexEntry upperLeft;
	IndexEntry upperRight;
	IndexEntry lowerRight;
	/** The loaded features; empty while the block is not loaded. */
	Vector features = new Vector();

	IndexEntry(int id, float[] bounds, byte level) {
		this.id = id;
		this.bounds = bounds;
		this.level = level;
	}

	/** Number of the node whose quarter this node is: (n - 1) / 4. */
	int childIndex() {
		return (id - 1) >> 2;
	}
}
