package cn.braverex.gridgis.shapefile;

import java.util.Hashtable;
import java.util.Vector;

/** A fixed (read-only) layer: its quad index in map.idx and its blocks in map<N>.bin. */
class QuadLayerIndex extends LayerIndex {
	/** Where the layer's section of map.idx starts and ends (bytes, end excluded). */
	int nodeStart;
	int nodeEnd;
	/** Offset of the layer's table in shp.idx, 0 while not yet looked up in shp.ix2. */
	int indexFileOffset;
	/** The layer's block file map<N>.bin. */
	String dataPath;
	/** Handle of the quad index that ShapeDatabase keeps for the layer. */
	long quadIndex;
	/** Node number (Integer) to the Vector of its loaded features; empty while not loaded. */
	Hashtable leafByRowid = new Hashtable();
	/** Nodes met by the last tree query. */
	Vector nodeList = new Vector();
	/** The quadtree read from map.idx. */
	RootEntry treeRoot;

	QuadLayerIndex(ShapeFileStore store) {
		super(store);
	}
}
