package cn.braverex.gridgis.shapefile;

import java.util.Comparator;

/** Orders quadtree nodes by block offset, so a data file is read front to back. */
class EntryComparator implements Comparator {

	EntryComparator(ShapeFileStore store) {
	}

	public int compare(Object a, Object b) {
		return ((IndexEntry) a).offset - ((IndexEntry) b).offset;
	}
}
