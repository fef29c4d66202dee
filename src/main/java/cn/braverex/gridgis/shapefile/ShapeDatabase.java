package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.NewDisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Geometry;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

class ShapeDatabase {
	private static native void restoreFixedIndexs(String paramString,
			int[] paramArrayOfInt);

	private static native void restoreFixedIndexsUseWrap(String paramString,
			int[] paramArrayOfInt, float[] paramArrayOfFloat);

	private static IndexEntry[] quadNodes;
	private static Vector indexes;
	private static String basePath;

	static void restoreIndexesWithBounds(String path, Vector ql) {
		indexes = ql;
		basePath = path;
		// The native call below reads these three fields through the callbacks createFixedIndex
		// and createFixedIndexUseWrap, so they must be set before it runs and are valid only for
		// its duration.
		quadNodes = new IndexEntry[87380];

		int length = ql.size();
		// Two ints per layer, nodeStart then nodeEnd; two layers give four entries.
		int[] inFiles = new int[length << 1];
		int k = 0;
		for (int i = 0; i < length; i++) {
			inFiles[(i << 1)] = ((QuadLayerIndex) ql.get(i)).nodeStart;
			inFiles[((i << 1) + 1)] = ((QuadLayerIndex) ql.get(i)).nodeEnd;

			// The shared screen buffer carries each layer's extent into native code as four floats
			// (xmin, ymin, xmax, ymax), so it must hold at least four floats per layer.
			NewDisplayTransformation.screen[(k++)] = ((float) ((QuadLayerIndex) ql
					.get(i)).extent.getXMin());
			NewDisplayTransformation.screen[(k++)] = ((float) ((QuadLayerIndex) ql
					.get(i)).extent.getYMin());
			NewDisplayTransformation.screen[(k++)] = ((float) ((QuadLayerIndex) ql
					.get(i)).extent.getXMax());
			NewDisplayTransformation.screen[(k++)] = ((float) ((QuadLayerIndex) ql
					.get(i)).extent.getYMax());
		}

		restoreFixedIndexsUseWrap(path + "map.idx", inFiles, NewDisplayTransformation.screen);

		indexes = null;
		basePath = null;
		quadNodes = null;
	}

	static void restoreIndexes(String path, Vector ql) {
		indexes = ql;
		basePath = path;
		quadNodes = new IndexEntry[87380];

		int length = ql.size();
		int[] inFiles = new int[length << 1];
		for (int i = 0; i < length; i++) {
			inFiles[(i << 1)] = ((QuadLayerIndex) ql.get(i)).nodeStart;
			inFiles[((i << 1) + 1)] = ((QuadLayerIndex) ql.get(i)).nodeEnd;
		}

		restoreFixedIndexs(path + "map.idx", inFiles);

		indexes = null;
		basePath = null;
		quadNodes = null;
	}

	public static IGeometry createFixedIndexUseWrap(int layerNo, int mapNo, long handle, int offset) {
		QuadLayerIndex ni = (QuadLayerIndex) indexes.get(layerNo);
		// Only the data file path and the native handle are kept; mapNo 3 gives basePath +
		// "map3.bin".
		ni.filePath = String.format("%smap%s.bin", basePath, Integer.valueOf(mapNo));
		ni.handle = handle;
		return null;
	}

	public static IGeometry createFixedIndex(int layerNo, int mapNo, int[] indexs) {
		QuadLayerIndex ni = (QuadLayerIndex) indexes.get(layerNo);
		ni.filePath = String.format("%smap%s.bin", basePath, Integer.valueOf(mapNo));
		// indexs is a run of (node number, offset, size) triples, and length counts the triples;
		// the first triple is the root.
		int length = indexs.length / 3;
		int p = 0;
		int n = indexs[(p++)];
		int mapIndexOffset = indexs[(p++)];
		int mapIndexSize = indexs[(p++)];

		quadNodes[0] = (ni.root = new IndexRoot(
				new float[] { (float) ni.extent.getXMin(),
						(float) ni.extent.getYMin(), (float) ni.extent.getXMax(),
						(float) ni.extent.getYMax() }));
		quadNodes[0].offset = mapIndexOffset;
		quadNodes[0].length = mapIndexSize;
		// Each pass uses four triples, the four children of one parent. A parent must be stored in
		// quadNodes before its children arrive.
		for (int i = 1; i < length; i += 4) {
			n = indexs[(p++)];
			// Node numbers run breadth-first through a full quadtree, so the level is
			// floor(log4(3n + 1)): n = 0 gives 0, n = 1..4 give 1, and n = 5 gives 2.
			byte level = (byte) (int) Math
					.floor(Math.log(n * 3 + 1) / Math.log(4.0D));
			int offset = indexs[(p++)];
			int size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry ie0 = quadNodes[n];
			ie0.offset = offset;
			ie0.length = size;
			// The entry found through childIndex() acts as the parent whose bounds are split into
			// quarters; all four children of this pass attach to it.
			IndexEntry p0 = quadNodes[ie0.childIndex()];
			float xSpan = (p0.bounds[2] - p0.bounds[0]) / 2.0F;
			float ySpan = (p0.bounds[3] - p0.bounds[1]) / 2.0F;
			// Children are filled in a fixed order: lower-left, upper-left, upper-right,
			// lower-right. Each covers half the parent's width and half its height.
			ie0.bounds = new float[] { p0.bounds[0], p0.bounds[1],
					p0.bounds[0] + xSpan, p0.bounds[1] + ySpan };
			p0.lowerLeft = ie0;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry ie1 = quadNodes[n];
			ie1.offset = offset;
			ie1.length = size;
			ie1.bounds = new float[] { p0.bounds[0],
					p0.bounds[1] + ySpan, p0.bounds[0] + xSpan,
					p0.bounds[3] };
			p0.upperLeft = ie1;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry ie2 = quadNodes[n];
			ie2.offset = offset;
			ie2.length = size;
			ie2.bounds = new float[] { p0.bounds[0] + xSpan,
					p0.bounds[1] + ySpan, p0.bounds[2],
					p0.bounds[3] };
			p0.upperRight = ie2;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry ie3 = quadNodes[n];
			ie3.offset = offset;
			ie3.length = size;
			ie3.bounds = new float[] { p0.bounds[0] + xSpan,
					p0.bounds[1], p0.bounds[2],
					p0.bounds[1] + ySpan };
			p0.lowerRight = ie3;
		}
		return null;
	}

	static native Object getLayerParams(SQLiteDatabase paramSQLiteDatabase);

	static native Object getLayerFields(SQLiteDatabase paramSQLiteDatabase);

	static native IGeometry bytesToGeometry0(byte[] paramArrayOfByte);

	static native void init(String paramString);

	static native float[] getLineStringScreenPoints(long handle, int type, float[] s);

	static native double[] getLineStringEndPoint(long handle, int type);

	static native double[] getLineStringStartPoint(long handle, int type);

	static native double[] getLineStringEnvelope(long handle, int type);

	static native int getLineStringNumPoints(long handle, int type);

	static native double[] getLineStringPoint(long handle, int type, int point);

	static native double[] getLineStringPoints(long handle, int type);

	static final float[] getLineStringScreen(long handle, int type) {
		// The shared screen buffer from NewDisplayTransformation is passed to the native call.
		return getLineStringScreenPoints(handle, type, NewDisplayTransformation.screen);
	}

	static native float[] getLineStringScreenPointsWithRotate(long handle, int type, float[] s);

	static final float[] getLineStringScreenRotated(long handle, int type) {
		return getLineStringScreenPointsWithRotate(handle, type, NewDisplayTransformation.screen);
	}

	static native void releaseLinearRing(long handle);

	static native long getPolygonExtRing(long handle, int type);

	static native int getPolygonNumIntRing(long handle, int type);

	static native long getPolygonIntRing(long handle, int j, int type);

	static native void releasePolygon(long handle);

	static native void releaseLineString(long handle);

	static native void releaseIndex(long handle);

	static native int[] quadIndexQueryUseWrap(long handle, double xmin, double ymin,
			double xmax, double ymax, boolean isPoint, boolean isLine,
			boolean isPolygon);

	static native int[] quadIndexQueryUseWrap2(long handle, double xmin, double ymin,
			double xmax, double ymax, boolean isPoint, boolean isLine,
			boolean isPolygon, double centorX, double centorY, double scale,
			double scaleSq);

	private static native void loadFixedNodes(String inFile, int[] indices);

	static native void loadFixedNodesUseWrap(String inFile, int[] indices);

	private static Vector nodes;

	static void loadNodes(String inFile, String idxPath,
			Vector noSimpfiedNodes) {
		// A null or empty list skips the native load entirely.
		if ((noSimpfiedNodes == null) || (noSimpfiedNodes.size() == 0)) {
			return;
		}
		nodes = noSimpfiedNodes;
		int n = 0;
		int length = noSimpfiedNodes.size();
		for (int i = 0; i < length; i++) {
			n += ((IndexLeaf) noSimpfiedNodes.elementAt(i)).getNodeIndexes().length + 1;
		}
		// Flattened layout: each leaf's count, then its node indexes. Leaves [5, 6] and [9] give
		// [2, 5, 6, 1, 9].
		int[] indices = new int[n];
		int k = 0;
		for (int i = 0; i < length; i++) {
			int[] ii = ((IndexLeaf) noSimpfiedNodes.elementAt(i)).getNodeIndexes();
			indices[(k++)] = ii.length;
			System.arraycopy(ii, 0, indices, k, ii.length);
			k += ii.length;
		}
		// During this call, native code adds features through createFeatureToNodeUseWrap and
		// createFeatureToNodeUseWrap2, which look up the leaf by its position in nodes.
		loadNodesUseWrap(inFile, idxPath, indices);

		nodes = null;
	}

	static native void loadNodesUseWrap(String inFile, String idxPath, int[] indices);

	public static IGeometry createGeometry(int type, double[] bounds,
			int numparts, int[] indices, int size, double[] geoms) {
		// Type codes follow the shapefile shape types: 1 point, 3 polyline, 5 polygon, 8
		// multipoint. Any other type returns null.
		switch (type) {
		case 1:
			return new Point(geoms[0], geoms[1]);
		case 8:
			Envelope extent = new Envelope(bounds[0], bounds[2], bounds[1],
					bounds[3]);
			// A multipoint with a single point comes back as a plain Point.
			if (size > 1) {
				MultiPoint mp = new MultiPoint(size, extent);
				int n = 0;
				for (int i = 0; i < size; i++) {
					mp.setGeometry(i, new Point(geoms[(n++)],
							geoms[(n++)]));
				}
				return mp;
			}
			return new Point(geoms[0], geoms[1]);
		case 3:
			extent = new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]);
			int[] indices2 = new int[numparts + 1];
			for (int i = 0; i < numparts; i++) {
				indices2[i] = indices[i];
			}
			// The closing sentinel lets part i span indices2[i] to indices2[i + 1]. The shift
			// turns point counts into double offsets, because '-' binds tighter than '<<'. Parts
			// [0, 3] with size 5 give offset 0 and length 6, then offset 6 and length 4.
			indices2[numparts] = size;
			MultiLineString mls = null;
			LineString ls = null;
			if (numparts > 1) {
				mls = new MultiLineString(numparts, extent);
			}
			for (int i = 0; i < numparts; i++) {
				ls = new LineString(geoms, indices2[i] << 1, indices2[(i + 1)]
						- indices2[i] << 1, extent);
				if (numparts > 1) {
					mls.setGeometry(i, ls);
				}
			}
			// With zero parts ls stays null, so null is returned.
			return (mls == null) ? ls : mls;
		case 5:
			extent = new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]);
			indices2 = new int[numparts + 1];
			for (int i = 0; i < numparts; i++) {
				indices2[i] = indices[i];
			}
			indices2[numparts] = size;
			LinearRing[] lrs = new LinearRing[numparts];
			for (int i = 0; i < numparts; i++) {
				lrs[i] = new LinearRing(geoms, indices2[i] << 1, indices2[(i + 1)]
						- indices2[i] << 1, extent);
			}
			Polygon p;
			int k;
			if (numparts > 1) {
				// Ring 0 is always an outer ring. A later counter-clockwise ring is a hole of the
				// most recent outer ring, and a clockwise ring starts a new polygon. k counts
				// outer rings, and numInners[k - 1] counts holes per outer ring. Rings CW, CCW, CW
				// give k = 2 and numInners [1, 0].
				boolean[] isInnerRing = new boolean[numparts];
				k = 1;
				int[] numInners = new int[numparts];
				for (int i = 1; i < numparts; i++) {
					isInnerRing[i] = lrs[i].isCCW();
					if (!isInnerRing[i]) {
						k++;
					} else if (k > 0) {
						numInners[(k - 1)] += 1;
					}
				}
				// With one outer ring, every other ring is a hole of that single Polygon.
				if (k == 1) {
					p = new Polygon(lrs[0], numparts - 1);
					for (int i = 1; i < numparts; i++) {
						p.setInteriorRing(i - 1, lrs[i]);
					}
					return p;
				}
				MultiPolygon mp = new MultiPolygon(k, extent);
				p = new Polygon(lrs[0], numInners[0]);
				int m = 0;
				int n = 0;
				for (int i = 1; i < numparts; i++) {
					if (!isInnerRing[i]) {
						mp.setGeometry(m++, p);
						// m has already been advanced, so numInners[m] is the hole count for this
						// new outer ring.
						p = new Polygon(lrs[i], numInners[m]);
						n = 0;
					} else {
						p.setInteriorRing(n++, lrs[i]);
					}
				}
				mp.setGeometry(m, p);
				return mp;
			}
			return new Polygon(lrs[0]);
		}

		return null;
	}

	private static Vector fixedNodes;

	static void loadFixedNodesFromNodes(String inFile, Vector noFixedNodes) {
		fixedNodes = noFixedNodes;
		int length = noFixedNodes.size();
		// Two ints per node, offset then length. The native load fills these nodes through
		// createFeatureToFixedNode, indexed by position in fixedNodes.
		int[] indices = new int[length << 1];
		for (int i = 0; i < length; i++) {
			indices[(i << 1)] = ((IndexEntry) fixedNodes.get(i)).offset;
			indices[((i << 1) + 1)] = ((IndexEntry) fixedNodes.get(i)).length;
		}
		loadFixedNodes(inFile, indices);
		fixedNodes = null;
	}

	static void loadFixedNodesFromList(String inFile,
			Vector fixedImvs, Vector indices) {
		// createFeatureToFixedNodeUseWrap and createFeatureToFixedNodeUseWrap2 add features to
		// fixedNodeLists.get(index), so the field is set only for the duration of the native call.
		fixedNodeLists = fixedImvs;
		int[] indices2 = null;
		// A null index list is passed on as a null array.
		if (indices != null) {
			indices2 = new int[indices.size()];
			for (int i = 0; i < indices2.length; i++) {
				indices2[i] = ((Integer) indices.get(i)).intValue();
			}
		}
		loadFixedNodesUseWrap(inFile, indices2);
		fixedNodeLists = null;
	}

	static void loadFixedNodesInto(String inFile,
			Vector fixedImvs, int[] indices) {
		fixedNodeLists = fixedImvs;
		loadFixedNodesUseWrap(inFile, indices);
		fixedNodeLists = null;
	}

	private static Vector fixedNodeLists;

	public static IGeometry createFeatureToNodeUseWrap(int index, int id, long handle, byte[] name,
			int type, double[] bounds, int numparts, int[] indices, int size, double[] geoms) {
		Geometry geometry = null;
		// Geometry is backed by the native handle rather than copied coordinates. Types other than
		// 3 and 5 leave geometry null, but the feature is still added.
		switch (type) {
		case 3:
			if (numparts > 1) {
				geometry = new WrappedMultiLineString(handle, numparts,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			} else {
				geometry = new WrappedLineString(handle, 0,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			}

			break;
		case 5:
			if (numparts > 1) {
				geometry = new WrappedMultiPolygon(handle, numparts,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			} else {
				geometry = new WrappedPolygon(handle, 0,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			}
		}

		String fieldName = null;
		if (name != null) {
			try {
				// UTF-8 is always supported by Java, so the catch below never runs in practice. A
				// null name leaves fieldName null.
				fieldName = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Feature f = new Feature(geometry, fieldName, id, 0, 0);
		((IndexLeaf) nodes.get(index)).features.addElement(f);

		return null;
	}

	public static IGeometry createFeatureToNodeUseWrap2(int index, int id, 
			byte[] name, int type, double[] bounds, int numparts, int[] indices, int size, double[] geoms) {
		IGeometry geometry = createGeometry(type, bounds, numparts, indices, size, geoms);

		String fieldName = null;
		if (name != null) {
			try {
				fieldName = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Feature f = new Feature(geometry, fieldName, id, 0, 0);
		((IndexLeaf) nodes.get(index)).features.addElement(f);

		return null;
	}

	public static IGeometry createFeatureToFixedNodeUseWrap2(int index, int id, byte[] name,
			int type, double[] bounds, int numparts, int[] indices, int size, double[] geoms) {
		IGeometry geometry = createGeometry(type, bounds, numparts, indices, size, geoms);

		String fieldName = null;
		if (name != null) {
			try {
				fieldName = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Feature f = new Feature(geometry, fieldName, id, 0, 0);
		((Vector) fixedNodeLists.get(index)).addElement(f);

		return null;
	}

	public static IGeometry createFeatureToFixedNode(int index, int id, byte[] name, int type,
			double[] bounds, int numparts, int[] indices, int size, double[] geoms) {
		IGeometry geometry = createGeometry(type, bounds, numparts, indices, size, geoms);

		String fieldName = null;
		if (name != null) {
			try {
				fieldName = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Feature f = new Feature(geometry, fieldName, id, 0, 0);
		((IndexEntry) fixedNodes.get(index)).features.addElement(f);

		return null;
	}

	public static IGeometry createFeatureToFixedNodeUseWrap(int index, int id, long handle, byte[] name, 
			int type, double[] bounds, int numparts, int[] indices, int size, double[] geoms) {
		Geometry geometry = null;
		switch (type) {
		case 3:
			if (numparts > 1) {
				geometry = new WrappedMultiLineString(handle, numparts,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			} else {
				geometry = new WrappedLineString(handle, 0,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			}

			break;
		case 5:
			if (numparts > 1) {
				geometry = new WrappedMultiPolygon(handle, numparts,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			} else {
				geometry = new WrappedPolygon(handle, 0,
						new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]));
			}
		}

		String fieldName = null;
		if (name != null) {
			try {
				fieldName = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Feature f = new Feature(geometry, fieldName, id, 0, 0);
		((Vector) fixedNodeLists.get(index)).addElement(f);

		return null;
	}

	static native int getUsedMemory();
}
