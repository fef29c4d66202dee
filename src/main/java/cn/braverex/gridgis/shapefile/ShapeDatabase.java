package cn.braverex.gridgis.shapefile;

import android.database.Cursor;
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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ShapeDatabase {
	private static native void restoreFixedIndexs(String indexPath,
			int[] ranges);

	/**
	 * Reads each layer's section of map.idx, from ranges[2i] up to ranges[2i + 1]: the int32 map
	 * file number N, then int32 (node number, block offset, block length) triples, root first and
	 * then groups of four siblings, parents before children (all little-endian). The layer's tree
	 * is built by createFixedIndex and kept under a handle passed to createFixedIndexUseWrap.
	 */
	private static void restoreFixedIndexsUseWrap(String indexPath,
			int[] ranges, float[] screen) {
		try {
			RandomAccessFile file = new RandomAccessFile(indexPath, "r");
			for (int i = 0; i < ranges.length >> 1; i++) {
				byte[] section = new byte[ranges[(i << 1) + 1] - ranges[i << 1]];
				file.seek(ranges[i << 1]);
				file.readFully(section);
				IntBuffer ints = ByteBuffer.wrap(section).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
				int mapNo = ints.get();
				int[] triples = new int[ints.remaining()];
				ints.get(triples);
				createFixedIndex(i, mapNo, triples);
				quadIndexes.put(Long.valueOf(++lastHandle), ((QuadLayerIndex) indexes.get(i)).treeRoot);
				createFixedIndexUseWrap(i, mapNo, lastHandle, ranges[i << 1]);
			}
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The quad indexes read from map.idx, by handle (Long); each is the root of a layer's tree. */
	private static Hashtable quadIndexes = new Hashtable();
	private static long lastHandle;
	/** The (offset, length) pairs of the blocks named by the last quad query. */
	private static int[] lastBlocks = new int[0];

	private static IndexEntry[] quadNodes;
	private static Vector indexes;
	private static String basePath;

	static void restoreIndexesWithBounds(String path, Vector ql) {
		indexes = ql;
		basePath = path;
		// The call below reads these three fields through the callbacks createFixedIndex
		// and createFixedIndexUseWrap, so they must be set before it runs and are valid only for
		// its duration.
		quadNodes = new IndexEntry[87381];

		int length = ql.size();
		// Two ints per layer, nodeStart then nodeEnd; two layers give four entries.
		int[] inFiles = new int[length << 1];
		int k = 0;
		for (int i = 0; i < length; i++) {
			inFiles[(i << 1)] = ((QuadLayerIndex) ql.get(i)).nodeStart;
			inFiles[((i << 1) + 1)] = ((QuadLayerIndex) ql.get(i)).nodeEnd;

			// The shared screen buffer carries each layer's extent as four floats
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
		quadNodes = new IndexEntry[87381];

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
		ni.dataPath = String.format("%smap%s.bin", basePath, Integer.valueOf(mapNo));
		ni.quadIndex = handle;
		return null;
	}

	public static IGeometry createFixedIndex(int layerNo, int mapNo, int[] indexs) {
		QuadLayerIndex ni = (QuadLayerIndex) indexes.get(layerNo);
		ni.dataPath = String.format("%smap%s.bin", basePath, Integer.valueOf(mapNo));
		// indexs is a run of (node number, offset, size) triples, and length counts the triples;
		// the first triple is the root.
		int length = indexs.length / 3;
		int p = 0;
		int n = indexs[(p++)];
		int mapIndexOffset = indexs[(p++)];
		int mapIndexSize = indexs[(p++)];

		quadNodes[0] = (ni.treeRoot = new IndexRoot(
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
			IndexEntry lowerLeft = quadNodes[n];
			lowerLeft.offset = offset;
			lowerLeft.length = size;
			// The entry found through childIndex() acts as the parent whose bounds are split into
			// quarters; all four children of this pass attach to it.
			IndexEntry parent = quadNodes[lowerLeft.childIndex()];
			float xSpan = (parent.bounds[2] - parent.bounds[0]) / 2.0F;
			float ySpan = (parent.bounds[3] - parent.bounds[1]) / 2.0F;
			// Children are filled in a fixed order: lower-left, upper-left, upper-right,
			// lower-right. Each covers half the parent's width and half its height.
			lowerLeft.bounds = new float[] { parent.bounds[0], parent.bounds[1],
					parent.bounds[0] + xSpan, parent.bounds[1] + ySpan };
			parent.lowerLeft = lowerLeft;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry upperLeft = quadNodes[n];
			upperLeft.offset = offset;
			upperLeft.length = size;
			upperLeft.bounds = new float[] { parent.bounds[0],
					parent.bounds[1] + ySpan, parent.bounds[0] + xSpan,
					parent.bounds[3] };
			parent.upperLeft = upperLeft;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry upperRight = quadNodes[n];
			upperRight.offset = offset;
			upperRight.length = size;
			upperRight.bounds = new float[] { parent.bounds[0] + xSpan,
					parent.bounds[1] + ySpan, parent.bounds[2],
					parent.bounds[3] };
			parent.upperRight = upperRight;
			n = indexs[(p++)];
			offset = indexs[(p++)];
			size = indexs[(p++)];
			quadNodes[n] = new IndexEntry(n, null, level);
			IndexEntry lowerRight = quadNodes[n];
			lowerRight.offset = offset;
			lowerRight.length = size;
			lowerRight.bounds = new float[] { parent.bounds[0] + xSpan,
					parent.bounds[1], parent.bounds[2],
					parent.bounds[1] + ySpan };
			parent.lowerRight = lowerRight;
		}
		return null;
	}

	/** Cursor over layer_params (table_name, geometry_type, name_field, xmin..ymax, ...), or null. */
	static Object getLayerParams(SQLiteDatabase database) {
		try {
			return database.rawQuery("select * from layer_params", null);
		} catch (Exception e) {
			return null;
		}
	}

	/** Cursor of (table_name, column_name), grouped by table in field order, or null. */
	static Object getLayerFields(SQLiteDatabase database) {
		try {
			return database.rawQuery(
					"select table_name,column_name from layer_table_layout order by table_name,rowid", null);
		} catch (Exception e) {
			return null;
		}
	}

	/** Decodes a shape blob as written by ShapeFileStore.geometryToBytes. */
	static IGeometry bytesToGeometry0(byte[] bytes) {
		return decodeShape(bytes, -1, 0, null);
	}

	/**
	 * Reads the blob (ESRI record content, little-endian): the geometry from createGeometry, or,
	 * when node is not negative, the feature handed to createFeatureToNodeUseWrap2
	 * (createFeatureToFixedNodeUseWrap2 while a fixed-layer block load runs).
	 */
	private static IGeometry decodeShape(byte[] b, int node, int id, byte[] name) {
		if (b == null) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int type = in.getInt();
		double[] bounds = new double[4];
		int numparts = 0;
		int size = 1;
		int[] parts = null;
		if (type != 1) {
			for (int i = 0; i < 4; i++) {
				bounds[i] = in.getDouble();
			}
			if (type == 8) {
				size = in.getInt();
			} else if (type == 3 || type == 5) {
				numparts = in.getInt();
				size = in.getInt();
				parts = new int[numparts];
				for (int i = 0; i < numparts; i++) {
					parts[i] = in.getInt();
				}
			} else {
				return null;
			}
		}
		double[] xy = new double[size << 1];
		for (int i = 0; i < xy.length; i++) {
			xy[i] = in.getDouble();
		}
		if (node < 0) {
			return createGeometry(type, bounds, numparts, parts, size, xy);
		}
		if (fixedNodeLists != null) {
			return createFeatureToFixedNodeUseWrap2(node, id, name, type, bounds, numparts, parts, size, xy);
		}
		return createFeatureToNodeUseWrap2(node, id, name, type, bounds, numparts, parts, size, xy);
	}

	/** The store's own connection serves loadNodesUseWrap, so nothing is opened here. */
	static void init(String dbPath) {
	}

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

	static void releaseIndex(long handle) {
		quadIndexes.remove(Long.valueOf(handle));
	}

	/**
	 * Nodes holding a block that meet the window. The flags ask for (node number, block offset,
	 * block length) triples, the number negative when the window holds the node whole; with all
	 * flags false only the node numbers come back. Null when no node is found.
	 */
	static int[] quadIndexQueryUseWrap(long handle, double xmin, double ymin,
			double xmax, double ymax, boolean isPoint, boolean isLine,
			boolean isPolygon) {
		return queryQuadIndex(handle, new double[] { xmin, ymin, xmax, ymax }, null,
				isPoint || isLine || isPolygon);
	}

	/**
	 * As quadIndexQueryUseWrap, for a pan: the last four arguments are the part of the old view
	 * still visible. Gives [n, n triples of the nodes reaching outside it, then the signed numbers
	 * of the nodes lying wholly inside it].
	 */
	static int[] quadIndexQueryUseWrap2(long handle, double xmin, double ymin,
			double xmax, double ymax, boolean isPoint, boolean isLine,
			boolean isPolygon, double centorX, double centorY, double scale,
			double scaleSq) {
		return queryQuadIndex(handle, new double[] { xmin, ymin, xmax, ymax },
				new double[] { centorX, centorY, scale, scaleSq }, true);
	}

	private static int[] queryQuadIndex(long handle, double[] window, double[] kept,
			boolean triples) {
		lastBlocks = new int[0];
		RootEntry root = (RootEntry) quadIndexes.get(Long.valueOf(handle));
		if (root == null) {
			return null;
		}
		Vector found = new Vector();
		root.collectEntries(root, window, found);
		Vector fresh = new Vector();
		Vector old = new Vector();
		for (int i = 0; i < found.size(); i++) {
			IndexEntry e = (IndexEntry) found.get(i);
			if (e.length != 0) {
				(kept != null && holds(kept, e.bounds) ? old : fresh).addElement(e);
			}
		}
		if (fresh.size() + old.size() == 0) {
			return null;
		}
		int k = 0;
		int[] result = new int[fresh.size() * (triples ? 3 : 1) + old.size() + (kept == null ? 0 : 1)];
		if (kept != null) {
			result[k++] = fresh.size();
		}
		lastBlocks = new int[fresh.size() << 1];
		for (int i = 0; i < fresh.size(); i++) {
			IndexEntry e = (IndexEntry) fresh.get(i);
			result[k++] = triples && holds(window, e.bounds) ? -e.id : e.id;
			if (triples) {
				result[k++] = e.offset;
				result[k++] = e.length;
			}
			lastBlocks[i << 1] = e.offset;
			lastBlocks[(i << 1) + 1] = e.length;
		}
		for (int i = 0; i < old.size(); i++) {
			IndexEntry e = (IndexEntry) old.get(i);
			result[k++] = holds(window, e.bounds) ? -e.id : e.id;
		}
		return result;
	}

	private static boolean holds(double[] w, float[] b) {
		return b[0] >= w[0] && b[1] >= w[1] && b[2] <= w[2] && b[3] <= w[3];
	}

	private static native void loadFixedNodes(String inFile, int[] indices);

	/**
	 * Reads blocks of map<N>.bin, given as (offset, length) pairs; null means the blocks of the
	 * last quad query. A block is a run of feature records, little-endian: int32 id, int32 name
	 * length, the name in UTF-8, int32 blob length, then the geometry blob as geometryToBytes
	 * writes it (so shp.idx can point at it). The features of pair i go to
	 * createFeatureToFixedNodeUseWrap2 with index i.
	 */
	static void loadFixedNodesUseWrap(String inFile, int[] indices) {
		if (indices == null) {
			indices = lastBlocks;
		}
		try {
			RandomAccessFile file = new RandomAccessFile(inFile, "r");
			for (int i = 0; i < indices.length >> 1; i++) {
				byte[] block = new byte[indices[(i << 1) + 1]];
				file.seek(indices[i << 1]);
				file.readFully(block);
				ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
				while (b.hasRemaining()) {
					int id = b.getInt();
					byte[] name = new byte[b.getInt()];
					b.get(name);
					byte[] blob = new byte[b.getInt()];
					b.get(blob);
					decodeShape(blob, i, id, name.length == 0 ? null : name);
				}
			}
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Vector nodes;

	static void loadNodes(String inFile, String idxPath,
			Vector leaves) {
		// A null or empty list skips the load entirely.
		if ((leaves == null) || (leaves.size() == 0)) {
			return;
		}
		nodes = leaves;
		int n = 0;
		int length = leaves.size();
		for (int i = 0; i < length; i++) {
			n += ((IndexLeaf) leaves.elementAt(i)).getIndexes().length + 1;
		}
		// Flattened layout: each leaf's count, then its node indexes. Leaves [5, 6] and [9] give
		// [2, 5, 6, 1, 9].
		int[] indices = new int[n];
		int k = 0;
		for (int i = 0; i < length; i++) {
			int[] rowIds = ((IndexLeaf) leaves.elementAt(i)).getIndexes();
			indices[(k++)] = rowIds.length;
			System.arraycopy(rowIds, 0, indices, k, rowIds.length);
			k += rowIds.length;
		}
		// During this call, features are added through createFeatureToNodeUseWrap and
		// createFeatureToNodeUseWrap2, which look up the leaf by its position in nodes.
		loadNodesUseWrap(inFile, idxPath, indices);

		nodes = null;
	}

	/**
	 * Reads rowid, shape and the name field idxPath (may be null) of table inFile from the store's
	 * database. indices holds, per leaf, its row count and then its row ids; each row goes to
	 * createFeatureToNodeUseWrap2 with the position of its leaf.
	 */
	static void loadNodesUseWrap(String inFile, String idxPath, int[] indices) {
		Hashtable leafOf = new Hashtable();
		for (int i = 0, k = 0; k < indices.length; i++) {
			int n = indices[k++];
			for (int j = 0; j < n; j++) {
				leafOf.put(Integer.valueOf(indices[k++]), Integer.valueOf(i));
			}
		}
		String[] columns = idxPath == null ? new String[] { "rowid", "shape" }
				: new String[] { "rowid", "shape", idxPath };
		Enumeration ids = leafOf.keys();
		while (ids.hasMoreElements()) {
			StringBuffer where = new StringBuffer("rowid in (");
			Vector args = new Vector();
			while (args.size() < 300 && ids.hasMoreElements()) {
				where.append(args.isEmpty() ? "?" : ",?");
				args.addElement(ids.nextElement().toString());
			}
			String[] arg = new String[args.size()];
			args.copyInto(arg);
			Cursor c = ShapeFileStore.instance.database.query("[" + inFile + "]", columns,
					where.append(")").toString(), arg, null, null, null);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				String name = idxPath == null ? null : c.getString(2);
				decodeShape(c.getBlob(1), ((Integer) leafOf.get(Integer.valueOf(id))).intValue(), id,
						name == null ? null : name.getBytes(Charset.forName("utf-8")));
			}
			c.close();
		}
	}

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
			int[] partStarts = new int[numparts + 1];
			for (int i = 0; i < numparts; i++) {
				partStarts[i] = indices[i];
			}
			// The closing sentinel lets part i span partStarts[i] to partStarts[i + 1]. The shift
			// turns point counts into double offsets, because '-' binds tighter than '<<'. Parts
			// [0, 3] with size 5 give offset 0 and length 6, then offset 6 and length 4.
			partStarts[numparts] = size;
			MultiLineString mls = null;
			LineString ls = null;
			if (numparts > 1) {
				mls = new MultiLineString(numparts, extent);
			}
			for (int i = 0; i < numparts; i++) {
				ls = new LineString(geoms, partStarts[i] << 1, partStarts[(i + 1)]
						- partStarts[i] << 1, extent);
				if (numparts > 1) {
					mls.setGeometry(i, ls);
				}
			}
			// With zero parts ls stays null, so null is returned.
			return (mls == null) ? ls : mls;
		case 5:
			extent = new Envelope(bounds[0], bounds[2], bounds[1], bounds[3]);
			partStarts = new int[numparts + 1];
			for (int i = 0; i < numparts; i++) {
				partStarts[i] = indices[i];
			}
			partStarts[numparts] = size;
			LinearRing[] lrs = new LinearRing[numparts];
			for (int i = 0; i < numparts; i++) {
				lrs[i] = new LinearRing(geoms, partStarts[i] << 1, partStarts[(i + 1)]
						- partStarts[i] << 1, extent);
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

	static void loadFixedNodesFromNodes(String inFile, Vector entries) {
		fixedNodes = entries;
		int length = entries.size();
		// Two ints per node, offset then length. The load fills these nodes through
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
		// fixedNodeLists.get(index), so the field is set only for the duration of the call.
		fixedNodeLists = fixedImvs;
		int[] indexArray = null;
		// A null index list is passed on as a null array.
		if (indices != null) {
			indexArray = new int[indices.size()];
			for (int i = 0; i < indexArray.length; i++) {
				indexArray[i] = ((Integer) indices.get(i)).intValue();
			}
		}
		loadFixedNodesUseWrap(inFile, indexArray);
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

	/** Memory held outside the Java heap: none, the features live on the heap. */
	static int getUsedMemory() {
		return 0;
	}
}
