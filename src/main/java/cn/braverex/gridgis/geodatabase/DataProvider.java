package cn.braverex.gridgis.geodatabase;

import android.telephony.TelephonyManager;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridIndex;
import cn.braverex.gridgis.indexing.IGridIndex;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Serves the features of a grid-indexed data source (layout in the README): the header file
 * named by the map, one grid index file per zoom range, and the block files dataFilePath+0, +1,
 * ... holding the feature and attribute records. refreshNodes loads the cells covering a view,
 * which getNode then hands to the feature layers.
 */
public class DataProvider implements IDataProvider {
	public static class FileHeader {
		public IEnvelope fullExtent;
		public String mapName;
		public int distanceUnit;
		public LayerHeader[] layers;
	}

	public static class LayerHeader {
		public String name;
		public int type;
		public FieldHeader[] fields;
	}

	public static class FieldHeader {
		public String name;
	}

	private static DataProvider dataProvider;
	// summed length of the loaded nodes
	static int loadedSize;

	int blockFileSize;
	String dataFilePath;
	IGridIndex[] grids = new IGridIndex[0];
	float[] gridMin = new float[0];
	float[] gridMax = new float[0];
	private String[] gridPaths;
	private FileHeader header;
	private DataFileReader reader;
	private Vector nodes = new Vector();
	private ClearupThread clearupThread;
	private Thread background;

	private DataProvider() {
		reader = new DataFileReader(this);
	}

	public static synchronized DataProvider getDataProvider() {
		if (dataProvider == null) {
			dataProvider = new DataProvider();
		}
		return dataProvider;
	}

	/**
	 * dataFile is the header file; the block files are named after it. providerType is the map
	 * file's provider type, and there is only this one.
	 */
	public void setDataSource(String dataFile, int providerType) {
		dataFilePath = dataFile;
	}

	/**
	 * Grid i serves the zooms from min[i] to max[i]. The grids of the previous data go.
	 */
	public void setGridIndexs(String[] paths, float[] min, float[] max) {
		gridPaths = paths;
		gridMin = min;
		gridMax = max;
		grids = new IGridIndex[0];
		nodes = new Vector();
		loadedSize = 0;
	}

	/**
	 * Reads the header and the grid index files; false when one is missing or bad.
	 */
	public boolean init() {
		try {
			byte[] bs = FileReader.readAll(dataFilePath);
			if (bs == null) {
				return false;
			}
			ByteBuffer in = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
			int size = in.getInt();
			FileHeader h = new FileHeader();
			double x0 = in.getDouble(), y0 = in.getDouble();
			h.fullExtent = new Envelope(x0, in.getDouble(), y0, in.getDouble());
			h.distanceUnit = in.getInt();
			h.mapName = readString(in);
			h.layers = new LayerHeader[in.getShort()];
			for (int i = 0; i < h.layers.length; i++) {
				LayerHeader l = h.layers[i] = new LayerHeader();
				l.name = readString(in);
				l.type = in.get();
				l.fields = new FieldHeader[in.getShort()];
				for (int j = 0; j < l.fields.length; j++) {
					l.fields[j] = new FieldHeader();
					l.fields[j].name = readString(in);
				}
			}
			IGridIndex[] gs = new IGridIndex[gridPaths.length];
			for (int i = 0; i < gs.length; i++) {
				if ((bs = FileReader.readAll(gridPaths[i])) == null) {
					return false;
				}
				gs[i] = new GridIndex(bs);
			}
			blockFileSize = size;
			header = h;
			grids = gs;
			if (clearupThread == null) {
				clearupThread = new ClearupThread(this);
				clearupThread.setDaemon(true);
				clearupThread.start();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public FileHeader getFileHeader() {
		return header;
	}

	/**
	 * The data source path, in the map's folder; null before a map sets one.
	 */
	public String getDicPath() {
		return dataFilePath;
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public IGridNode getNode(int index) {
		return (IGridNode) nodes.elementAt(index);
	}

	/**
	 * Takes the grid whose zoom range holds xResolution, loads the cells that cover the extent
	 * and makes them the nodes.
	 */
	public synchronized void refreshNodes(IEnvelope targetExtent, float xResolution) {
		Vector v = new Vector();
		for (int i = 0; i < grids.length; i++) {
			if (xResolution >= gridMin[i] && xResolution <= gridMax[i]) {
				IGridNode[] ns = grids[i].recCoverGrids(targetExtent.getXMin(),
						targetExtent.getYMin(), targetExtent.getXMax(), targetExtent.getYMax());
				for (int j = 0; j < ns.length; j++) {
					if (load(ns[j])) {
						v.addElement(ns[j]);
					}
				}
				break;
			}
		}
		nodes = v;
	}

	/**
	 * Starts refreshing the nodes for the coming view on a thread of its own.
	 */
	public void beginBackground(final IEnvelope targetExtent, final float xResolution) {
		endBackground();
		background = new Thread("DataProvider background thread") {
			public void run() {
				refreshNodes(targetExtent, xResolution);
			}
		};
		background.start();
	}

	/**
	 * Waits for the background refresh to end.
	 */
	public void endBackground() {
		Thread t = background;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
			background = null;
		}
	}

	/**
	 * The values of every field of layer layerIndex for the feature, read at its attribute offset.
	 */
	public String[] loadOtherAttribute(byte layerIndex, IFeature feature) {
		AttributeLoaderThread t = new AttributeLoaderThread(this);
		t.layerIndex = layerIndex;
		t.feature = feature;
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			return null;
		}
		return t.result;
	}

	String[] innerLoadOtherAttribute(byte layerIndex, IFeature feature) {
		int offset = feature.getOtherAttOffset();
		byte[] bs = reader.readBytes(offset, 4);
		if (bs == null
				|| (bs = reader.readBytes(offset + 4, Converter.bytesToIntLittleEndian(bs, 0))) == null) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
		String[] values = new String[header.layers[layerIndex].fields.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = readString(in);
		}
		return values;
	}

	/**
	 * Wakes the clear-up thread when more than targetSize bytes are loaded.
	 */
	public void clearup(float targetSize) {
		if (clearupThread == null || loadedSize <= targetSize) {
			return;
		}
		synchronized (clearupThread) {
			clearupThread.requested = true;
			clearupThread.notify();
		}
	}

	static void decreaseLoadedSize(int len) {
		loadedSize -= len;
	}

	static int computeLoadedSize() {
		int n = 0;
		IGridIndex[] gs = getDataProvider().grids;
		for (int i = 0; i < gs.length; i++) {
			IGridNode[] ns = gs[i].getNodes();
			for (int j = 0; j < ns.length; j++) {
				if (ns[j].getIsLoaded()) {
					n += ns[j].getLength();
				}
			}
		}
		return n;
	}

	// Reads the node's features from the block files unless it is loaded; false when that fails.
	private synchronized boolean load(IGridNode node) {
		if (node.getIsLoaded()) {
			return true;
		}
		byte[] bs = reader.readBytes(node.getOffset(), node.getLength());
		if (bs == null) {
			return false;
		}
		try {
			ByteBuffer in = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
			node.rebuild();
			Object[][] rows = node.getAll();
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; rows[i] != null && j < rows[i].length; j++) {
					node.addFeature(readFeature(in), i, j);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			node.clearFeatures();
			return false;
		}
		node.setIsLoaded(true);
		loadedSize += node.getLength();
		return true;
	}

	// oid, order, attribute offset (int), name, shape type (byte), then the shape: x, y for a
	// point (1); the points of a line (3); ring count, then the points of each ring, the outer
	// ring first, for a polygon (5)
	private static IFeature readFeature(ByteBuffer in) {
		int oid = in.getInt(), order = in.getInt(), attOffset = in.getInt();
		String name = readString(in);
		IGeometry shape;
		byte type = in.get();
		if (type == 1) {
			shape = new Point(in.getDouble(), in.getDouble());
		} else if (type == 3) {
			shape = new LineString(readPoints(in));
		} else {
			LinearRing[] rings = new LinearRing[in.getInt()];
			for (int i = 0; i < rings.length; i++) {
				rings[i] = new LinearRing(readPoints(in));
			}
			LinearRing[] holes = new LinearRing[rings.length - 1];
			System.arraycopy(rings, 1, holes, 0, holes.length);
			shape = new Polygon(rings[0], holes);
		}
		return new Feature(shape, name, oid, order, attOffset);
	}

	// a point count, then x, y of each point
	private static double[] readPoints(ByteBuffer in) {
		double[] xy = new double[in.getInt() * 2];
		for (int i = 0; i < xy.length; i++) {
			xy[i] = in.getDouble();
		}
		return xy;
	}

	// a short byte count, then the UTF-8 bytes
	private static String readString(ByteBuffer in) {
		byte[] bs = new byte[in.getShort()];
		in.get(bs);
		try {
			return new String(bs, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	/*
	 * The four methods below stand in for the maker's licence routine, which is not in the tree.
	 * They accept no licence: rewhnsgg never returns 1.
	 */

	/**
	 * The machine code of this device for the package, or "-1" when the device gives none.
	 */
	public static String cxzvasf(TelephonyManager tm, String pkg) {
		String id = oyjhnd(tm, pkg);
		if (id.equals("-1")) {
			return id;
		}
		return id + "_" + pkg;
	}

	/**
	 * The short machine code: the device id alone, or "-1" when the device gives none.
	 */
	public static String oyjhnd(TelephonyManager tm, String pkg) {
		try {
			String id = tm.getDeviceId();
			if (id != null && id.length() > 0) {
				return id;
			}
		} catch (Exception e) {
		}
		return "-1";
	}

	/**
	 * -1 when the device gives no machine code; 0, not accepted, for any licence.
	 */
	public static int rewhnsgg(byte[] license, TelephonyManager tm, String pkg, int mode) {
		if (cxzvasf(tm, pkg).equals("-1")) {
			return -1;
		}
		return 0;
	}

	public static String aggewar() {
		return null;
	}
}
