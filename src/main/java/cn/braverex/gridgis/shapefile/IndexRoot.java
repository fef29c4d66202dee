package cn.braverex.gridgis.shapefile;

/** Node 0 of a fixed layer's quadtree, covering the layer extent. */
class IndexRoot extends RootEntry {

	IndexRoot(float[] bounds) {
		super(bounds);
	}
}
