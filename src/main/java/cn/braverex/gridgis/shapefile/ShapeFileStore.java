/*
 * Keeps map layers in an SQLite file and serves their features by map envelope through per-layer
 * spatial indexes held in memory. getInstance opens map.dat next to the path from
 * DataProvider.getDicPath and gates layer loading on a license check. It then builds each layer's
 * field list and quad tree from SQLite, and adds fixed layers read through ShapeDatabase when
 * map.idx exists. Queries fill per-node feature vectors on demand, register them in nodeCache for
 * later release, and replace the layer's FeatureClass contents. Edits change the tree leaf, its
 * stored oid blob and the table row together, and go to EditLog while recording; currentTable must
 * name the edited layer before updateNode or saveNode runs.
 */
package cn.braverex.gridgis.shapefile;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IMultiLineString;
import cn.braverex.gridgis.geometry.IMultiPoint;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.ISpatialRelation;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Queue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Final and package-private with a private constructor, so the only object is the one getInstance
 * keeps in instance; close clears that field so the next getInstance builds and loads a fresh
 * store.
 */
final class ShapeFileStore {
	static ShapeFileStore instance;
	/**
	 * Opened on map.dat by getInstance; every catalog table, layer table and idx_<layer>_node
	 * table is read and written through this handle until close.
	 */
	SQLiteDatabase database;
	/**
	 * Layer name to LayerIndex, or its QuadLayerIndex subtype for fixed layers; close sets it to
	 * null, which the query methods test first.
	 */
	Hashtable layers;
	/**
	 * Layer whose idx_<layer>_node table updateNode and saveNode write to and whose boundsCached
	 * flag updateNode clears; each editing method assigns it before calling them.
	 */
	String currentTable;
	private boolean opened;
	/**
	 * Holds each per-node feature vector when a query starts filling it; releaseCacheIfNeeded and
	 * close take vectors back out and empty them, while leaves and leafByRowid still point at the
	 * same vectors.
	 */
	private Queue nodeCache;
	/**
	 * Running total of features queued for loading; it is only ever increased here.
	 */
	private int cachedFeatureCount;
	/**
	 * Receives before and after clones tagged with an operation code (0 insert, 1 delete, 2 to 4
	 * the replace variants) while recording is true.
	 */
	private EditLog editLog = new EditLog(this);
	/**
	 * Result vector of getLayerFeatures, cleared at the start of each call, so a caller must copy
	 * what it needs before calling again.
	 */
	private Vector pendingFeatures = new Vector();
	/**
	 * Directory part of the DataProvider path, ending in the separator; map.dat, map.idx, shp.ix2
	 * and shp.idx are all resolved against it.
	 */
	private String dataDir;
	/**
	 * Selects the loading path: true uses the structures kept by ShapeDatabase (init, quadIndex,
	 * loadNodes), false reads features straight from SQLite and walks the in-memory RootEntry
	 * tree.
	 */
	boolean useFileIndex = true;
	/**
	 * Orders IndexEntry nodes in loadLayerNodes before their blocks are read from the data file.
	 */
	private Comparator featureSorter = new EntryComparator(this);

	private Runtime runtime = Runtime.getRuntime();
	/**
	 * Threshold in MB for releaseCacheIfNeeded; getInstance replaces it with 80% of the device
	 * memory class, and setMemoryLimit can override it.
	 */
	private int memoryLimitMb = 52;

	/**
	 * Three scratch lists shared by the two fixed-layer queries: feature vectors to scan, block id
	 * and location pairs to read, and the vectors those pairs fill; both queries clear all three
	 * before returning, so they must not run concurrently.
	 */
	private Vector scratchNodes = new Vector();
	private Vector scratchLayers = new Vector();
	private Vector scratchIndexes = new Vector();

	/**
	 * Region already covered by the previous view, stretched to plus or minus Float.MAX_VALUE on
	 * the sides the view moved away from; the delta queries fill it and pass it with the new
	 * envelope to the index lookups.
	 */
	private double treeBounds[] = new double[4];

	private IEnvelope lastEnvelope = null;
	private boolean valid = false;
	/**
	 * Rowid to the IndexLeaf that will receive that feature, filled while batching SQLite reads in
	 * the tree queries and cleared on each query.
	 */
	private Hashtable idxTable = new Hashtable(40000);
	/**
	 * Reused to build the bracketed table name and each rowid IN (...) clause.
	 */
	private StringBuffer sqlBuffer = new StringBuffer(1000);
	/**
	 * Query envelope as xmin, ymin, xmax, ymax, reused by the tree walks.
	 */
	private double[] queryBounds = new double[4];
	/**
	 * Output buffers of doubleToBytes, intToLittleEndian, intToBigEndian and shortToLittleEndian;
	 * each call overwrites and returns the same array, so its bytes must be written out before the
	 * next call.
	 */
	private byte[] longBuffer = new byte[8];
	private byte[] intBuffer = new byte[4];
	private byte[] shortBuffer = new byte[2];
	/**
	 * When false, insert, remove and replace skip logging, and the commit, rollback, count and
	 * has-pending methods do nothing or return 0 or false.
	 */
	private boolean recording;

	/**
	 * Builds the store on the first call; later calls return it untouched. instance is assigned
	 * before loading, so every early return below still leaves that object in place with an empty
	 * or partly filled layers table, and the next call does not retry the loading.
	 */
	static ShapeFileStore getInstance() {
		if (instance == null) {
			ShapeFileStore store = new ShapeFileStore();
			instance = store;
			if (!store.opened) {
				store.nodeCache = new Queue(10000);
				store.cachedFeatureCount = 0;
				store.opened = true;
				ActivityManager am = (ActivityManager) App.getInstance()
						.getSystemService("activity");
				// Example: a memory class of 64 MB gives (int) 51.2 = 51 MB as the release
				// threshold.
				store.memoryLimitMb = (int) (am.getMemoryClass() * 0.8);
				store.layers = new Hashtable();
				String dicPath = DataProvider.getDataProvider().getDicPath();
				// Keeps everything up to and including the last separator, e.g. /data/map/city.dic
				// gives /data/map/.
				store.dataDir = dicPath.substring(0,
						dicPath.lastIndexOf(File.separatorChar) + 1);
				String dbPath = store.dataDir + "map.dat";
				// openOrCreateDatabase creates an empty map.dat when none exists, and the CREATE
				// TABLE IF NOT EXISTS statements then give it the two catalog tables.
				store.database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
				// 图层目录表，新建的map.dat也要有，createLayer写入它们
				store.database.execSQL("CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB, PRIMARY KEY (table_name));");
				store.database.execSQL("CREATE TABLE IF NOT EXISTS layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));");
				// countRows gives 0 for an empty table or any query error, so a fresh database
				// skips layer loading and goes straight to loadFixedLayers.
				if (store.countRows("layer_params") > 0) {
					// 校验授权文件，未通过时不载入图层
					try {
						TelephonyManager tm = (TelephonyManager) App.getInstance()
								.getSystemService("phone");
						byte[] license = FileReader.readAll(App.getInstance()
								.getLicensePath());
						if (license == null) {
							String key = DataProvider.cxzvasf(tm, App.getInstance()
									.getPackageName());
							// The string -1 stops the load: message 258 with arg1 1 carries a text
							// asking for the CHANGE_WIFI_STATE permission in the manifest, and the
							// partly built store is returned.
							if (key.equalsIgnoreCase("-1")) {
								Message m = new Message();
								m.what = 258;
								Bundle b_m = new Bundle();
								b_m
										.putString("string",
												"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
								m.setData(b_m);
								m.arg1 = 1;
								App.getInstance().getMessageHandler().sendMessage(m);
								return instance;
							}
							String wholePath = App.getInstance().getLicensePath();
							// Directory of the license path, without the trailing slash.
							String pathcatString = wholePath.substring(0, wholePath
									.lastIndexOf('/'));
							license = FileReader.readAll(pathcatString + "/" + key
									+ ".sn");
							if (license == null) {
								key = DataProvider.oyjhnd(tm, App.getInstance()
										.getPackageName());
								// Falls back to the license path itself when the scan below finds
								// nothing.
								String pathcatOK = wholePath;
								File pathcat = new File(pathcatString);
								File[] filecat = pathcat.listFiles();
								// The first non-directory entry whose absolute path contains the
								// key and ends in .sn is chosen.
								for (int i = 0; i < filecat.length; i++) {
									File fileOK = filecat[i];
									if (!fileOK.isDirectory()
											&& fileOK.getAbsolutePath().indexOf(key) != -1
											&& fileOK.getAbsolutePath().endsWith(".sn")) {
										pathcatOK = fileOK.getAbsolutePath();
										break;
									}
								}
								license = FileReader.readAll(pathcatOK);
							}
						}
						// Only a result of 1 lets loading continue; -1 repeats the permission
						// message, and any other value goes to the branch below.
						int rewhReturn = DataProvider.rewhnsgg(license, tm, App
								.getInstance().getPackageName(), 1);
						if (rewhReturn == -1) {
							Message m = new Message();
							m.what = 258;
							Bundle b_m = new Bundle();
							b_m
									.putString("string",
											"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
							m.setData(b_m);
							m.arg1 = 1;
							App.getInstance().getMessageHandler().sendMessage(m);
							return instance;
						}
						// Sends message 257 carrying the key, then writes the key, plus the
						// DataProvider.aggewar text after an underscore when there is one, to a
						// file named after the key in external storage, and returns without
						// loading layers.
						if (rewhReturn != 1) {
							String key = DataProvider.cxzvasf(tm, App.getInstance()
									.getPackageName());
							Message m = new Message();
							m.what = 257;
							Bundle b_m = new Bundle();
							b_m.putString("key", key);
							m.setData(b_m);
							m.arg1 = 1;
							App.getInstance().getMessageHandler().sendMessage(m);
							FileWriter fileWriter = new FileWriter();
							String pathxx = Environment.getExternalStorageDirectory()
									.getPath();
							fileWriter.open(pathxx + "/" + key, true);
							fileWriter.write(key);
							String extra = DataProvider.aggewar();
							if (extra != null) {
								fileWriter.write("_");
								fileWriter.write(extra);
							}
							fileWriter.close();
							return instance;
						}
					} catch (Exception e) {
						// Any exception during the check also returns before layers are loaded,
						// unlike loadFixedLayers, where it is only printed.
						return instance;
					}
					// One LayerIndex per layer_params row; columns 3 to 6 are xmin, ymin, xmax,
					// ymax, passed to Envelope in x-min, x-max, y-min, y-max order, as createLayer
					// also does.
					Cursor layerParams = (Cursor) ShapeDatabase
							.getLayerParams(store.database);
					if (layerParams != null) {
						while (layerParams.moveToNext()) {
							String layerName = layerParams.getString(0);
							byte geomType = (byte) layerParams.getShort(1);
							String nameField = layerParams.getString(2);
							LayerIndex layer = new LayerIndex(store);
							layer.extent = new Envelope(layerParams.getFloat(3),
									layerParams.getFloat(5), layerParams.getFloat(4),
									layerParams.getFloat(6));
							layer.nameField = nameField;
							layer.geometryType = geomType;
							// A ninth column is read as the charset only when the params query
							// returns one.
							if (layerParams.getColumnCount() > 8) {
								layer.charset = layerParams.getString(8);
							}
							store.layers.put(layerName, layer);
						}
						layerParams.close();
					} else {
						store.database
								.execSQL("CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB, PRIMARY KEY (table_name));");
					}
					// ShapeDatabase is initialised on the same database path only in file-index
					// mode.
					if (store.useFileIndex) {
						ShapeDatabase.init(dbPath);
					}
					// 载入图层字段表
					Cursor cursor = (Cursor) ShapeDatabase
							.getLayerFields(store.database);
					// Rows must come grouped by table name: a change of name turns the names
					// gathered so far into the previous layer's FeatureClass. Example: rows (a,x),
					// (a,y), (b,z) give layer a fields [x, y] inside the loop and b [z] in the
					// block after it.
					if (cursor != null) {
						LayerIndex layer;
						String lastName = null;
						Vector fs = new Vector();
						while (cursor.moveToNext()) {
							String layerName = cursor.getString(0);
							if ((lastName == null)
									|| !lastName.equalsIgnoreCase(layerName)) {
								if (lastName != null) {
									String[] names = new String[fs.size()];
									fs.copyInto(names);
									// Relies on each table in the layout also having had a
									// layer_params row loaded above.
									layer = (LayerIndex) store.layers.get(lastName);
									layer.featureClass = new FeatureClass(names,
											layer.geometryType);
									fs.clear();
									layer.quotedFields = new String[names.length];
									for (int i = 0; i < names.length; i++) {
										// Bracketed names let field names with spaces or reserved
										// words be used as column names in loadFeatureValues.
										layer.quotedFields[i] = "[" + names[i] + "]";
									}
								}
								lastName = cursor.getString(0);
							}
							fs.addElement(cursor.getString(1));
						}
						// Flushes the last group, which the loop never reaches because no further
						// name change follows it.
						if (lastName != null) {
							String[] names = new String[fs.size()];
							fs.copyInto(names);
							layer = (LayerIndex) store.layers.get(lastName);
							layer.featureClass = new FeatureClass(names,
									layer.geometryType);
							fs.clear();
							layer.quotedFields = new String[names.length];
							for (int i = 0; i < names.length; i++) {
								layer.quotedFields[i] = "[" + names[i] + "]";
							}
						}
						cursor.close();
					} else {
						store.database
								.execSQL("CREATE TABLE IF NOT EXISTS layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));");
					}
					// Trees are built only after layers holds every layer, since loadLayerTrees
					// walks its keys.
					store.loadLayerTrees();
				}
				try {
					// Runs even when map.dat had no layers; its exceptions are only printed,
					// leaving whatever layers were already loaded.
					store.loadFixedLayers();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return instance;
	}

	private ShapeFileStore() {
		opened = false;
		recording = false;
	}

	void stopRecording() {
		recording = false;
	}

	/**
	 * Edits made before this call are never logged.
	 */
	void startRecording() {
		recording = true;
	}

	/**
	 * Hands the logged edits to EditLog.flushEdits; nothing happens while not recording.
	 */
	void commitEdits() {
		if (recording) {
			editLog.flushEdits();
		}
	}

	void rollbackEdits() {
		if (recording) {
			editLog.clearEdits();
		}
	}

	/**
	 * Runs countEdits inside a database transaction that is always marked successful; returns 0
	 * without touching the database when not recording.
	 */
	int countEditsAndCommit() {
		if (!recording) {
			return 0;
		}
		beginTransaction();
		int count = editLog.countEdits();
		commitTransaction();
		return count;
	}

	/**
	 * Same as countEditsAndCommit, but with EditLog.countAllEdits.
	 */
	int countEditsAndCommitAll() {
		if (!recording) {
			return 0;
		}
		beginTransaction();
		int count = editLog.countAllEdits();
		commitTransaction();
		return count;
	}

	boolean hasPendingEdits() {
		if (!recording) {
			return false;
		} else {
			return editLog.hasEdits();
		}
	}

	/**
	 * Reports EditLog.hasPendingChanges, and false while not recording.
	 */
	boolean hasPendingFeatures() {
		if (!recording) {
			return false;
		} else {
			return editLog.hasPendingChanges();
		}
	}

	/** 从shp.ix2中查找图层在shp.idx中的偏移 */
	boolean ensureIndexLoaded(String layerName) {
		// shp.ix2 is a run of 104-byte records: a zero-terminated name starting at byte 0 and a
		// 4-byte little-endian offset into shp.idx at byte 100. Once an offset is stored on the
		// layer, the file is not read again; any exception gives false.
		try {
			LayerIndex layer = (LayerIndex) layers.get(layerName);
			if (layer == null) {
				return false;
			}
			// Only fixed layers carry indexFileOffset.
			if (!(layer instanceof QuadLayerIndex)) {
				return false;
			}
			QuadLayerIndex qlayer = (QuadLayerIndex) layer;
			if (qlayer.indexFileOffset == 0) {
				File file = new File(dataDir + "shp.ix2");
				if (!file.exists()) {
					return false;
				}
				// The whole file is read at once and the record count truncates, so trailing bytes
				// short of a full record are ignored; e.g. 530 bytes give 5 records.
				int fileSize = (int) file.length();
				int pos = 0;
				byte[] by = new byte[fileSize];
				FileInputStream fis = new FileInputStream(file);
				int len;
				fis.read(by);
				fis.close();

				String str;
				int size = fileSize / 104;
				for (int i = 0; i < size; i++) {
					len = 1;
					// The name length starts at 1 and stops at the first zero byte or at 60, so a
					// name uses at most 60 bytes and the first byte is always part of it.
					while (len < 60) {
						if (by[pos + len] == 0)
							break;
						len++;
					}

					str = new String(by, pos, len, "utf-8");
					// Names compare ignoring case; on a match the offset at byte 100 of that
					// record is read, e.g. the record starting at 104 has its offset at 204.
					if (str.equalsIgnoreCase(layerName)) {
						pos += 100;
						qlayer.indexFileOffset = Converter.bytesToIntLittleEndian(by,
								pos);
						break;
					} else {
						pos += 104;
					}
				}
				// A layer missing from shp.ix2 keeps offset 0 and gives false.
				if (qlayer.indexFileOffset == 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one feature geometry straight from the files. It locates the layer's table in shp.idx
	 * exactly as ensureIndexLoaded does, reads the 8-byte entry for the rowid there, then decodes
	 * that many bytes from the layer's data file. Returns null for an unknown or non-fixed layer,
	 * or for a missing file.
	 */
	IGeometry readGeometry(String layerName, int rowid) throws IOException {
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		if (layer == null) {
			return null;
		}
		if (!(layer instanceof QuadLayerIndex)) {
			return null;
		}
		QuadLayerIndex qlayer = (QuadLayerIndex) layer;
		if (qlayer.indexFileOffset == 0) {
			File file = new File(dataDir + "shp.ix2");
			if (!file.exists()) {
				return null;
			}
			int fileSize = (int) file.length();
			int pos = 0;
			byte[] by = new byte[fileSize];
			FileInputStream fis = new FileInputStream(file);
			int len;
			fis.read(by);
			fis.close();

			String str;
			int size = fileSize / 104;
			for (int i = 0; i < size; i++) {
				len = 1;
				while (len < 60) {
					if (by[pos + len] == 0)
						break;
					len++;
				}

				str = new String(by, pos, len, "utf-8");
				if (str.equalsIgnoreCase(layerName)) {
					pos += 100;
					qlayer.indexFileOffset = Converter.bytesToIntLittleEndian(by, pos);
					break;
				} else {
					pos += 104;
				}
			}
			if (qlayer.indexFileOffset == 0) {
				return null;
			}
		}
		File file = new File(dataDir + "shp.idx");
		if (!file.exists()) {
			return null;
		}
		FileInputStream fis = new FileInputStream(file);
		// Entries are 8 bytes and rowids start at 1: with a table offset of 1000, rowid 3 is read
		// at byte 1016.
		fis.skip(qlayer.indexFileOffset + ((rowid - 1) << 3));
		byte[] bytes8 = new byte[8];
		fis.read(bytes8);
		fis.close();
		// Both halves are little-endian ints: the record's byte offset in dataPath, then its byte
		// length.
		int offset = Converter.bytesToIntLittleEndian(bytes8, 0);
		int length = Converter.bytesToIntLittleEndian(bytes8, 4);

		fis = new FileInputStream(qlayer.dataPath);
		fis.skip(offset);
		byte[] bytes = new byte[length];
		fis.read(bytes);
		fis.close();
		// Decoding the record bytes is left to ShapeDatabase.bytesToGeometry0.
		return ShapeDatabase.bytesToGeometry0(bytes);
	}

	/**
	 * Runs only when map.idx exists; collects the fixed layers and hands them to ShapeDatabase,
	 * through restoreIndexesWithBounds in file-index mode and restoreIndexes otherwise. The two
	 * branches differ only in that call.
	 */
	private void saveIndexFiles() {
		if (useFileIndex) {
			File file = new File(dataDir + "map.idx");
			if (!file.exists()) {
				return;
			}
			Vector ql = new Vector();
			Enumeration it = layers.elements();
			LayerIndex l;
			while (it.hasMoreElements()) {
				l = (LayerIndex) it.nextElement();
				if (l instanceof QuadLayerIndex) {
					ql.addElement(l);
				}
			}
			ShapeDatabase.restoreIndexesWithBounds(dataDir, ql);
		} else {
			File file = new File(dataDir + "map.idx");
			if (!file.exists()) {
				return;
			}
			Vector ql = new Vector();
			Enumeration it = layers.elements();
			LayerIndex l;
			while (it.hasMoreElements()) {
				l = (LayerIndex) it.nextElement();
				if (l instanceof QuadLayerIndex) {
					ql.addElement(l);
				}
			}
			ShapeDatabase.restoreIndexes(dataDir, ql);
		}
	}

	/**
	 * Adds fixed layers from fixed_layer_params and fixed_layer_table_layout, only when map.idx
	 * exists and the params table has rows, after the same license gate as getInstance.
	 */
	private void loadFixedLayers() {
		File file = new File(dataDir + "map.idx");
		if (!file.exists()) {
			return;
		}
		String layerName, key, nameField;
		TelephonyManager tm;
		int rewhReturn;
		// countRows gives 0 when the table does not exist, which skips everything below.
		int cursorCount = countRows("fixed_layer_params");
		if (cursorCount > 0) {
			try {
				tm = (TelephonyManager) App.getInstance().getSystemService(
						"phone");
				byte[] license = FileReader.readAll(App.getInstance()
						.getLicensePath());
				if (license == null) {
					key = DataProvider.cxzvasf(tm, App.getInstance()
							.getPackageName());
					if (key.equalsIgnoreCase("-1")) {
						Message m = new Message();
						m.what = 258;
						Bundle b_m = new Bundle();
						b_m
								.putString("string",
										"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
						m.setData(b_m);
						m.arg1 = 1;
						App.getInstance().getMessageHandler().sendMessage(m);
						return;
					}
					String wholePath = App.getInstance().getLicensePath();
					String pathcatString = wholePath.substring(0, wholePath
							.lastIndexOf('/'));
					license = FileReader.readAll(pathcatString + "/" + key
							+ ".sn");
					if (license == null) {
						key = DataProvider.oyjhnd(tm, App.getInstance()
								.getPackageName());
						String pathcatOK = wholePath;
						File pathcat = new File(pathcatString);
						File[] filecat = pathcat.listFiles();
						for (int i = 0; i < filecat.length; i++) {
							File fileOK = filecat[i];
							if (fileOK.isDirectory())
								continue;
							if (fileOK.getAbsolutePath().indexOf(key) != -1
									&& fileOK.getAbsolutePath()
											.endsWith(".sn")) {
								pathcatOK = fileOK.getAbsolutePath();
								break;
							}
						}
						license = FileReader.readAll(pathcatOK);
					}
				}
				// Only a result of 1 continues; the messages and the key file match those in
				// getInstance.
				rewhReturn = DataProvider
						.rewhnsgg(license, tm, App.getInstance().getPackageName(), 1);
				if (rewhReturn == -1) {
					Message m = new Message();
					m.what = 258;
					Bundle b_m = new Bundle();
					b_m
							.putString("string",
									"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
					m.setData(b_m);
					m.arg1 = 1;
					App.getInstance().getMessageHandler().sendMessage(m);
					return;
				} else if (rewhReturn != 1) {
					key = DataProvider.cxzvasf(tm, App.getInstance()
							.getPackageName());
					Message m = new Message();
					m.what = 257;
					Bundle b_m = new Bundle();
					b_m.putString("key", key);
					m.setData(b_m);
					m.arg1 = 1;
					App.getInstance().getMessageHandler().sendMessage(m);
					FileWriter fileWriter = new FileWriter();
					String pathxx = Environment.getExternalStorageDirectory()
							.getPath();
					fileWriter.open(pathxx + "/" + key, true);
					fileWriter.write(key);
					key = DataProvider.aggewar();
					if (key != null) {
						fileWriter.write("_");
						fileWriter.write(key);
					}
					fileWriter.close();
					return;
				}
			} catch (Exception e) {
				// Unlike getInstance, an exception here is printed and the fixed layers are loaded
				// anyway.
				e.printStackTrace();
			}
			// Each fixed layer gets a QuadLayerIndex that also records the layer's node range and
			// text charset.
			Cursor c = database
					.rawQuery(
							"select table_name,geometry_type,name_field,xmin,ymin,xmax,ymax,idxOffset,idxLength,charset from fixed_layer_params",
							null);
			if (c != null) {
				while (c.moveToNext()) {
					layerName = c.getString(0);
					byte geomType = (byte) c.getShort(1);
					nameField = c.getString(2);
					QuadLayerIndex qlayer = new QuadLayerIndex(this);
					qlayer.extent = new Envelope(c.getFloat(3), c
							.getFloat(5), c.getFloat(4), c
							.getFloat(6));
					qlayer.nameField = nameField;
					qlayer.geometryType = geomType;
					// idxOffset and idxLength become a half-open range: offset 4096 with length
					// 512 gives nodeStart 4096 and nodeEnd 4608.
					qlayer.nodeStart = c.getInt(7);
					qlayer.nodeEnd = qlayer.nodeStart + c.getInt(8);
					qlayer.charset = c.getString(9);
					// Hashtable.put replaces any layer of the same name loaded earlier from
					// layer_params.
					layers.put(layerName, qlayer);
				}
				c.close();
				// Runs once, after every fixed layer is in layers.
				saveIndexFiles();
			}

			// 载入图层字段表
			Cursor cursor = database
					.rawQuery(
							"select table_name,column_name from fixed_layer_table_layout",
							null);
			// Same grouping as in getInstance: rows for one table must be adjacent, and the last
			// group is flushed after the loop.
			if (cursor != null) {
				LayerIndex layer;
				String lastName = null;
				Vector fs = new Vector();
				while (cursor.moveToNext()) {
					layerName = cursor.getString(0);
					if ((lastName == null)
							|| !lastName.equalsIgnoreCase(layerName)) {
						if (lastName != null) {
							String[] names = new String[fs.size()];
							fs.copyInto(names);
							layer = (LayerIndex) layers.get(lastName);
							layer.featureClass = new FeatureClass(names, layer.geometryType);
							fs.clear();
							layer.quotedFields = new String[names.length];
							for (int i = 0; i < names.length; i++) {
								layer.quotedFields[i] = "[" + names[i] + "]";
							}
						}
						lastName = cursor.getString(0);
					}
					fs.addElement(cursor.getString(1));
				}
				if (lastName != null) {
					String[] names = new String[fs.size()];
					fs.copyInto(names);
					layer = (LayerIndex) layers.get(lastName);
					layer.featureClass = new FeatureClass(names, layer.geometryType);
					fs.clear();
					layer.quotedFields = new String[names.length];
					for (int i = 0; i < names.length; i++) {
						layer.quotedFields[i] = "[" + names[i] + "]";
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Sorts the nodes in place with featureSorter, so the caller's vector order changes, has
	 * ShapeDatabase fill them from the layer's data file, then adds their feature counts to
	 * cachedFeatureCount. An empty vector does nothing.
	 */
	void loadLayerNodes(QuadLayerIndex l, Vector nodes) {
		int size = nodes.size();
		if (size == 0) {
			return;
		}
		Collections.sort(nodes, featureSorter);
		ShapeDatabase.loadFixedNodesFromNodes(l.dataPath, nodes);
		IndexEntry n;
		for (int i = 0; i < size; i++) {
			n = (IndexEntry) nodes.get(i);
			cachedFeatureCount += n.features.size();
		}
	}

	/**
	 * Overrides the threshold that getInstance derived from the memory class.
	 */
	void setMemoryLimit(int memoryLimitMb) {
		this.memoryLimitMb = memoryLimitMb;
	}

	/**
	 * Full query of a fixed layer through its quad index in ShapeDatabase. Each result triple is a
	 * signed node key, a block id and a block location; a node's feature vector is kept in
	 * leafByRowid under the absolute key and loaded only while it is empty. A non-negative key
	 * means its features are tested one by one against the envelope; a negative key means the
	 * whole vector is taken.
	 */
	private IFeatureClass queryFixedFeatureClass(String layerName,
			IEnvelope envelope) {
		if (layers == null) {
			return null;
		}

		QuadLayerIndex l = (QuadLayerIndex) layers.get(layerName);
		if (l == null) {
			return null;
		}
		// Shortcut for a map with a single layer that lies wholly inside the view: the second such
		// call returns the previous FeatureClass unchanged. Any view that does not contain the
		// layer resets the flag.
		if (layers.size() == 1 && l.extent.getXMin() >= envelope.getXMin()
				&& l.extent.getYMin() >= envelope.getYMin()
				&& l.extent.getXMax() <= envelope.getXMax()
				&& l.extent.getYMax() <= envelope.getYMax()) {
			// kept unless the layer has since dropped them (hidden or out of range)
			if (l.boundsCached && l.featureClass.getFeatureCount() > 0) {
				return l.featureClass;
			} else {
				l.boundsCached = true;
			}
		} else {
			l.boundsCached = false;
		}
		Vector featureBuffer = new Vector();
		int[] result = ShapeDatabase.quadIndexQueryUseWrap(l.quadIndex,
				envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
				envelope.getYMax(), true, true, true);
		// A one-element array makes size 1 / 3 = 0, so no nodes are scanned and the class ends up
		// empty.
		if (result == null) {
			result = new int[1];
			result[0] = 0;
		}

		Hashtable m = l.leafByRowid;
		Vector subNodesCache;
		int p;
		int size = result.length / 3;
		// An empty map means this layer has never been queried: the else branch creates every
		// vector and loads all blocks in one pass.
		if (!m.isEmpty()) {
			for (int i = 0; i < size; i++) {
				p = Math.abs(result[i * 3]);
				subNodesCache = (Vector) m.get(p);
				if (subNodesCache == null) {
					subNodesCache = new Vector();
					m.put(p, subNodesCache);
				}
				// Empty vectors, whether new or emptied by releaseCacheIfNeeded, are queued for
				// loading with their block id and location.
				if (subNodesCache.isEmpty()) {
					scratchIndexes.addElement(subNodesCache);
					scratchLayers.addElement(result[i * 3 + 1]); // block id
					scratchLayers.addElement(result[i * 3 + 2]); // block data
																	// location
					nodeCache.insert(subNodesCache);
				}
				// kept in result order: the sign of result[i * 3] is read below
				scratchNodes.addElement(subNodesCache);
			}
			// ShapeDatabase fills each vector in scratchIndexes from the matching pair in
			// scratchLayers.
			if (scratchLayers.size() > 0) {
				ShapeDatabase.loadFixedNodesFromList(l.dataPath, scratchIndexes,
						scratchLayers);
			}
		} else {
			for (int i = 0; i < size; i++) {
				p = Math.abs(result[i * 3]);
				subNodesCache = new Vector();
				m.put(p, subNodesCache);
				scratchNodes.addElement(subNodesCache);
				nodeCache.insert(subNodesCache);
			}
			ShapeDatabase.loadFixedNodesFromList(l.dataPath, scratchNodes, null); // load
																					// all
																					// blocks
		}

		IFeature f;
		int size2;
		size = scratchNodes.size();
		for (int i = 0; i < size; i++) {
			subNodesCache = (Vector) scratchNodes.elementAt(i);
			if ((subNodesCache == null) || subNodesCache.size() == 0) {
				continue;
			}
			// Vector i matches triple i of result only because every triple appended exactly one
			// vector above.
			if (result[i * 3] >= 0) {
				size2 = subNodesCache.size();
				for (int j = 0; j < size2; j++) {
					f = (IFeature) subNodesCache.elementAt(j);
					IEnvelope shapeEnvelope = f.getExtent();
					double minx;
					double miny;
					double maxx;
					double maxy;
					// A feature without an extent is taken to be a point and tested at its
					// coordinates.
					if (shapeEnvelope != null) {
						minx = shapeEnvelope.getXMin();
						miny = shapeEnvelope.getYMin();
						maxx = shapeEnvelope.getXMax();
						maxy = shapeEnvelope.getYMax();
					} else {
						IPoint pt = (IPoint) f.getShape();
						minx = maxx = pt.getX();
						miny = maxy = pt.getY();
					}
					// Strict overlap: a feature whose right edge equals the view's xmin is left
					// out.
					if ((maxx > envelope.getXMin())
							&& (minx < envelope.getXMax())
							&& (maxy > envelope.getYMin())
							&& (miny < envelope.getYMax())) {
						featureBuffer.addElement(f);
					}
				}
			} else {
				featureBuffer.addAll(subNodesCache);
			}
		}
		scratchNodes.clear();
		scratchLayers.clear();
		scratchIndexes.clear();
		// setFeatures replaces the contents of the layer's own FeatureClass, the same object that
		// every call returns.
		l.featureClass.setFeatures(featureBuffer);
		return l.featureClass;
	}

	/** 只返回最新范围增量导致的列表变更 */
	IFeatureClass queryFixedFeatureClassDelta(String layerName,
			IEnvelope envelope, IEnvelope last) {
		// Incremental fixed-layer query for a pan. Only features in the newly exposed strips go
		// into the FeatureClass, while other features inside the view that the index reports go to
		// overflowFeatures for flushLayerFeatures to append. Scratch lists and treeBounds are
		// shared with the other queries.
		if (layers == null) {
			return null;
		}
		// && binds tighter than ||: an unmoved view, or any change of width such as a zoom, falls
		// back to the full query.
		if (envelope.getXMin() == last.getXMin()
				&& envelope.getXMax() == last.getXMax()
				&& envelope.getYMin() == last.getYMin()
				|| envelope.getWidth() != last.getWidth()) {
			return queryFixedFeatureClass(layerName, envelope);
		}
		QuadLayerIndex l = (QuadLayerIndex) layers.get(layerName);
		IFeature f;
		double f_minx, f_miny, f_maxx, f_maxy;
		// 生成两个增量部分的区域组
		float dx = (float) (envelope.getXMin() - last.getXMin());
		float dy = (float) (envelope.getYMin() - last.getYMin());
		float uminx = 0, uminy = 0, umaxx = 0, umaxy = 0;
		float lminx = 0, lminy = 0, lmaxx = 0, lmaxy = 0;
		// 分别为X、Y同时正方向、负方向、X正Y负方向、X负Y正方向
		if (dx > 0 && dy > 0) {
			// Diagonal moves split the new area into two strips: U spans the new view's full width
			// beyond the old y edge, and L covers the new x range beside the old view. Example:
			// last (0,0)-(10,10) and new (2,3)-(12,13) give U x 2..12, y 10..13, L x 10..12, y
			// 3..10, and treeBounds (-max,-max,10,10).
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			lminx = (float) last.getXMax();
			lmaxx = umaxx;
			lminy = (float) envelope.getYMin();
			lmaxy = uminy;

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = last.getXMax();
			treeBounds[3] = last.getYMax();

		} else if (dx < 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			lminx = uminx;
			lmaxx = (float) last.getXMin();
			lminy = umaxy;
			lmaxy = (float) envelope.getYMax();

			treeBounds[0] = last.getXMin();
			treeBounds[1] = last.getYMin();
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx > 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			lminx = (float) last.getXMax();
			lmaxx = umaxx;
			lminy = umaxy;
			lmaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = last.getYMin();
			treeBounds[2] = last.getXMax();
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx < 0 && dy > 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			lminx = uminx;
			lmaxx = (float) last.getXMin();
			lminy = (float) envelope.getYMin();
			lmaxy = uminy;

			treeBounds[0] = last.getXMin();
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = last.getYMax();
		}
		// 分别处理X、Y增量为零的四个方向
		else if (dx > 0 && dy == 0) {
			// A move along one axis leaves a single strip U, and L stays unused. Example: last
			// (0,0)-(10,10) and new (4,0)-(14,10) give U x 10..14, y 0..10 and treeBounds
			// (-max,-max,10,+max).
			uminx = (float) last.getXMax();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = last.getXMax();
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx < 0 && dy == 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) last.getXMin();
			uminy = (float) envelope.getYMin();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = last.getXMin();
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx == 0 && dy > 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = last.getYMax();
		} else if (dx == 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = last.getYMin();
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		}
		// 检索增量部分要素id
		int[] result = ShapeDatabase.quadIndexQueryUseWrap2(l.quadIndex,
				envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
				envelope.getYMax(), true, true, true, treeBounds[0],
				treeBounds[1], treeBounds[2], treeBounds[3]);
		// The layout differs from the full query: result[0] holds the triple count, triples start
		// at index 1, and any entries after them are further node keys, handled after clipping.
		if (result == null) {
			result = new int[1];
			result[0] = 0;
		}

		// 装载经过增量部分裁剪后的要素
		Hashtable m = l.leafByRowid;
		Vector subNodesCache;
		int p;
		int size = result[0];
		if (!m.isEmpty()) {
			for (int i = 0; i < size; i++) {
				p = Math.abs(result[i * 3 + 1]);
				subNodesCache = (Vector) m.get(p);
				if (subNodesCache == null) {
					subNodesCache = new Vector();
					m.put(p, subNodesCache);
				}
				// Vectors still to load collect in scratchIndexes, and loaded ones go straight to
				// scratchNodes. Appending scratchIndexes afterwards gives every vector once but
				// not in result order, so the clipping below ignores key signs.
				if (subNodesCache.isEmpty()) {
					scratchIndexes.addElement(subNodesCache);
					scratchLayers.addElement(result[i * 3 + 2]); // block id
					scratchLayers.addElement(result[i * 3 + 3]); // block data
																	// location
					nodeCache.insert(subNodesCache);
				} else {
					scratchNodes.addElement(subNodesCache);
				}
			}
			if (scratchLayers.size() > 0) {
				ShapeDatabase.loadFixedNodesFromList(l.dataPath, scratchIndexes,
						scratchLayers);
			}
			scratchNodes.addAll(scratchIndexes);
		} else {
			// First query of this layer: every vector is new, and all blocks are loaded in one
			// pass.
			for (int i = 0; i < size; i++) {
				p = Math.abs(result[i * 3 + 1]);
				subNodesCache = new Vector();
				m.put(p, subNodesCache);
				scratchNodes.addElement(subNodesCache);
				nodeCache.insert(subNodesCache);
			}
			ShapeDatabase.loadFixedNodesFromList(l.dataPath, scratchNodes, null); // load
																					// all
																					// blocks
		}
		int size2;
		// Strips are padded by a twentieth of the view size: a view 200 units wide pads x by 10.
		float extendX = (float) (envelope.getWidth() / 20.0);
		float extendY = (float) (envelope.getHeight() / 20.0);
		// overflowFeatures is rebuilt on every call from features inside the view but outside the
		// padded strips.
		Vector overflowList = l.overflowFeatures;
		overflowList.clear();
		double basex1 = envelope.getXMin();
		double basey1 = envelope.getYMin();
		double basex2 = envelope.getXMax();
		double basey2 = envelope.getYMax();
		Vector featureBuffer = new Vector();
		size = scratchNodes.size();
		if (dx != 0 && dy != 0) {
			float clipUMinX = uminx - extendX;
			float clipUMaxX = umaxx + extendX;
			float clipLMinX = lminx - extendX;
			float clipLMaxX = lmaxx + extendX;
			// When the strips share a y edge (lmaxy was set to uminy, or lminy to umaxy), U is
			// padded on both y sides and L is shifted by extendY away from U, so the padded U
			// covers the seam. Example: with extendY 10 and a shared edge at 100, U starts at 90
			// and L now ends at 90.
			if (lmaxy == uminy) {
				uminy -= extendY;
				umaxy += extendY;

				lminy -= extendY;
				lmaxy -= extendY;
			} else if (lminy == umaxy) {
				uminy -= extendY;
				umaxy += extendY;

				lminy += extendY;
				lmaxy += extendY;
			}
			for (int i = 0; i < size; i++) {
				subNodesCache = (Vector) scratchNodes.elementAt(i);
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				size2 = subNodesCache.size();
				for (int j = 0; j < size2; j++) {
					f = (IFeature) subNodesCache.elementAt(j);
					IEnvelope shapeEnvelope = f.getExtent();
					if (shapeEnvelope != null) {
						f_minx = shapeEnvelope.getXMin();
						f_miny = shapeEnvelope.getYMin();
						f_maxx = shapeEnvelope.getXMax();
						f_maxy = shapeEnvelope.getYMax();
					} else {
						IPoint pt = (IPoint) f.getShape();
						f_minx = f_maxx = pt.getX();
						f_miny = f_maxy = pt.getY();
					}
					// A feature is kept if it strictly overlaps either padded strip; otherwise it
					// becomes overflow if it strictly overlaps the whole view; the rest are
					// dropped.
					if ((f_maxx > clipUMinX) && (f_minx < clipUMaxX)
							&& (f_maxy > uminy) && (f_miny < umaxy)
							|| (f_maxx > clipLMinX) && (f_minx < clipLMaxX)
							&& (f_maxy > lminy) && (f_miny < lmaxy)) {
						featureBuffer.addElement(f); // 裁剪后的要素
					}
					// 增量部分外侧要素(溢出要素)
					else if ((f_maxx > basex1) && (f_minx < basex2)
							&& (f_maxy > basey1) && (f_miny < basey2)) {
						overflowList.addElement(f);
					}
				}
			}
		} else {
			// The single strip is padded on all four sides, so for an x move the y padding reaches
			// past the view.
			float clipMinX = uminx - extendX;
			float clipMaxX = umaxx + extendX;
			float clipMinY = uminy - extendY;
			float clipMaxY = umaxy + extendY;
			for (int i = 0; i < size; i++) {
				subNodesCache = (Vector) scratchNodes.elementAt(i);
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				size2 = subNodesCache.size();
				for (int j = 0; j < size2; j++) {
					f = (IFeature) subNodesCache.elementAt(j);
					IEnvelope shapeEnvelope = f.getExtent();
					if (shapeEnvelope != null) {
						f_minx = shapeEnvelope.getXMin();
						f_miny = shapeEnvelope.getYMin();
						f_maxx = shapeEnvelope.getXMax();
						f_maxy = shapeEnvelope.getYMax();
					} else {
						IPoint pt = (IPoint) f.getShape();
						f_minx = f_maxx = pt.getX();
						f_miny = f_maxy = pt.getY();
					}
					if ((f_maxx > clipMinX) && (f_minx < clipMaxX)
							&& (f_maxy > clipMinY) && (f_miny < clipMaxY)) {
						featureBuffer.addElement(f); // 裁剪后的要素
					}
					// 增量部分外侧要素(溢出要素)
					else if ((f_maxx > basex1) && (f_minx < basex2)
							&& (f_maxy > basey1) && (f_miny < basey2)) {
						overflowList.addElement(f);
					}
				}
			}
		}
		// 如果没有要素传入的featureClass中
		if (featureBuffer.size() == 0) {
			// With nothing new in the strips, overflow takes the class's current features, so a
			// later flushLayerFeatures puts them back after setFeatures empties the class.
			overflowList.clear();
			Vector vector = l.featureClass.getFeatureArray();
			if (vector != null) {
				overflowList.addAll(vector);
			}
		}
		int restCount;
		// Runs only when the strips produced features. Entries after the triples are extra node
		// keys: a 10-element result with 2 triples leaves 10 - 1 - 6 = 3 keys starting at index 7.
		// Non-negative keys have each feature tested against the whole view; negative keys send
		// the whole vector to overflow.
		if (featureBuffer.size() > 0 && (restCount = result.length - 1 - size * 3) > 0) {
			int start = result.length - restCount;
			int index;
			for (int i = 0; i < restCount; i++) {
				index = result[start + i];
				// These keys are only looked up; a vector not yet loaded, or emptied by a release,
				// is skipped rather than read.
				subNodesCache = (Vector) l.leafByRowid.get(Math.abs(index));
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				if (index >= 0) {
					size2 = subNodesCache.size();
					for (int j = 0; j < size2; j++) {
						f = (IFeature) subNodesCache.elementAt(j);
						IEnvelope shapeEnvelope = f.getExtent();
						if (shapeEnvelope != null) {
							f_minx = shapeEnvelope.getXMin();
							f_miny = shapeEnvelope.getYMin();
							f_maxx = shapeEnvelope.getXMax();
							f_maxy = shapeEnvelope.getYMax();
						} else {
							IPoint pp = (IPoint) f.getShape();
							f_minx = f_maxx = pp.getX();
							f_miny = f_maxy = pp.getY();
						}
						if ((f_maxx > basex1) && (f_minx < basex2)
								&& (f_maxy > basey1) && (f_miny < basey2)) {
							overflowList.addElement(f);
						}
					}
				} else {
					overflowList.addAll(subNodesCache);
				}
			}
		}
		scratchNodes.clear();
		scratchLayers.clear();
		scratchIndexes.clear();
		// The class now holds only the strip features.
		l.featureClass.setFeatures(featureBuffer);
		return l.featureClass;
	}

	/**
	 * Appends the overflow gathered by the last delta query on this layer to its FeatureClass; the
	 * layer must exist.
	 */
	IFeatureClass flushLayerFeatures(String layerName) {
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		layer.featureClass.addFeatures(layer.overflowFeatures);
		return layer.featureClass;
	}

	/**
	 * Full query of a layer. In file-index mode it is the fixed-layer query; otherwise it walks
	 * the RootEntry tree, loads entries that have stored data but no features yet, and filters
	 * them against the envelope.
	 */
	IFeatureClass queryFeatureClass(String layerName, IEnvelope envelope) {
		if (useFileIndex) {
			return queryFixedFeatureClass(layerName, envelope);
		}
		if (layers == null) {
			return null;
		}
		QuadLayerIndex l = (QuadLayerIndex) layers.get(layerName);
		if (layers.size() == 1 && l.extent.getXMin() >= envelope.getXMin()
				&& l.extent.getYMin() >= envelope.getYMin()
				&& l.extent.getXMax() <= envelope.getXMax()
				&& l.extent.getYMax() <= envelope.getYMax()) {
			// kept unless the layer has since dropped them (hidden or out of range)
			if (l.boundsCached && l.featureClass.getFeatureCount() > 0) {
				return l.featureClass;
			} else {
				l.boundsCached = true;
			}
		} else {
			l.boundsCached = false;
		}
		Vector featureBuffer = new Vector();
		if (l == null) {
			return null;
		}

		// collectEntries fills nodeList, which is reused per layer, with the tree entries meeting
		// the bounds.
		RootEntry root = l.treeRoot;
		if (l.nodeList == null) {
			l.nodeList = new Vector();
		} else {
			l.nodeList.clear();
		}
		double[] bounds = new double[4];
		bounds[0] = envelope.getXMin();
		bounds[1] = envelope.getYMin();
		bounds[2] = envelope.getXMax();
		bounds[3] = envelope.getYMax();
		root.collectEntries(root, bounds, l.nodeList);
		int size = l.nodeList.size();
		try {
			Vector nodesCache = new Vector();
			IndexEntry node;
			for (int i = 0; i < size; i++) {
				node = (IndexEntry) l.nodeList.elementAt(i);
				// Entries with length 0 have nothing stored, and filled ones are reused as they
				// are.
				if (node.length != 0) {
					if (node.features == null || node.features.size() == 0) {
						nodesCache.add(node);
						nodeCache.insert(node.features);
					}
				}
			}
			// Errors while loading are printed, and the query goes on with whatever was loaded.
			loadLayerNodes(l, nodesCache);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IFeature f;
		Vector featureList;
		double minx, miny, maxx, maxy;
		for (int i = 0; i < size; i++) {
			IndexEntry node = (IndexEntry) l.nodeList.elementAt(i);
			featureList = node.features;
			if ((featureList == null) || (featureList.size() == 0)) {
				continue;
			}
			// An entry wholly inside the view contributes all its features untested; others are
			// tested feature by feature with strict overlap.
			if ((node.bounds[0] >= envelope.getXMin())
					&& (node.bounds[1] >= envelope.getYMin())
					&& (node.bounds[2] <= envelope.getXMax())
					&& (node.bounds[3] <= envelope.getYMax())) {
				featureBuffer.addAll(node.features); // 不需要判定范围
			} else {
				int size2 = featureList.size();
				for (int j = 0; j < size2; j++) {
					f = (IFeature) featureList.elementAt(j);
					IEnvelope shapeEnvelope = f.getExtent();
					if (shapeEnvelope != null) {
						minx = shapeEnvelope.getXMin();
						miny = shapeEnvelope.getYMin();
						maxx = shapeEnvelope.getXMax();
						maxy = shapeEnvelope.getYMax();
					} else {
						IPoint p = (IPoint) f.getShape();
						minx = maxx = p.getX();
						miny = maxy = p.getY();
					}
					if ((maxx > envelope.getXMin())
							&& (minx < envelope.getXMax())
							&& (maxy > envelope.getYMin())
							&& (miny < envelope.getYMax())) {
						featureBuffer.addElement(f); // 需要判定范围
					}
				}
			}
		}
		l.featureClass.setFeatures(featureBuffer);
		return l.featureClass;
	}

	/**
	 * Counts the rows of any table, whose name is trimmed and bracketed. A null name gives 0, and
	 * so does a missing table, since the query error is caught.
	 */
	private int countRows(String layerName) {
		if (layerName == null) {
			return 0;
		}
		int count = 0;
		Cursor c = null;
		try {
			String sql = "select count(*) as c from [" + layerName.trim()
					+ "]";
			c = database.rawQuery(sql, null);
			if (c.moveToNext()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			return 0;
		}
		c.close();
		return count;
	}

	/**
	 * Rebuilds each layer's quad tree from its idx_<layer>_node table. Rows are read in pages of
	 * 1000 rowids, at most 10000 pages, stopping at the first empty page. Node ids number the tree
	 * breadth-first with 0 as the root, and each node is attached to its parent as child 0 to 3 by
	 * its offset from the parent's first child id.
	 */
	private void loadLayerTrees() {
		String layerName;
		int id;
		float[] bounds;
		IndexLeaf leaf;
		IndexLeaf parent;
		byte[] dataBytes;
		int pid;
		boolean shouldContinue;
		Hashtable map = new Hashtable();
		String table;
		SQLiteDatabase db;
		Cursor c;
		Enumeration it = layers.keys();
		while (it.hasMoreElements()) {
			layerName = (String) it.nextElement();
			// 载入图层索引树
			table = String.format("[idx_%s_node]", layerName);
			// Page i covers rowids i*1000+1 to (i+1)*1000, e.g. page 2 reads 2001..3000; a whole
			// empty page of rowids ends the read early.
			for (int i = 0; i < 10000; i++) {
				db = database;
				c = db.query(table, null, String.format(
						"rowid>%d and rowid<=%d", Integer.valueOf(i * 1000),
						Integer.valueOf(1000 * (i + 1))), null, null, null,
						null);
				shouldContinue = false;
				while (c.moveToNext()) {
					shouldContinue = true;
					// Columns 0 to 5 are the id, the four bounds and the oid blob, matching the
					// table made by createLayer.
					id = c.getInt(0);
					bounds = new float[4];
					bounds[0] = c.getFloat(1);
					bounds[1] = c.getFloat(2);
					bounds[2] = c.getFloat(3);
					bounds[3] = c.getFloat(4);
					dataBytes = c.getBlob(5);
					// Rows can arrive in any order: a node met first as a parent is created
					// without bounds or data, then filled in when its own row is read.
					if (id != 0) {
						leaf = (IndexLeaf) map.get(id);
						if (leaf != null) {
							leaf.setBounds(bounds);
							leaf.setBlob(dataBytes);
						} else {
							// The level is floor(log(3*id + 1) / log 4): id 3 gives floor(1.66) =
							// 1, and id 10 gives floor(2.48) = 2.
							leaf = new IndexLeaf(id, bounds, dataBytes,
									(byte) (int) Math
											.floor(Math.log(id * 3 + 1)
													/ Math.log(4.0)));
							map.put(id, leaf);
						}
						pid = leaf.getParentId();
						parent = (IndexLeaf) map.get(pid);
						// A missing parent becomes a placeholder one level up, or the RootLeaf
						// when the parent id is 0.
						if (parent == null) {
							if (pid != 0) {
								parent = new IndexLeaf(pid, null, null, (byte) (leaf
										.getLevel() - 1));
							} else {
								parent = new RootLeaf(null, null);
							}
							map.put(pid, parent);
						}
						// The offset from the parent's first child picks the slot; any offset
						// outside 0 to 3 leaves the node unattached.
						switch (id - parent.getFirstChildId()) {
						case 0:
							parent.child0 = leaf;
							break;
						case 1:
							parent.child1 = leaf;
							break;
						case 2:
							parent.child2 = leaf;
							break;
						case 3:
							parent.child3 = leaf;
							break;
						default:
							break;
						}
					} else {
						// Row id 0 is the root; a placeholder root made earlier for its children
						// is filled in place.
						parent = (IndexLeaf) map.get(id);
						if (parent != null) {
							parent.setBounds(bounds);
							parent.setBlob(dataBytes);
						} else {
							parent = new RootLeaf(bounds, dataBytes);
							map.put(id, parent);
						}
					}
				}
				c.close();
				if (!shouldContinue) {
					break;
				}
			}
			LayerIndex l = (LayerIndex) layers.get(layerName);
			// A table with no root row and no children of the root leaves rootNode null. The map
			// is cleared so the next layer starts empty.
			l.rootNode = (RootLeaf) map.get(0);
			map.clear();
		}
	}

	/**
	 * Adds the Java heap in use to the usage ShapeDatabase reports, in MB. Above memoryLimitMb it
	 * removes half of the queued vectors, releases their wrapped geometries and empties them.
	 * Example: 40 MB of heap plus 15 MB reported exceeds a 51 MB limit.
	 */
	void releaseCacheIfNeeded(IEnvelope extent) {
		float usedMemeory = (runtime.totalMemory() - runtime.freeMemory())
				/ 1024f / 1024f + ShapeDatabase.getUsedMemory() / 1024f
				/ 1024f;
		if (usedMemeory > memoryLimitMb) {
			// Half is taken from the queue size at this moment; e.g. 300 queued vectors lose 150.
			int size = nodeCache.getSize() / 2;
			Vector vector;
			IGeometry g;
			for (int i = 0; i < size; i++) {
				vector = (Vector) nodeCache.remove();
				if (!vector.isEmpty()) {
					int featureCount = vector.size();
					for (int j = 0; j < featureCount; j++) {
						g = ((IFeature) vector.get(j)).getShape();
						if (g instanceof IWrappedGeometry) {
							((IWrappedGeometry) g).release();
						}
					}
				}
				// Emptied vectors stay referenced by leaves and leafByRowid, and the queries treat
				// an empty vector as unloaded, so they are read again when next needed.
				vector.clear();
			}
			System.out.println("usedMemeory=" + usedMemeory + " clear up");
		}
	}

	/**
	 * Clears instance first, so a second call returns at once and the next getInstance builds a
	 * new store. It then releases every cached geometry, frees the ShapeDatabase indexes in
	 * file-index mode and closes the database.
	 */
	void close() {
		if (instance == null) {
			return;
		}
		instance = null;
		Object o;
		while ((o = nodeCache.remove()) != null) {
			Vector objs = (Vector) o;
			if (!objs.isEmpty()) {
				int featureCount = objs.size();
				for (int j = 0; j < featureCount; j++) {
					IGeometry g = ((IFeature) objs.get(j)).getShape();
					if (g instanceof IWrappedGeometry) {
						((IWrappedGeometry) g).release();
					}
				}
			}
			objs.clear();
		}
		nodeCache.clear();
		Enumeration it = layers.elements();
		LayerIndex l;
		while (it.hasMoreElements()) {
			l = (LayerIndex) it.nextElement();
			if (l instanceof QuadLayerIndex) {
				QuadLayerIndex ql = (QuadLayerIndex) l;
				if (useFileIndex) {
					ShapeDatabase.releaseIndex(ql.quadIndex);
				}
			}
		}
		try {
			// layers and nodeCache are set to null only when closing the database does not throw.
			database.close();
			opened = false;
			this.layers = null;
			nodeCache = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 只返回最新范围增量导致的列表变更 */
	IFeatureClass queryFeatureClassDelta(String layerName,
			IEnvelope envelope, IEnvelope last) {
		// Incremental query over the SQLite-backed tree, using the same strip scheme as
		// queryFixedFeatureClassDelta. It differs in three ways: its fallback is
		// queryFixedFeatureClassFull, it finds and loads nodes through the RootLeaf tree, and it
		// keeps leaves wholly inside the padded strips without testing their features.
		if (layers == null) {
			return null;
		}
		if (envelope.getXMin() == last.getXMin()
				&& envelope.getXMax() == last.getXMax()
				&& envelope.getYMin() == last.getYMin()
				|| envelope.getWidth() != last.getWidth()) {
			return queryFixedFeatureClassFull(layerName, envelope);
		}
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		if (layer == null) {
			return null;
		}
		// Set for the edits that later rely on currentTable.
		currentTable = layerName;
		IFeature f;
		RootLeaf root;
		double f_minx, f_miny, f_maxx, f_maxy;
		// 生成两个增量部分的区域组
		float dx = (float) (envelope.getXMin() - last.getXMin());
		float dy = (float) (envelope.getYMin() - last.getYMin());
		float uminx = 0, uminy = 0, umaxx = 0, umaxy = 0;
		float lminx = 0, lminy = 0, lmaxx = 0, lmaxy = 0;
		// 分别为X、Y同时正方向、负方向、X正Y负方向、X负Y正方向
		if (dx > 0 && dy > 0) {
			// Same eight cases and strip values as in queryFixedFeatureClassDelta.
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			lminx = (float) last.getXMax();
			lmaxx = umaxx;
			lminy = (float) envelope.getYMin();
			lmaxy = uminy;

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = last.getXMax();
			treeBounds[3] = last.getYMax();

		} else if (dx < 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			lminx = uminx;
			lmaxx = (float) last.getXMin();
			lminy = umaxy;
			lmaxy = (float) envelope.getYMax();

			treeBounds[0] = last.getXMin();
			treeBounds[1] = last.getYMin();
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx > 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			lminx = (float) last.getXMax();
			lmaxx = umaxx;
			lminy = umaxy;
			lmaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = last.getYMin();
			treeBounds[2] = last.getXMax();
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx < 0 && dy > 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			lminx = uminx;
			lmaxx = (float) last.getXMin();
			lminy = (float) envelope.getYMin();
			lmaxy = uminy;

			treeBounds[0] = last.getXMin();
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = last.getYMax();
		}
		// 分别处理X、Y增量为零的四个方向
		else if (dx > 0 && dy == 0) {
			uminx = (float) last.getXMax();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = last.getXMax();
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx < 0 && dy == 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) last.getXMin();
			uminy = (float) envelope.getYMin();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = last.getXMin();
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		} else if (dx == 0 && dy > 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) last.getYMax();
			umaxy = (float) envelope.getYMax();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = -Float.MAX_VALUE;
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = last.getYMax();
		} else if (dx == 0 && dy < 0) {
			uminx = (float) envelope.getXMin();
			umaxx = (float) envelope.getXMax();
			uminy = (float) envelope.getYMin();
			umaxy = (float) last.getYMin();

			treeBounds[0] = -Float.MAX_VALUE;
			treeBounds[1] = last.getYMin();
			treeBounds[2] = Float.MAX_VALUE;
			treeBounds[3] = Float.MAX_VALUE;
		}
		root = layer.rootNode;
		if (layer.leafNodes == null) {
			layer.leafNodes = new Vector(4000);
		} else {
			layer.leafNodes.clear();
		}
		queryBounds[0] = envelope.getXMin();
		queryBounds[1] = envelope.getYMin();
		queryBounds[2] = envelope.getXMax();
		queryBounds[3] = envelope.getYMax();
		// collectLeavesClipped fills leafNodes with the leaves to load and clip, and leaves with
		// further leaves that are used only if already loaded.
		Vector leaves = new Vector();
		root.collectLeavesClipped(root, queryBounds, layer.leafNodes,
				treeBounds, leaves);
		int fieldCount;
		int size = layer.leafNodes.size();
		idxTable.clear();
		sqlBuffer.setLength(0);
		sqlBuffer.append("[");
		sqlBuffer.append(layerName);
		sqlBuffer.append("]");
		String table = sqlBuffer.toString();
		// 首先整理出需要读取的节点
		IndexLeaf leaf;
		Vector subNodesCache;
		// Only leaves with no features yet but a non-empty oid list are loaded, and each is queued
		// in nodeCache.
		if (useFileIndex) {
			Vector cachingLeaves = new Vector();
			for (int j = 0; j < size; j++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(j);
				subNodesCache = leaf.features;
				int[] ids;
				if (subNodesCache.size() == 0 && (ids = leaf.getIndexes()) != null
						&& ids.length != 0) {
					cachingLeaves.add(leaf);
					nodeCache.insert(subNodesCache);
					cachedFeatureCount += ids.length;
				}
			}
			// In file-index mode, ShapeDatabase fills the leaves by layer and name field.
			ShapeDatabase.loadNodes(layerName, layer.nameField, cachingLeaves);
		} else {
			// In SQLite mode, every needed rowid is mapped to its leaf, and rows are then read in
			// batches.
			for (int j = 0; j < size; j++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(j);
				subNodesCache = leaf.features;
				int[] ids;
				if (subNodesCache.size() == 0 && (ids = leaf.getIndexes()) != null
						&& ids.length != 0) {
					int l = ids.length;
					for (int k = 0; k < l; k++) {
						idxTable.put(ids[k], leaf);
					}
					nodeCache.insert(subNodesCache);
					cachedFeatureCount += ids.length;
				}
			}
			// Rowids go in batches of at most 300 bound parameters: 650 rowids take three queries
			// of 300, 300 and 50.
			String[] selectionArgs = new String[300];
			Enumeration it = idxTable.keys();
			while (it.hasMoreElements()) {
				sqlBuffer.setLength(0);
				sqlBuffer.append("rowid in (");
				int i;
				for (i = 0; i < 300 && it.hasMoreElements(); i++) {
					int idx = (Integer) it.nextElement();
					sqlBuffer.append('?');
					selectionArgs[i] = Integer.toString(idx);
					sqlBuffer.append(",");
				}
				// Drops the comma after the last placeholder, giving e.g. rowid in (?,?,?).
				sqlBuffer.deleteCharAt(sqlBuffer.length() - 1);
				sqlBuffer.append(")");
				String[] arg = new String[i];
				System.arraycopy(selectionArgs, 0, arg, 0, i);
				Cursor cursor;
				// Without a name field, only rowid and shape are read, and features get a null
				// name.
				if (layer.nameField == null) {
					String[] param = { "rowid", "shape" };
					cursor = database.query(table, param, sqlBuffer.toString(),
							arg, null, null, null);
					while (cursor.moveToNext()) {
						int idx = cursor.getInt(0);
						byte[] wkb = cursor.getBlob(1);
						((IndexLeaf) idxTable.get(idx)).features.addElement(new Feature(
								ShapeDatabase.bytesToGeometry0(wkb), null, idx,
								0, 0));
					}
					cursor.close();
					continue;
				}
				String[] param = { "rowid", "shape", layer.nameField };
				cursor = database.query(table, param, sqlBuffer.toString(),
						arg, null, null, null);
				while (cursor.moveToNext()) {
					int idx = cursor.getInt(0);
					byte[] wkb = cursor.getBlob(1);
					((IndexLeaf) idxTable.get(idx)).features.addElement(new Feature(
							ShapeDatabase.bytesToGeometry0(wkb), cursor
									.getString(2), idx, 0, 0));
				}
				cursor.close();
			}
		}
		int size2;
		float extendX = (float) (envelope.getWidth() / 20.0);
		float extendY = (float) (envelope.getHeight() / 20.0);
		Vector overflowList = layer.overflowFeatures;
		overflowList.clear();
		double basex1 = envelope.getXMin();
		double basey1 = envelope.getYMin();
		double basex2 = envelope.getXMax();
		double basey2 = envelope.getYMax();
		Vector featureBuffer = new Vector();
		if (dx != 0 && dy != 0) {
			float clipUMinX = uminx - extendX;
			float clipUMaxX = umaxx + extendX;
			float clipLMinX = lminx - extendX;
			float clipLMaxX = lmaxx + extendX;
			if (lmaxy == uminy) {
				uminy -= extendY;
				umaxy += extendY;

				lminy -= extendY;
				lmaxy -= extendY;
			} else if (lminy == umaxy) {
				uminy -= extendY;
				umaxy += extendY;

				lminy += extendY;
				lmaxy += extendY;
			}
			for (int i = 0; i < size; i++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(i);
				subNodesCache = leaf.features;
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				// A leaf wholly inside either padded strip is taken whole; otherwise its features
				// are tested one by one, as in the fixed version.
				if ((leaf.bounds[0] >= clipUMinX && leaf.bounds[1] >= uminy
						&& leaf.bounds[2] <= clipUMaxX && leaf.bounds[3] <= umaxy)
						|| (leaf.bounds[0] >= clipLMinX && leaf.bounds[1] >= lminy
								&& leaf.bounds[2] <= clipLMaxX && leaf.bounds[3] <= lmaxy)) {
					featureBuffer.addAll(leaf.features); // 不需要判定范围
				} else {
					size2 = subNodesCache.size();
					for (int j = 0; j < size2; j++) {
						f = (IFeature) subNodesCache.elementAt(j);
						IEnvelope shapeEnvelope = f.getExtent();
						if (shapeEnvelope != null) {
							f_minx = shapeEnvelope.getXMin();
							f_miny = shapeEnvelope.getYMin();
							f_maxx = shapeEnvelope.getXMax();
							f_maxy = shapeEnvelope.getYMax();
						} else {
							IPoint p = (IPoint) f.getShape();
							f_minx = f_maxx = p.getX();
							f_miny = f_maxy = p.getY();
						}
						if ((f_maxx > clipUMinX) && (f_minx < clipUMaxX)
								&& (f_maxy > uminy) && (f_miny < umaxy)
								|| (f_maxx > clipLMinX) && (f_minx < clipLMaxX)
								&& (f_maxy > lminy) && (f_miny < lmaxy)) {
							featureBuffer.addElement(f); // 裁剪后的要素
						}
						// 增量部分外侧要素(溢出要素)
						else if ((f_maxx > basex1) && (f_minx < basex2)
								&& (f_maxy > basey1) && (f_miny < basey2)) {
							overflowList.addElement(f);
						}
					}
				}
			}
		} else {
			float clipMinX = uminx - extendX;
			float clipMaxX = umaxx + extendX;
			float clipMinY = uminy - extendY;
			float clipMaxY = umaxy + extendY;
			for (int i = 0; i < size; i++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(i);
				subNodesCache = leaf.features;
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				if ((leaf.bounds[0] >= clipMinX) && (leaf.bounds[1] >= clipMinY)
						&& (leaf.bounds[2] <= clipMaxX)
						&& (leaf.bounds[3] <= clipMaxY)) {
					featureBuffer.addAll(leaf.features); // 不需要判定范围
				} else {
					size2 = subNodesCache.size();
					for (int j = 0; j < size2; j++) {
						f = (IFeature) subNodesCache.elementAt(j);
						IEnvelope shapeEnvelope = f.getExtent();
						if (shapeEnvelope != null) {
							f_minx = shapeEnvelope.getXMin();
							f_miny = shapeEnvelope.getYMin();
							f_maxx = shapeEnvelope.getXMax();
							f_maxy = shapeEnvelope.getYMax();
						} else {
							IPoint p = (IPoint) f.getShape();
							f_minx = f_maxx = p.getX();
							f_miny = f_maxy = p.getY();
						}
						if ((f_maxx > clipMinX) && (f_minx < clipMaxX)
								&& (f_maxy > clipMinY) && (f_miny < clipMaxY)) {
							featureBuffer.addElement(f); // 裁剪后的要素
						}
						// 增量部分外侧要素(溢出要素)
						else if ((f_maxx > basex1) && (f_minx < basex2)
								&& (f_maxy > basey1) && (f_miny < basey2)) {
							overflowList.addElement(f);
						}
					}
				}
			}
		}
		// 如果没有要素传入的featureClass中
		if (featureBuffer.size() == 0) {
			overflowList.clear();
			Vector vector = layer.featureClass.getFeatureArray();
			if (vector != null) {
				overflowList.addAll(vector);
			}
		}
		// fieldCount is reused as the count of the extra leaves. Those wholly inside the view are
		// added to the result, not to overflow; for the rest, each feature overlapping the view
		// goes to overflow.
		if (featureBuffer.size() > 0 && (fieldCount = leaves.size()) > 0) // 存在溢出要素时
		{
			for (int i = 0; i < fieldCount; i++) {
				leaf = (IndexLeaf) leaves.elementAt(i);
				subNodesCache = leaf.features;
				if ((subNodesCache == null) || subNodesCache.size() == 0) {
					continue;
				}
				if (leaf.bounds[0] >= basex1 && leaf.bounds[1] >= basey1
						&& leaf.bounds[2] <= basex2
						&& leaf.bounds[3] <= basey2) {
					featureBuffer.addAll(leaf.features); // 不需要判定范围
				} else {
					// 增量部分外侧要素(溢出要素)
					size2 = subNodesCache.size();
					for (int j = 0; j < size2; j++) {
						f = (IFeature) subNodesCache.elementAt(j);
						IEnvelope shapeEnvelope = f.getExtent();
						if (shapeEnvelope != null) {
							f_minx = shapeEnvelope.getXMin();
							f_miny = shapeEnvelope.getYMin();
							f_maxx = shapeEnvelope.getXMax();
							f_maxy = shapeEnvelope.getYMax();
						} else {
							IPoint p = (IPoint) f.getShape();
							f_minx = f_maxx = p.getX();
							f_miny = f_maxy = p.getY();
						}
						if ((f_maxx > basex1) && (f_minx < basex2)
								&& (f_maxy > basey1) && (f_miny < basey2)) {
							overflowList.addElement(f);
						}
					}
				}
			}
		}
		layer.featureClass.setFeatures(featureBuffer);
		return layer.featureClass;
	}

	/** 返回指定图层在范围内的要素集合 */
	IFeatureClass queryFixedFeatureClassFull(String layerName,
			IEnvelope envelope) {
		// Full query over the SQLite-backed tree. It collects the leaves meeting the envelope,
		// loads empty ones as queryFeatureClassDelta does and filters them; the delta query also
		// uses it as its fallback.
		if (layers == null) {
			return null;
		}

		LayerIndex layer = (LayerIndex) layers.get(layerName);
		if (layer == null) {
			return null;
		}
		// Same single-layer shortcut as the fixed query, keyed on the layer's boundsCached flag,
		// which updateNode clears after edits.
		if (layers.size() == 1 && layer.extent.getXMin() >= envelope.getXMin()
				&& layer.extent.getYMin() >= envelope.getYMin()
				&& layer.extent.getXMax() <= envelope.getXMax()
				&& layer.extent.getYMax() <= envelope.getYMax()) {
			// kept unless the layer has since dropped them (hidden or out of range)
			if (layer.boundsCached && layer.featureClass.getFeatureCount() > 0) {
				return layer.featureClass;
			} else {
				layer.boundsCached = true;
			}
		} else {
			layer.boundsCached = false;
		}
		currentTable = layerName;
		IFeature f;
		RootLeaf root;
		double f_minx, f_miny, f_maxx, f_maxy;
		Vector featureBuffer = new Vector();
		root = layer.rootNode;
		if (layer.leafNodes == null) {
			layer.leafNodes = new Vector(4000);
		} else {
			layer.leafNodes.clear();
		}
		queryBounds[0] = envelope.getXMin();
		queryBounds[1] = envelope.getYMin();
		queryBounds[2] = envelope.getXMax();
		queryBounds[3] = envelope.getYMax();
		root.collectLeaves(root, queryBounds, layer.leafNodes);
		int size = layer.leafNodes.size();
		idxTable.clear();
		sqlBuffer.setLength(0);
		sqlBuffer.append("[");
		sqlBuffer.append(layerName);
		sqlBuffer.append("]");
		String table = sqlBuffer.toString();
		// 首先整理出需要读取的节点
		IndexLeaf leaf;
		Vector subNodesCache;

		if (useFileIndex) {
			Vector cachingLeaves = new Vector();

			for (int j = 0; j < size; j++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(j);
				subNodesCache = leaf.features;
				int[] ids;
				if (subNodesCache.size() == 0 && (ids = leaf.getIndexes()) != null
						&& ids.length != 0) {
					cachingLeaves.add(leaf);
					nodeCache.insert(subNodesCache);
					cachedFeatureCount += ids.length;
				}
			}
			ShapeDatabase.loadNodes(layerName, layer.nameField, cachingLeaves);
		} else {

			for (int j = 0; j < size; j++) {
				leaf = (IndexLeaf) layer.leafNodes.elementAt(j);
				subNodesCache = leaf.features;
				int[] ids;
				if (subNodesCache.size() == 0 && (ids = leaf.getIndexes()) != null
						&& ids.length != 0) {
					int l = ids.length;
					for (int k = 0; k < l; k++) {
						idxTable.put(ids[k], leaf);
					}
					nodeCache.insert(subNodesCache);
					cachedFeatureCount += ids.length;
				}
			}
			String[] selectionArgs = new String[300];
			Enumeration it = idxTable.keys();
			while (it.hasMoreElements()) {
				sqlBuffer.setLength(0);
				sqlBuffer.append("rowid in (");
				int i;
				for (i = 0; i < 300 && it.hasMoreElements(); i++) {
					int idx = (Integer) it.nextElement();
					sqlBuffer.append('?');
					selectionArgs[i] = Integer.toString(idx);
					sqlBuffer.append(",");
				}
				sqlBuffer.deleteCharAt(sqlBuffer.length() - 1);
				sqlBuffer.append(")");

				String[] arg = new String[i];
				System.arraycopy(selectionArgs, 0, arg, 0, i);
				Cursor cursor;
				if (layer.nameField == null) {
					String[] param = { "rowid", "shape" };
					cursor = database.query(table, param, sqlBuffer.toString(),
							arg, null, null, null);
					while (cursor.moveToNext()) {
						int idx = cursor.getInt(0);
						byte[] wkb = cursor.getBlob(1);
						((IndexLeaf) idxTable.get(idx)).features.addElement(new Feature(
								ShapeDatabase.bytesToGeometry0(wkb), null, idx,
								0, 0));
					}
					cursor.close();
					continue;
				}
				String[] param = { "rowid", "shape", layer.nameField };
				cursor = database.query(table, param, sqlBuffer.toString(),
						arg, null, null, null);
				while (cursor.moveToNext()) {
					int idx = cursor.getInt(0);
					byte[] wkb = cursor.getBlob(1);
					((IndexLeaf) idxTable.get(idx)).features.addElement(new Feature(
							ShapeDatabase.bytesToGeometry0(wkb), cursor
									.getString(2), idx, 0, 0));
				}
				cursor.close();
			}
		}
		int size2;
		for (int i = 0; i < size; i++) {
			leaf = (IndexLeaf) layer.leafNodes.elementAt(i);
			subNodesCache = leaf.features;
			if ((subNodesCache == null) || subNodesCache.size() == 0) {
				continue;
			}
			// A leaf wholly inside the view is added untested.
			if ((leaf.bounds[0] >= envelope.getXMin())
					&& (leaf.bounds[1] >= envelope.getYMin())
					&& (leaf.bounds[2] <= envelope.getXMax())
					&& (leaf.bounds[3] <= envelope.getYMax())) {
				featureBuffer.addAll(leaf.features); // 不需要判定范围
			} else {
				size2 = subNodesCache.size();
				for (int j = 0; j < size2; j++) {
					f = (IFeature) subNodesCache.elementAt(j);
					IEnvelope shapeEnvelope = f.getExtent();
					if (shapeEnvelope != null) {
						f_minx = shapeEnvelope.getXMin();
						f_miny = shapeEnvelope.getYMin();
						f_maxx = shapeEnvelope.getXMax();
						f_maxy = shapeEnvelope.getYMax();
					} else {
						IPoint p = (IPoint) f.getShape();
						f_minx = f_maxx = p.getX();
						f_miny = f_maxy = p.getY();
					}
					if ((f_maxx > envelope.getXMin())
							&& (f_minx < envelope.getXMax())
							&& (f_maxy > envelope.getYMin())
							&& (f_miny < envelope.getYMax())) {
						featureBuffer.addElement(f); // 需要判定范围
					}
				}
			}
		}
		layer.featureClass.setFeatures(featureBuffer);
		return layer.featureClass;
	}

	/** 载入属性 */
	void loadFeatureValues(String layerName, IFeature f) {
		// Reads every field of the feature's row in layout order and stores them on the feature;
		// if the rowid has no row, the feature keeps its old values. The layer must be loaded.
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		String[] param = layer.quotedFields;
		Cursor cursor = database.query(String.format("[%s]", layerName), param,
				String.format("rowid=%d", f.getOid()), null, null, null, null);
		String[] values;
		int valuesSize = param.length;
		if (cursor.moveToNext()) {
			values = new String[valuesSize];
			for (int i = 0; i < valuesSize; i++) {
				values[i] = cursor.getString(i);
			}
			f.setValues(values);
		}
		cursor.close();
	}

	/** 把四个子节点写入索引表 */
	void saveNode(IndexLeaf node) {
		// Rewrites the node's own row through updateNode, then inserts a row for each of its four
		// children, which must all exist. A child's data column is written only when it has a
		// feature vector. SQLiteDatabase.insert does not overwrite, so a child id already in the
		// table keeps its old row.
		updateNode(node);
		String table = String.format("[idx_%s_node]", currentTable);
		ContentValues values = new ContentValues();
		IndexLeaf nd = node.child0;
		int size;
		byte[] index;
		if (nd.features != null) {
			size = nd.features.size();
			index = new byte[size << 2];
			for (int i = 0; i < size; i++) {
				IFeature f = (IFeature) nd.features.elementAt(i);
				writeOidBytes(f.getOid(), index, i << 2);
			}
			values.put("data", index); // 写入要素索引数组
		}
		values.put("id", nd.id);
		values.put("xmin", nd.bounds[0]);
		values.put("ymin", nd.bounds[1]);
		values.put("xmax", nd.bounds[2]);
		values.put("ymax", nd.bounds[3]);
		database.insert(table, null, values);
		nd = node.child1;
		values = new ContentValues();
		if (nd.features != null) {
			size = nd.features.size();
			index = new byte[size << 2];
			for (int i = 0; i < size; i++) {
				IFeature f = (IFeature) nd.features.elementAt(i);
				writeOidBytes(f.getOid(), index, i << 2);
			}
			values.put("data", index); // 写入要素索引数组
		}
		values.put("id", nd.id);
		values.put("xmin", nd.bounds[0]);
		values.put("ymin", nd.bounds[1]);
		values.put("xmax", nd.bounds[2]);
		values.put("ymax", nd.bounds[3]);
		database.insert(table, null, values);
		nd = node.child2;
		values = new ContentValues();
		if (nd.features != null) {
			size = nd.features.size();
			index = new byte[size << 2];
			for (int i = 0; i < size; i++) {
				IFeature f = (IFeature) nd.features.elementAt(i);
				writeOidBytes(f.getOid(), index, i << 2);
			}
			values.put("data", index); // 写入要素索引数组
		}
		values.put("id", nd.id);
		values.put("xmin", nd.bounds[0]);
		values.put("ymin", nd.bounds[1]);
		values.put("xmax", nd.bounds[2]);
		values.put("ymax", nd.bounds[3]);
		database.insert(table, null, values);
		nd = node.child3;
		values = new ContentValues();
		if (nd.features != null) {
			size = nd.features.size();
			index = new byte[size << 2];
			for (int i = 0; i < size; i++) {
				IFeature f = (IFeature) nd.features.elementAt(i);
				writeOidBytes(f.getOid(), index, i << 2);
			}
			values.put("data", index); // 写入要素索引数组
		}
		values.put("id", nd.id);
		values.put("xmin", nd.bounds[0]);
		values.put("ymin", nd.bounds[1]);
		values.put("xmax", nd.bounds[2]);
		values.put("ymax", nd.bounds[3]);
		database.insert(table, null, values);
	}

	/**
	 * Rebuilds the leaf's oid list from its current features in order and writes it, 4 bytes per
	 * oid, to the leaf's row in idx_<currentTable>_node; currentTable must name this leaf's layer.
	 * Example: oids 1 and 258 give 01 00 00 00 02 01 00 00.
	 */
	void updateNode(IndexLeaf leaf) {
		leaf.setIndexes((int[]) null);
		int size = leaf.features.size();
		int[] indexes = new int[size];
		byte[] index = new byte[size << 2];
		for (int i = 0; i < size; i++) {
			IFeature f = (IFeature) leaf.features.elementAt(i);
			indexes[i] = f.getOid(); // 更新树节点中的引用值
			writeOidBytes(indexes[i], index, i << 2);
		}
		leaf.setIndexes(indexes);
		ContentValues values = new ContentValues();
		values.put("data", index);
		database.update(String.format("[idx_%s_node]", currentTable), values,
				String.format("id = %d", leaf.id), null);
		// 要素已变，整图层范围的缓存结果不再有效
		((LayerIndex) layers.get(currentTable)).boundsCached = false;
	}

	/** 把数据写入到字节数组 */
	private static void writeOidBytes(int oid, byte[] buf, int pos) {
		// Stores the low byte first: n running from 3 to 0 writes oid >> 0, 8, 16, 24 at pos to
		// pos+3, so 258 becomes 02 01 00 00.
		int n = 4;
		while (--n >= 0) {
			buf[3 - n + pos] = (byte) (oid >> (24 - (n << 3)));
		}
	}

	/**
	 * Finds the first feature of the layer's current FeatureClass under screen position (x, y), or
	 * null when the class is empty or nothing matches. Dispatch is on the class's shape type:
	 * points are compared on screen, lines are projected to screen and tested with touches, and
	 * polygons test the click converted to map coordinates.
	 */
	IFeature hitTestFeature(String layerName, IDisplayTransformation c, int x,
			int y, int tolerance) {
		IFeature ret = null;
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		if (layer == null || layer.featureClass == null
				|| layer.featureClass.getFeatureCount() <= 0) {
			return null;
		}
		IFeatureClass fs = layer.featureClass;
		IFeature f;
		IGeometry geom;

		Point pt = new Point(x, y);
		IPoint point = new Point();
		// Half the tolerance on each side, used only for single points: tolerance 6 hits a point
		// drawn at (100, 50) for x 98..102 and y 48..52, as the bounds are strict.
		int extend = tolerance / 2;
		switch (layer.featureClass.getShapeType()) {
		case 1:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				geom = f.getShape();
				// Multipoint features in a point class are tested part by part with touches on
				// their screen positions.
				if (geom instanceof IMultiPoint) {
					IFeature candidate = fs.getFeature(i);
					IFeature hit = null;
					Point screenPoint = new Point();
					MultiPoint g = (MultiPoint) candidate.getShape();
					for (int j = 0; j < g.getNumGeometries(); j++) {
						c.fromMapPoint((IPoint) g.getGeometry(j), screenPoint);
						if (screenPoint.touches(pt)) {
							hit = candidate;
							break;
						}
					}
					if (hit != null) {
						ret = f;
						break;
					}
				} else {
					// point is reused as the output of every screen conversion.
					c.fromMapPoint((IPoint) geom, point);
					int x1 = (int) point.getX();
					int y1 = (int) point.getY();
					if (x1 - extend < x && x < x1 + extend
							&& y1 - extend < y && y < y1 + extend) {
						ret = f;
						break;
					}
				}
			}
			break;
		// Each vertex is moved to screen coordinates, and the resulting line is tested against the
		// click.
		case 3:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				geom = f.getShape();
				if (geom instanceof IMultiLineString) {
					IFeature candidate = fs.getFeature(i);
					IFeature hit = null;
					MultiLineString g = (MultiLineString) candidate.getShape();
					for (int j = 0; j < g.getNumGeometries(); j++) {
						ILineString geom2 = (ILineString) g.getGeometry(j);
						IPoint[] points = new IPoint[geom2.getNumPoints()];
						for (int k = 0; k < points.length; k++) {
							points[k] = new Point();
							c.fromMapPoint(geom2.getPoint(k), points[k]);
						}
						if (((ISpatialRelation) new LineString(points,
								points.length, null)).touches(pt)) {
							hit = candidate;
							break;
						}
					}
					if (hit != null) {
						ret = f;
						break;
					}
				} else {
					ILineString geom1 = (ILineString) geom;
					IPoint[] points = new IPoint[geom1.getNumPoints()];
					for (int j = 0; j < points.length; j++) {
						points[j] = new Point();
						c.fromMapPoint(geom1.getPoint(j), points[j]);
					}
					if (((ISpatialRelation) new LineString(points,
							points.length, null)).touches(pt)) {
						ret = f;
						break;
					}
				}
			}
			break;
		// Polygons are tested in map space: the click is converted and contains decides.
		case 5:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				geom = f.getShape();
				if (geom instanceof MultiPolygon) {
					IFeature candidate = fs.getFeature(i);
					IFeature hit = null;
					Point mapPoint = new Point();
					MultiPolygon g = (MultiPolygon) candidate.getShape();
					for (int j = 0; j < g.getNumGeometries(); j++) {
						Polygon geom2 = (Polygon) g.getGeometry(j);
						c.toMapPoint(pt, mapPoint);
						if (geom2.contains(mapPoint)) {
							hit = candidate;
							break;
						}
					}
					if (hit != null) {
						ret = f;
						break;
					}
				} else {
					Polygon geom1 = (Polygon) geom;
					c.toMapPoint(pt, point);
					if (geom1.contains((IGeometry) point)) {
						ret = f;
						break;
					}
				}
			}
			break;
		// Types 8, 10 and 12 expect every shape in the class to be a multipart geometry, and stop
		// at the first matching part.
		case 8:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				MultiPoint g = (MultiPoint) f.getShape();
				for (int j = 0; j < g.getNumGeometries(); j++) {
					c.fromMapPoint((IPoint) g.getGeometry(j), point);
					if (((ISpatialRelation) point).touches(pt)) {
						ret = f;
						break;
					}
				}
				if (ret != null) {
					break;
				}
			}
			break;
		case 10:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				MultiPolygon g = (MultiPolygon) f.getShape();
				for (int j = 0; j < g.getNumGeometries(); j++) {
					Polygon geom2 = (Polygon) g.getGeometry(j);
					c.toMapPoint(pt, point);
					if (geom2.contains((IGeometry) point)) {
						ret = f;
						break;
					}
				}
				if (ret != null) {
					break;
				}
			}
			break;
		case 12:
			for (int i = 0; i < fs.getFeatureCount(); i++) {
				f = fs.getFeature(i);
				MultiLineString g = (MultiLineString) f.getShape();
				for (int j = 0; j < g.getNumGeometries(); j++) {
					ILineString geom2 = (ILineString) g.getGeometry(j);
					IPoint[] points = new IPoint[geom2.getNumPoints()];
					for (int k = 0; k < points.length; k++) {
						points[k] = new Point();
						c.fromMapPoint(geom2.getPoint(k), points[k]);
					}
					if (((ISpatialRelation) new LineString(points,
							points.length, null)).touches(pt)) {
						ret = f;
						break;
					}
				}
				if (ret != null) {
					break;
				}
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Writes the row and tree entry through insertFeatureRow; when recording, logs operation 0
	 * with a full clone of the new feature.
	 */
	IFeature insertFeature(String layerName, IGeometry geom, String[] values) {
		IFeature f = insertFeatureRow(layerName, geom, values);
		if (recording && f != null) {
			editLog.record(0, layerName, null, f.clone(true, true));
		}
		return f;
	}

	boolean removeFeature(String layerName, IFeature f) {
		if (recording) {
			// Values are loaded first so the clone logged below keeps the deleted attributes.
			if (f.getValues() == null) {
				loadFeatureValues(layerName, f);
			}
		}
		IFeature oldFeature = deleteFeature(layerName, f);
		if (recording) {
			if (oldFeature != null) {
				// Logged as operation 1 with the old feature only, and only when a row was
				// actually removed.
				editLog.record(1, layerName, f.clone(true, true), null);
			}
		}
		if (oldFeature != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes every row of a layer matching a raw SQL where clause and returns how many were
	 * selected; a null clause gives 0. Each row is first removed from the tree, either from a
	 * loaded leaf and the FeatureClass or from the stored oid list of an unloaded leaf, stopping
	 * at the first leaf that holds it.
	 */
	int deleteByWhere(String layerName, String whereClause) {
		int ret = 0;
		if (whereClause != null) {
			// Set before updateNode runs for loaded leaves.
			currentTable = layerName;
			String sql = String.format(
					"select rowid,xmin,ymin,xmax,ymax from [%s] where %s",
					layerName, whereClause);
			Cursor cursor = database.rawQuery(sql, null);
			RowBounds rowFlag;
			Vector rows = new Vector();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					rowFlag = new RowBounds(this);
					rowFlag.oid = cursor.getInt(0);
					rowFlag.bounds[0] = cursor.getDouble(1);
					rowFlag.bounds[1] = cursor.getDouble(2);
					rowFlag.bounds[2] = cursor.getDouble(3);
					rowFlag.bounds[3] = cursor.getDouble(4);
					rows.addElement(rowFlag);
				}
			}
			cursor.close();
			// begun after the select, so a where clause that does not compile leaves none open
			database.beginTransaction();
			// When nothing matched, the transaction is ended without success and 0 is returned.
			int rowsSelected = rows.size();
			if (rowsSelected == 0) {
				database.endTransaction();
				return 0;
			}

			// 获得要素的索引
			LayerIndex l = (LayerIndex) layers.get(layerName);
			// Leaves are found through each row's stored bounds.
			for (int n = 0; n < rowsSelected; n++) {
				int rowid = ((RowBounds) rows.elementAt(n)).oid;
				Vector leafNodes = new Vector();
				l.rootNode.collectLeaves(l.rootNode,
						((RowBounds) rows.elementAt(n)).bounds, leafNodes);
				int nodeCount = leafNodes.size();
				boolean deleted = false;
				if (nodeCount > 0) {
					for (int j = 0; j < nodeCount; j++) {
						IndexLeaf leaf = (IndexLeaf) leafNodes.elementAt(j);
						// A loaded leaf is searched by oid, and its row is rewritten through
						// updateNode.
						if (leaf.features.size() > 0) {
							int fc = leaf.features.size();
							for (int k = 0; k < fc; k++) {
								IFeature f = (IFeature) leaf.features.elementAt(k);
								if (f.getOid() == rowid) {
									deleted = true;
									leaf.features.remove(k);
									l.featureClass.remove(f);
									updateNode(leaf);
									break;
								}
							}
						} else {
							// An unloaded leaf keeps only oids: the match is cut out and the
							// shorter list is written back. Example: [5, 9, 12] without 9 becomes
							// [5, 12], an 8-byte blob.
							int[] indexes = leaf.getIndexes();
							if (indexes == null) {
								continue;
							}
							int indexSize = indexes.length;
							for (int i = 0; i < indexSize; i++) {
								if (indexes[i] == rowid) {
									deleted = true;
									int[] newIndexes = new int[indexSize - 1];
									byte[] indexBytes = new byte[(indexSize - 1) << 2];
									int pos = 0;
									for (int k = 0; k < i; k++) {
										newIndexes[pos] = indexes[k];
										writeOidBytes(newIndexes[pos],
												indexBytes, pos << 2);
										pos++;
									}
									for (int k = i + 1; k < indexSize; k++) {
										newIndexes[pos] = indexes[k];
										writeOidBytes(newIndexes[pos],
												indexBytes, pos << 2);
										pos++;
									}
									leaf.setIndexes(newIndexes);
									ContentValues values = new ContentValues();
									values.put("data", indexBytes);
									database
											.update(
													String
															.format(
																	"[idx_%s_node]",
																	layerName),
													values, String.format(
															"id = %d",
															leaf.id), null);
									break;
								}
							}
						}
						if (deleted) {
							break;
						}
					}
				}
			}
			// The rows are deleted in the same transaction, after the index updates, so all of it
			// commits together.
			sql = String.format("delete from [%s] where %s", layerName,
					whereClause);
			database.execSQL(sql);
			database.setTransactionSuccessful();
			database.endTransaction();
			// Returns the count from the select, not from the delete statement.
			ret = rows.size();
		}
		return ret;
	}

	/**
	 * Sets one field for a rowid in the table and, when the feature is in a loaded leaf, on that
	 * cached feature too; fieldName must be a field of the layer, or false is returned. The table
	 * update runs even when no leaf holds the feature, and true is returned whatever it changed.
	 */
	boolean updateFieldValue(String layerName, int oid, String fieldName,
			String newValue) {
		if (layerName == null || fieldName == null) {
			return false;
		}
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		byte fieldIndex = layer.featureClass.findField(fieldName);
		if (fieldIndex < 0) {
			return false;
		}
		// findLeafByRowid leaves the position of the match in the root, where getLastIndex reads
		// it, so the two calls must stay adjacent.
		IndexLeaf leaf = layer.rootNode.findLeafByRowid(oid);
		if (leaf != null) {
			IFeature f = (IFeature) leaf.features.get(layer.rootNode
					.getLastIndex());
			// Changing the name field also renames the cached feature.
			if (layer.nameField != null && layer.nameField.equalsIgnoreCase(fieldName)) {
				f.setName(newValue);
			}
			// Values are loaded before setValue so the rest of the array is filled.
			if (f.getValues() == null) {
				loadFeatureValues(layerName, f);
			}
			f.setValue(fieldIndex, newValue);
		}
		// 存储数据
		ContentValues values = new ContentValues();
		// The column is named directly by fieldName.
		values.put(fieldName, newValue);
		database.update(String.format("[%s]", layerName), values,
				String.format("rowid=%d", oid), null);
		return true;
	}

	/**
	 * Writes a feature's attributes and/or shape to the tree and table. The return value says
	 * whether the name differed from the name field's value, not whether the update succeeded;
	 * failures also return false.
	 */
	boolean updateFeature(String layerName, IFeature feature, IEnvelope last,
			boolean shape, boolean attributes) {
		byte nameFieldIndex;
		boolean isNameChanged = false;
		if (layerName == null || feature == null) {
			return false;
		}
		if (!shape && !attributes) {
			return false;
		}
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		currentTable = layerName; // 赋值当前表
		ContentValues values = new ContentValues();
		// The comparison comes before renaming: a feature named A whose name field holds B reports
		// a change and then takes B as its name.
		if (attributes) {
			nameFieldIndex = layer.featureClass.findField(layer.nameField);
			if (feature.getName() == null) {
				feature.setName("");
			}
			if (nameFieldIndex >= 0
					&& !feature.getName().equalsIgnoreCase(
							feature.getValue(nameFieldIndex))) {
				isNameChanged = true;
			}
			if (nameFieldIndex >= 0 && feature.getValues() != null) {
				feature.setName(feature.getValues()[nameFieldIndex]);
			}
			// 属性值赋值
			String[] fieldValues = feature.getValues();
			String[] fieldName = layer.featureClass.getFields();
			// Every field goes into the row, so the feature's values must hold one entry per
			// field.
			for (int i = 0; i < fieldName.length; i++) {
				values.put(fieldName[i], fieldValues[i]);
			}
		}
		if (shape) {
			// Geometry types 1 and 8 need a point layer (shape type 1), 3 and 12 a line layer (3),
			// and 5 and 10 a polygon layer (5); any other type passes unchecked.
			switch (feature.getShape().getGeometryType()) {
			case 1:
			case 8:
				if (layer.featureClass.getShapeType() != 1) {
					return false;
				}
				break;
			case 3:
			case 12:
				if (layer.featureClass.getShapeType() != 3) {
					return false;
				}
				break;
			case 5:
			case 10:
				if (layer.featureClass.getShapeType() != 5) {
					return false;
				}
				break;
			default:
				break;
			}
			// The envelope is recalculated before the tree checks whether the moved feature fits
			// in its root.
			feature.getShape().recalcEnvelope();
			if (!layer.rootNode.canInsertFeature(feature)) {
				return false;
			}
			// last is the feature's previous envelope, used to find the leaf that still holds it.
			IndexLeaf leaf = layer.rootNode
					.findLeafInEnvelope(last, feature.getOid());
			if (leaf == null) {
				return false;
			}
			// The entry is removed by identity first, then by oid; only the oid path also removes
			// it from the FeatureClass.
			if (!leaf.features.remove(feature)) {
				boolean found = false;
				for (int k = 0, fc = leaf.features.size(); k < fc; k++) {
					if (((IFeature) leaf.features.get(k)).getOid() == feature
							.getOid()) {
						found = true;
						leaf.features.remove(k);
						layer.featureClass.remove(feature);
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			// The old leaf is written before the feature is inserted again at its new place;
			// currentTable was set above.
			updateNode(leaf);
			if (!layer.rootNode.insertFeature(layer.rootNode, feature)) {
				return false;
			}
			double minx, miny, maxx, maxy;
			IEnvelope shapeEnvelope = feature.getShape().getEnvelope();
			if (shapeEnvelope != null) {
				minx = shapeEnvelope.getXMin();
				miny = shapeEnvelope.getYMin();
				maxx = shapeEnvelope.getXMax();
				maxy = shapeEnvelope.getYMax();
			} else {
				IPoint p = (IPoint) feature.getShape();
				minx = maxx = p.getX();
				miny = maxy = p.getY();
			}
			// 写入坐标和几何数据
			values.put("xmin", minx);
			values.put("ymin", miny);
			values.put("xmax", maxx);
			values.put("ymax", maxy);
			values.put("shape", geometryToBytes(feature.getShape()));
		}
		// One update writes attributes, bounds and shape together.
		database.update(String.format("[%s]", layerName), values, String
				.format("rowid=%d", feature.getOid()), null);
		return isNameChanged;
	}

	/**
	 * Writes the layer as .shp, .shx and .dbf into dir, replacing existing files. Shape records
	 * are copied from the stored shape blobs, the DBF header body from layer_params, and field
	 * types and widths from layer_table_layout. Errors are only printed, and the files may be left
	 * partly written.
	 */
	void exportToShapefile(String layerName, String dir) {
		if (dir.charAt(dir.length() - 1) != File.separatorChar) {
			dir = dir + File.separatorChar;
		}
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		// An empty or missing charset falls back to GBK for encoding the DBF values.
		if (layer.charset == null || layer.charset.equalsIgnoreCase("")) {
			layer.charset = "GBK";
		}
		int fieldCount = layer.featureClass.getFields().length;
		// 查询字段类型
		Cursor layout = database.rawQuery(
				"select column_name,data_type,length from layer_table_layout where table_name=?",
				new String[] { layerName });
		// Exactly one layout row per field is expected; each is placed at its field's index in the
		// FeatureClass order.
		char[] types = new char[fieldCount];
		int[] lengths = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			layout.moveToNext();
			byte index = layer.featureClass.findField(layout.getString(0));
			types[index] = layout.getString(1).charAt(0);
			lengths[index] = layout.getInt(2);
		}
		layout.close();
		// 查询总记录数
		String sql = String.format("select count(*) as num from [%s]", layerName);
		// The record count goes into the shx length and the DBF header.
		Cursor rowTable = database.rawQuery(sql, null);
		rowTable.moveToNext();
		int recordCount = rowTable.getInt(0);
		rowTable.close();
		// 查询dbf头
		rowTable = database.rawQuery(
				"select dbf_header from layer_params where table_name=?",
				new String[] { layerName });
		rowTable.moveToNext();
		byte[] dbfHeader = rowTable.getBlob(0);
		rowTable.close();
		// 获取dbf单条记录中字段以外的填充长度
		short headerRecordLength = Converter.bytesToShortLittleEndian(dbfHeader, 0);
		// The stored header starts with the DBF record length, and whatever it exceeds the field
		// widths by is written after each record. createLayer sets it to 1 plus the widths, so
		// this is 1 byte.
		short dblength = 0;
		for (int i = 0; i < lengths.length; i++) {
			dblength += lengths[i];
		}
		int recordLength = headerRecordLength - dblength;
		// 写文件
		try {
			File shp = new File(dir + layerName + ".shp");
			File shx = new File(dir + layerName + ".shx");
			File dbf = new File(dir + layerName + ".dbf");
			if (shp.exists()) {
				shp.delete();
			}
			if (shx.exists()) {
				shx.delete();
			}
			if (dbf.exists()) {
				dbf.delete();
			}
			BufferedOutputStream shpStream = new BufferedOutputStream(
					new FileOutputStream(shp));
			BufferedOutputStream shxStream = new BufferedOutputStream(
					new FileOutputStream(shx));
			BufferedOutputStream dbfStream = new BufferedOutputStream(
					new FileOutputStream(dbf));
			// 写shp和shx文件头
			byte[] shpIntFileCode = intToBigEndian(9994);
			// Both 100-byte headers: file code 9994 and five zero ints, the big-endian length in
			// 16-bit words, then little-endian version 1000, shape type, xmin, ymin, xmax, ymax,
			// and 32 zero bytes for the Z and M range.
			shpStream.write(shpIntFileCode);
			shxStream.write(shpIntFileCode);
			byte[] reserved = new byte[20];
			shpStream.write(reserved);
			shxStream.write(reserved);
			// The shp length is a placeholder, rewritten once all records are written.
			shpStream.write(intToBigEndian(1));
			// The shx length is known up front: 10 records give (80 + 100) / 2 = 90 words.
			shxStream.write(intToBigEndian((recordCount * 8 + 100) / 2));
			byte[] shpFileVersion = intToLittleEndian(1000);
			shpStream.write(shpFileVersion);
			shxStream.write(shpFileVersion);
			byte[] shpFileType = intToLittleEndian(layer.geometryType);
			shpStream.write(shpFileType);
			shxStream.write(shpFileType);
			byte[] shpFileDouble = doubleToBytes(layer.extent.getXMin());
			shpStream.write(shpFileDouble);
			shxStream.write(shpFileDouble);
			shpFileDouble = doubleToBytes(layer.extent.getYMin());
			shpStream.write(shpFileDouble);
			shxStream.write(shpFileDouble);
			shpFileDouble = doubleToBytes(layer.extent.getXMax());
			shpStream.write(shpFileDouble);
			shxStream.write(shpFileDouble);
			shpFileDouble = doubleToBytes(layer.extent.getYMax());
			shpStream.write(shpFileDouble);
			shxStream.write(shpFileDouble);
			// Z和M值范围
			byte[] zmRange = new byte[32];
			shpStream.write(zmRange);
			shxStream.write(zmRange);
			// 写dbf文件头
			dbfStream.write(0x03);
			// DBF prefix: version 3, year since 1900, month, day, then the record count.
			Calendar currentTime = Calendar.getInstance();
			byte[] cday = new byte[1];
			cday[0] = (byte) (currentTime.get(Calendar.YEAR) - 1900);
			dbfStream.write(cday);
			cday[0] = (byte) (currentTime.get(Calendar.MONTH) + 1);
			dbfStream.write(cday);
			cday[0] = (byte) (currentTime.get(Calendar.DATE));
			dbfStream.write(cday);
			dbfStream.write(intToLittleEndian(recordCount));
			// The header length is the stored body plus 9 although the prefix is 10 bytes, so the
			// body's final 0x20 falls at the start of the first record as its deletion flag. With
			// two fields the body is 2 + 20 + 64 + 2 = 88 bytes: the header length is 97, and 98
			// bytes are written.
			dbfStream.write(shortToLittleEndian((short) (dbfHeader.length + 9)));
			dbfStream.write(dbfHeader);
			// 写shp和shx文件正文
			StringBuilder query = new StringBuilder();
			// Fields are selected first so column i is field i, followed by rowid and shape at
			// fieldCount and fieldCount + 1.
			query.append("select ");
			String[] param = layer.featureClass.getFields();
			for (int i = 0; i < fieldCount; i++) {
				query.append("[");
				query.append(param[i]);
				query.append("],");
			}
			query.append("rowid,[shape] from [");
			query.append(layerName);
			query.append("]");
			// 开始读取数据表
			Cursor datas = database.rawQuery(query.toString(), null);
			// Byte offset of the next shp record, starting after the 100-byte header.
			int dataBlocks = 100;
			int index = fieldCount;
			int shpIndex = fieldCount + 1;
			int averageSize;
			while (datas.moveToNext()) {
				int rowid = datas.getInt(index);
				byte[] shpBytes = datas.getBlob(shpIndex);
				// 写入shx文件内容
				shxStream.write(intToBigEndian(dataBlocks / 2));
				// Index entry: record offset and content length in 16-bit words. A first shape of
				// 28 bytes gets offset 50 and length 14, and the next one starts at 100 + 28 + 8 =
				// 136 bytes, offset 68.
				shxStream.write(intToBigEndian(shpBytes.length / 2));
				// 写入shp文件内容
				shpStream.write(intToBigEndian(rowid));
				// Record header: the rowid as record number, then the content length in words,
				// both big-endian.
				shpStream.write(intToBigEndian(shpBytes.length / 2));
				shpStream.write(shpBytes);
				dataBlocks += shpBytes.length + 8;
				// 写入dbf文件
				for (int i = 0; i < fieldCount; i++) {
					// Null values become empty strings.
					String fieldValue = datas.getString(i);
					if (fieldValue == null) {
						fieldValue = "";
					}
					byte[] vlen = fieldValue.getBytes(layer.charset);
					// If the encoded value starts with a negative byte, or its second-to-last byte
					// is negative, the width is counted as two bytes per character: a 10-byte
					// field then keeps at most 5 characters, otherwise 10.
					if ((fieldValue.length() > 0) && vlen[0] < 0) {
						averageSize = lengths[i] / 2;
					} else if ((vlen.length > 2) && vlen[vlen.length - 2] < 0) {
						averageSize = lengths[i] / 2;
					} else {
						averageSize = lengths[i];
					}
					if (fieldValue.length() > averageSize && lengths[i] > 0) {
						fieldValue = fieldValue.substring(0, averageSize);
					}
					byte[] vv = fieldValue.getBytes(layer.charset);
					long va = lengths[i] - vv.length;
					// Numeric fields are right-aligned with leading spaces, others left-aligned
					// with trailing spaces; a value still wider than the field is written in full
					// with no padding.
					switch (types[i]) {
					case 'N':
						for (int m = 0; m < va; m++) {
							dbfStream.write(0x20);
						}
						dbfStream.write(vv);
						break;
					default:
						dbfStream.write(vv);
						for (int m = 0; m < va; m++) {
							dbfStream.write(0x20);
						}
						break;
					}
				}
				// The trailing padding byte, 1 for layers from createLayer, serves as the next
				// record's deletion flag.
				for (int i = 0; i < recordLength; i++) {
					dbfStream.write(0x20);
				}
			}
			datas.close();
			// 0x1A ends the DBF file.
			dbfStream.write(0x1A);
			dbfStream.close();
			shpStream.close();
			shxStream.close();
			// shp文件头中的文件长度（16位字），写完记录后才知道
			RandomAccessFile shpFile = new RandomAccessFile(shp, "rw");
			// Byte 24 of the shp header gets the final file length in words, e.g. 136 bytes give
			// 68.
			shpFile.seek(24);
			shpFile.writeInt(dataBlocks / 2);
			shpFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 将Geometry转换成字节数组
	private byte[] geometryToBytes(IGeometry geom) {
		// Encodes a geometry as a shapefile record body with all numbers little-endian: the shape
		// type, then either a point's x and y, or a box, part count, point count, part start
		// indexes and the points. Multi-polygons are written as type 5 and multi-linestrings as
		// type 3, and unsupported types give null. ByteArrayOutputStream.write copies each shared
		// buffer as it is written, so the next conversion can overwrite it.
		byte[] ret = null;
		ByteArrayOutputStream baos = null;
		try {
			switch (geom.getGeometryType()) {
			// A point is 4 + 8 + 8 = 20 bytes.
			case 1:
				baos = new ByteArrayOutputStream(20);
				baos.write(intToLittleEndian(1));
				IPoint p = (IPoint) geom;
				baos.write(doubleToBytes(p.getX()));
				baos.write(doubleToBytes(p.getY()));
				break;
			// A single linestring is one part starting at index 0.
			case 3:
				baos = new ByteArrayOutputStream();
				baos.write(intToLittleEndian(3));
				ILineString line = (ILineString) geom;
				baos.write(doubleToBytes(geom.getEnvelope().getXMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getXMax()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMax()));
				int numberOfParts = 1;
				baos.write(intToLittleEndian(numberOfParts));
				int numberOfPoints = line.getNumPoints();
				baos.write(intToLittleEndian(numberOfPoints));
				baos.write(intToLittleEndian(0));
				for (int i = 0; i < line.getNumPoints(); i++) {
					baos.write(doubleToBytes(line.getPoint(i).getX()));
					baos.write(doubleToBytes(line.getPoint(i).getY()));
				}
				break;
			// 40 bytes of type, box and count, then 16 per point.
			case 8:
				MultiPoint multiPoint = (MultiPoint) geom;
				baos = new ByteArrayOutputStream(40 + multiPoint
						.getNumGeometries()
						* 16);
				baos.write(intToLittleEndian(8));
				baos.write(doubleToBytes(geom.getEnvelope().getXMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getXMax()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMax()));
				baos.write(intToLittleEndian(multiPoint.getNumGeometries()));
				for (int i = 0; i < multiPoint.getNumGeometries(); i++) {
					IPoint p2 = (IPoint) multiPoint.getGeometry(i);
					baos.write(doubleToBytes(p2.getX()));
					baos.write(doubleToBytes(p2.getY()));
				}
				break;
			case 5:
				baos = new ByteArrayOutputStream();
				baos.write(intToLittleEndian(5));
				IPolygon polygon = (IPolygon) geom;
				baos.write(doubleToBytes(geom.getEnvelope().getXMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getXMax()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMax()));
				// The exterior ring comes first, then each hole, each as a part. Example: an
				// exterior of 5 points and one hole of 4 give 2 parts, 9 points and part starts 0
				// and 5.
				numberOfParts = 1 + polygon.getNumInteriorRing();
				baos.write(intToLittleEndian(numberOfParts));
				numberOfPoints = ((LinearRing) polygon.getExteriorRing())
						.getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					numberOfPoints += ((LinearRing) polygon
							.getInteriorRing(i)).getNumPoints();
				}
				baos.write(intToLittleEndian(numberOfPoints));
				baos.write(intToLittleEndian(0));
				// The exterior's start 0 is written above; these are the holes' start indexes.
				int offset = ((LinearRing) polygon.getExteriorRing())
						.getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					baos.write(intToLittleEndian(offset));
					offset += ((LinearRing) polygon.getInteriorRing(i))
							.getNumPoints();
				}
				LinearRing r1 = (LinearRing) polygon.getExteriorRing();
				for (int i = 0; i < r1.getNumPoints(); i++) {
					baos.write(doubleToBytes(r1.getPoint(i).getX()));
					baos.write(doubleToBytes(r1.getPoint(i).getY()));
				}
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					LinearRing r2 = (LinearRing) polygon.getInteriorRing(i);
					for (int j = 0; j < r2.getNumPoints(); j++) {
						baos.write(doubleToBytes(r2.getPoint(j).getX()));
						baos.write(doubleToBytes(r2.getPoint(j).getY()));
					}
				}
				break;
			case 10:
				baos = new ByteArrayOutputStream();
				// Every polygon's rings become parts of one type-5 record, exterior then holes,
				// polygon after polygon, with start indexes running on across polygons.
				baos.write(intToLittleEndian(5));
				MultiPolygon m = (MultiPolygon) geom;
				baos.write(doubleToBytes(geom.getEnvelope().getXMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getXMax()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMax()));
				numberOfParts = m.getNumGeometries();
				for (int i = 0; i < m.getNumGeometries(); i++) {
					IPolygon g = (IPolygon) m.getGeometry(i);
					numberOfParts += g.getNumInteriorRing();
				}
				baos.write(intToLittleEndian(numberOfParts));
				numberOfPoints = 0;
				for (int i = 0; i < m.getNumGeometries(); i++) {
					IPolygon g = (IPolygon) m.getGeometry(i);
					numberOfPoints += ((LinearRing) g.getExteriorRing())
							.getNumPoints();
					for (int j = 0; j < g.getNumInteriorRing(); j++) {
						numberOfPoints += ((LinearRing) g.getInteriorRing(j))
								.getNumPoints();
					}
				}
				baos.write(intToLittleEndian(numberOfPoints));
				offset = 0;
				for (int i = 0; i < m.getNumGeometries(); i++) {
					baos.write(intToLittleEndian(offset));
					IPolygon g = (IPolygon) m.getGeometry(i);
					offset += ((LinearRing) g.getExteriorRing())
							.getNumPoints();
					for (int j = 0; j < g.getNumInteriorRing(); j++) {
						baos.write(intToLittleEndian(offset));
						offset += ((LinearRing) g.getInteriorRing(j))
								.getNumPoints();
					}
				}
				for (int i = 0; i < m.getNumGeometries(); i++) {
					IPolygon g = (IPolygon) m.getGeometry(i);
					r1 = (LinearRing) g.getExteriorRing();
					for (int j = 0; j < r1.getNumPoints(); j++) {
						baos.write(doubleToBytes(r1.getPoint(j).getX()));
						baos.write(doubleToBytes(r1.getPoint(j).getY()));
					}
					for (int j = 0; j < g.getNumInteriorRing(); j++) {
						LinearRing r2 = (LinearRing) g.getInteriorRing(j);
						for (int k = 0; k < r2.getNumPoints(); k++) {
							baos.write(doubleToBytes(r2.getPoint(k).getX()));
							baos.write(doubleToBytes(r2.getPoint(k).getY()));
						}
					}
				}
				break;
			case 12:
				baos = new ByteArrayOutputStream();
				// Each linestring becomes a part of one type-3 record.
				baos.write(intToLittleEndian(3));
				MultiLineString ml = (MultiLineString) geom;
				baos.write(doubleToBytes(geom.getEnvelope().getXMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMin()));
				baos.write(doubleToBytes(geom.getEnvelope().getXMax()));
				baos.write(doubleToBytes(geom.getEnvelope().getYMax()));
				numberOfParts = ml.getNumGeometries();
				baos.write(intToLittleEndian(numberOfParts));
				numberOfPoints = 0;
				for (int i = 0; i < ml.getNumGeometries(); i++) {
					numberOfPoints += ((ILineString) ml.getGeometry(i))
							.getNumPoints();
				}
				baos.write(intToLittleEndian(numberOfPoints));
				offset = 0;
				for (int i = 0; i < ml.getNumGeometries(); i++) {
					baos.write(intToLittleEndian(offset));
					offset += ((ILineString) ml.getGeometry(i)).getNumPoints();
				}
				for (int i = 0; i < ml.getNumGeometries(); i++) {
					ILineString r2 = (ILineString) ml.getGeometry(i);
					for (int j = 0; j < r2.getNumPoints(); j++) {
						baos.write(doubleToBytes(r2.getPoint(j).getX()));
						baos.write(doubleToBytes(r2.getPoint(j).getY()));
					}
				}
				break;
			default:
				break;
			}
			if (baos == null) {
				return null;
			}
			ret = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}

	/**
	 * Low byte first into intBuffer: 1000 becomes E8 03 00 00.
	 */
	private final byte[] intToLittleEndian(int value) {
		for (int i = 0; i < 4; i++) {
			intBuffer[3 - i] = (byte) (value >> (24 - (i << 3)));
		}
		return intBuffer;
	}

	/**
	 * Low byte first into shortBuffer: 300 becomes 2C 01.
	 */
	private final byte[] shortToLittleEndian(short value) {
		for (int i = 0; i < 2; i++) {
			shortBuffer[1 - i] = (byte) ((value) >>> (8 - (i << 3)));
		}
		return shortBuffer;
	}

	/**
	 * High byte first into intBuffer: 9994 becomes 00 00 27 0A.
	 */
	private final byte[] intToBigEndian(int value) {
		for (int i = 0; i < 4; i++) {
			intBuffer[i] = (byte) (value >> (24 - (i << 3)));
		}
		return intBuffer;
	}

	/**
	 * IEEE 754 bits of d, low byte first, into longBuffer.
	 */
	private final byte[] doubleToBytes(double d) {
		long value = Double.doubleToLongBits(d); // 将double转化为一个long表示的bit数
		for (int n = 0; n < 8; n++) {
			longBuffer[n] = new Long(value).byteValue();
			value >>= 8;
		}
		return longBuffer;
	}

	SQLiteDatabase getDatabase() {
		return database;
	}

	IFeatureClass getFeatureClass(String layerName) {
		LayerIndex l = (LayerIndex) layers.get(layerName);
		if (l != null) {
			return l.featureClass;
		}
		return null;
	}

	String getNameField(String layerName) {
		LayerIndex l = (LayerIndex) layers.get(layerName);
		if (l != null) {
			return l.nameField;
		}
		return null;
	}

	IEnvelope getLayerEnvelope(String layerName) {
		LayerIndex l = (LayerIndex) layers.get(layerName);
		if (l != null) {
			return l.extent;
		}
		return null;
	}

	/**
	 * Low byte first into a new array: 19 becomes 13 00.
	 */
	private static byte[] shortToBytes(short value, boolean LittleOrBigEndian) {
		byte[] bt = new byte[2];
		for (int i = 0; i < 2; i++) {
			bt[1 - i] = (byte) ((value) >>> (8 - (i << 3)));
		}
		return bt;
	}

	/**
	 * Creates an empty editable layer. It writes the DBF header body kept for export, one layout
	 * row per field, the data table with a text column per field plus bounds and shape, the node
	 * table with a root row of id 0, and the layer_params row, then registers a LayerIndex with an
	 * empty RootLeaf. Returns false on any exception, and steps already run stay in the database.
	 */
	boolean createLayer(String layerName, String bindingField,
			double[] bounds, int geomType, String[] fieldNames,
			int[] fieldLengths, char[] fieldTypes, String charset) {
		ByteArrayOutputStream baos;
		try {
			// 生成创建和写DBF头信息
			baos = new ByteArrayOutputStream();
			// The record length counts one deletion flag byte plus every width: widths 10 and 8
			// give 19.
			short recordLength = 1;// 文件头记录长度，含删除标记
			for (int i = 0; i < fieldNames.length; i++) {
				recordLength += fieldLengths[i];
			}
			baos.write(shortToBytes(recordLength, false));// 写入记录长度
			baos.write(new byte[20]);// 写入保留位20个字节
			byte[] emptyBytes = new byte[15];
			// Each field descriptor is 32 bytes: the GBK name padded to 11, the type, 4 zeros, the
			// width, and 15 zeros. A name over 11 bytes makes the padding length negative and
			// throws; only the low 8 bits of a width are written.
			for (int i = 0; i < fieldNames.length; i++) {// 写入字段
				byte[] bytes = fieldNames[i].getBytes("GBK");
				baos.write(bytes);
				baos.write(emptyBytes, 0, 11 - bytes.length);
				baos.write(fieldTypes[i]);
				baos.write(emptyBytes, 0, 4);
				baos.write(fieldLengths[i]);
				baos.write(emptyBytes, 0, 15);
			}
			// 0x0D ends the descriptors, and the 0x20 after it becomes the first record's deletion
			// flag on export.
			baos.write(0x0D);// 结束符0x0D
			baos.write(0x20);
			byte[] dbfHeader = baos.toByteArray();
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE [");
			sb.append(layerName);
			sb.append("] (");
			for (int i = 0; i < fieldNames.length; i++) {
				sb.append("[" + fieldNames[i] + "] nvchar,");
				// Layout rows are written while the CREATE statement is built, in field order.
				database.execSQL(
						"insert into layer_table_layout(table_name,column_name,data_type,length) values(?,?,?,?)",
						new Object[] { layerName, fieldNames[i],
								String.valueOf(fieldTypes[i]),
								Integer.valueOf(fieldLengths[i]) });
			}
			sb
					.append("[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [shape] BLOB);");
			// Each node row holds an id, its bounds and the little-endian oid list.
			String sql = String
					.format(
							"CREATE TABLE [idx_%s_node] ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));",
							layerName);
			database.execSQL(sb.toString());
			database.execSQL(sql);
			ContentValues values = new ContentValues();
			values.put("table_name", layerName);
			values.put("geometry_type", (byte) geomType);
			values.put("name_field", bindingField);
			// Bounds are stored as floats in both tables.
			values.put("xmin", (float) bounds[0]);
			values.put("ymin", (float) bounds[1]);
			values.put("xmax", (float) bounds[2]);
			values.put("ymax", (float) bounds[3]);
			values.put("dbf_header", dbfHeader);
			database.insert("layer_params", null, values);
			values = new ContentValues();
			// The root starts with no oids.
			values.putNull("data");
			values.put("id", 0);
			values.put("xmin", (float) bounds[0]);
			values.put("ymin", (float) bounds[1]);
			values.put("xmax", (float) bounds[2]);
			values.put("ymax", (float) bounds[3]);
			database.insert(String.format("[idx_%s_node]", layerName), null,
					values);
			LayerIndex l = new LayerIndex(this);
			l.extent = new Envelope(bounds[0], bounds[2], bounds[1],
					bounds[3]);
			l.nameField = bindingField;
			l.geometryType = (byte) geomType;
			// The charset is kept only on the in-memory layer, not in layer_params.
			l.charset = charset;
			l.featureClass = new FeatureClass(fieldNames, l.geometryType);
			l.quotedFields = new String[fieldNames.length];
			for (int i = 0; i < fieldNames.length; i++) {
				l.quotedFields[i] = "[" + fieldNames[i] + "]";
			}
			float[] rootBounds = new float[4];
			rootBounds[0] = (float) bounds[0];
			rootBounds[1] = (float) bounds[1];
			rootBounds[2] = (float) bounds[2];
			rootBounds[3] = (float) bounds[3];
			l.rootNode = new RootLeaf(rootBounds, null);
			layers.put(layerName, l);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Wraps replaceFeatureRow with logging. The old feature is cloned before the change, with
	 * values unless only the position changes. A successful change is logged as 2 for shape and
	 * values, 3 for shape only and 4 for values only.
	 */
	boolean replaceFeature(String layerName, IFeature oldFeature,
			IFeature newFeature, boolean position, boolean allValues) {
		IFeature oldValue = null;
		if (recording) {
			if (position && allValues) {
				oldValue = oldFeature.clone(true, true);
			} else if (position) {
				oldValue = oldFeature.clone(true, false);
			} else if (allValues) {
				oldValue = oldFeature.clone(true, true);
			}
		}
		IFeature f = replaceFeatureRow(layerName, oldFeature, newFeature,
				position, allValues);
		if (recording && f != null) {
			if (position && allValues) {
				editLog.record(2, layerName, oldValue,
						newFeature.clone(true, true));
			} else if (position) {
				editLog.record(3, layerName, oldValue,
						newFeature.clone(true, false));
			} else if (allValues) {
				editLog.record(4, layerName, oldValue,
						newFeature.clone(true, true));
			}
		}
		if (f != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes a feature from the leaf that holds it, deletes its row and rewrites the leaf's oid
	 * list. Returns the feature object the leaf held, or null when no leaf or entry is found; the
	 * FeatureClass is not touched.
	 */
	IFeature deleteFeature(String layerName, IFeature f) {
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		IndexLeaf leaf = layer.rootNode.findLeaf(f);
		if (leaf == null) {
			return null;
		}
		IFeature ret = null;
		// Matched by identity first, then by oid when the caller holds a different copy.
		int pos = leaf.features.indexOf(f);
		// 不能精确定位，遍历查找
		if (pos == -1) {
			boolean found = false;
			for (int i = 0, fc = leaf.features.size(); i < fc; i++) {
				if (((IFeature) leaf.features.get(i)).getOid() == f.getOid()) {
					found = true;
					ret = (IFeature) leaf.features.get(i);
					leaf.features.remove(i);
					break;
				}
			}
			if (!found) {
				return null;
			}
		} else {
			ret = (IFeature) leaf.features.get(pos);
			leaf.features.remove(pos);
		}
		// Set before updateNode, which writes to this layer's node table.
		currentTable = layerName;
		// 删除记录
		database.execSQL(String.format("delete from [%s] where rowid=%d",
				layerName, f.getOid()));
		// 刷新叶子
		updateNode(leaf);
		return ret;
	}

	/**
	 * Adds a feature to a layer's tree and table and returns it. Returns null for an unknown
	 * layer, a null geometry, a wrong value count, the wrong geometry family, or a tree that
	 * refuses the feature. values may be null, giving a row with only bounds and shape.
	 */
	IFeature insertFeatureRow(String layerName, IGeometry geom,
			String[] values) {
		LayerIndex l = (LayerIndex) layers.get(layerName);
		if (l == null || geom == null) {
			return null;
		}
		if (values != null) {
			if (values.length != l.featureClass.getFields().length) {
				return null;
			}
		}
		switch (geom.getGeometryType()) {
		case 1:
		case 8:
			if (l.featureClass.getShapeType() != 1) {
				return null;
			}
			break;
		case 3:
		case 12:
			if (l.featureClass.getShapeType() != 3) {
				return null;
			}
			break;
		case 5:
		case 10:
			if (l.featureClass.getShapeType() != 5) {
				return null;
			}
			break;
		default:
			break;
		}
		currentTable = layerName;
		// 取得新记录的rowid
		String sql = String.format("select max(rowid) as maxid from [%s]",
				layerName);
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToNext();
		// Predicts the rowid SQLite will assign, one more than the current maximum; an empty
		// table's NULL maximum reads as 0, giving 1.
		int rowid = cursor.getInt(0) + 1;
		cursor.close();
		String name = null;
		byte nameFieldIndex = l.featureClass.findField(l.nameField);
		geom.recalcEnvelope();
		if (nameFieldIndex >= 0 && values != null) {
			name = values[nameFieldIndex];
		}
		IFeature f = new Feature(geom, name, rowid, 0, 0);
		f.setValues(values);
		// The tree insert comes first, so nothing is written when it fails.
		if (!l.rootNode.insertFeature(l.rootNode, f)) {
			return null;
		}
		ContentValues cv = new ContentValues();
		if (values != null) {
			String[] fieldName = l.featureClass.getFields();
			for (int i = 0; i < fieldName.length; i++) {
				cv.put(fieldName[i], values[i]);
			}
		}
		double minx, miny, maxx, maxy;
		IEnvelope shapeEnvelope = geom.getEnvelope();
		if (shapeEnvelope != null) {
			minx = shapeEnvelope.getXMin();
			miny = shapeEnvelope.getYMin();
			maxx = shapeEnvelope.getXMax();
			maxy = shapeEnvelope.getYMax();
		} else {
			IPoint p = (IPoint) f.getShape();
			minx = maxx = p.getX();
			miny = maxy = p.getY();
		}
		cv.put("xmin", minx);
		cv.put("ymin", miny);
		cv.put("xmax", maxx);
		cv.put("ymax", maxy);
		cv.put("shape", geometryToBytes(geom));
		database.insert(String.format("[%s]", layerName), null, cv);
		return f;
	}

	/** 复制并插入拷贝 */
	IFeature copyFeature(String layerName, IFeature srcFeature) {
		// Inserts a copy of srcFeature, with a cloned shape and its first field-count values, into
		// a layer, loading the source values first if needed. It calls insertFeatureRow directly,
		// so the copy is not logged.
		LayerIndex l = (LayerIndex) layers.get(layerName);
		if (srcFeature.getValues() == null) {
			loadFeatureValues(layerName, srcFeature);
		}
		String[] srcValues = srcFeature.getValues();
		// The copy has exactly as many values as the layer has fields, which insertFeatureRow
		// requires.
		String[] copyValues = new String[l.featureClass.getFields().length];
		for (int i = 0, size = copyValues.length; i < size; i++) {
			copyValues[i] = srcValues[i];
		}
		return insertFeatureRow(layerName, (IGeometry) ((IClone) srcFeature
				.getShape()).Clone(), copyValues);
	}

	/** 更新记录 */
	IFeature replaceFeatureRow(String layerName, IFeature oldFeature,
			IFeature newFeature, boolean position, boolean allValues) {
		// Replaces the attributes, the shape, or both of the feature with newFeature's oid,
		// updating the tree copy and the table row. Returns the tree's feature object, or null on
		// failure; with both flags set, that object comes from the position step.
		LayerIndex l;
		if (oldFeature == null || newFeature == null) {
			return null;
		}
		if (!position && !allValues) {
			return null;
		}
		l = (LayerIndex) layers.get(layerName);
		currentTable = layerName; // 赋值当前表
		IFeature refFeature = null;
		ContentValues values = new ContentValues();
		if (allValues) {
			// Values only: the tree's copy is found, renamed and given every new value, so cached
			// features match the row.
			if (!position) {
				IndexLeaf leaf = l.rootNode.findLeaf(oldFeature);
				if (leaf == null) {
					return null;
				}
				int pos = leaf.features.indexOf(newFeature);
				// 不能精确定位，遍历查找
				if (pos == -1) {
					boolean found = false;
					for (int i = 0, fc = leaf.features.size(); i < fc; i++) {
						if (((IFeature) leaf.features.get(i)).getOid() == newFeature
								.getOid()) {
							found = true;
							refFeature = (IFeature) leaf.features.get(i);
							break;
						}
					}
					if (!found) {
						return null;
					}
				} else {
					refFeature = (IFeature) leaf.features.get(pos);
				}
				byte nameFieldIndex = l.featureClass.findField(l.nameField);
				if (nameFieldIndex >= 0 && newFeature.getValues() != null) {
					refFeature.setName(newFeature.getValues()[nameFieldIndex]);
				}
				// the feature held in the tree may not have its values read yet
				if (refFeature.getValues() == null) {
					loadFeatureValues(layerName, refFeature);
				}
				// 属性值赋值
				String[] fieldValues = newFeature.getValues();
				String[] fieldName = l.featureClass.getFields();
				for (int i = 0; i < fieldName.length; i++) {
					refFeature.setValue(i, fieldValues[i]);
					values.put(fieldName[i], fieldValues[i]);
				}
			} else {
				// With a position change the tree copy is replaced below, so only newFeature is
				// renamed here.
				byte nameFieldIndex = l.featureClass.findField(l.nameField);
				if (nameFieldIndex >= 0 && newFeature.getValues() != null) {
					newFeature.setName(newFeature.getValues()[nameFieldIndex]);
				}
				// 属性值赋值
				String[] fieldValues = newFeature.getValues();
				String[] fieldName = l.featureClass.getFields();
				for (int i = 0; i < fieldName.length; i++) {
					values.put(fieldName[i], fieldValues[i]);
				}
			}
		}
		// Same geometry-family check as insertFeatureRow; then the old entry is removed, its leaf
		// rewritten, and newFeature inserted in its place.
		if (position && oldFeature != null) {
			switch (newFeature.getShape().getGeometryType()) {
			case 1:
			case 8:
				if (l.featureClass.getShapeType() != 1) {
					return null;
				}
				break;
			case 3:
			case 12:
				if (l.featureClass.getShapeType() != 3) {
					return null;
				}
				break;
			case 5:
			case 10:
				if (l.featureClass.getShapeType() != 5) {
					return null;
				}
				break;
			default:
				break;
			}
			newFeature.getShape().recalcEnvelope();
			if (!l.rootNode.canInsertFeature(newFeature)) {
				return null;
			}
			// The leaf is found from oldFeature, but the entry from newFeature's identity or oid,
			// so both must share an oid.
			IndexLeaf leaf = l.rootNode.findLeaf(oldFeature);
			if (leaf == null) {
				return null;
			}
			int pos = leaf.features.indexOf(newFeature);

			// 不能精确定位，遍历查找
			if (pos == -1) {
				boolean found = false;
				for (int i = 0, fc = leaf.features.size(); i < fc; i++) {
					if (((IFeature) leaf.features.get(i)).getOid() == newFeature
							.getOid()) {
						found = true;
						refFeature = (IFeature) leaf.features.get(i);
						leaf.features.remove(i);
						break;
					}
				}
				if (!found) {
					return null;
				}
			} else {
				refFeature = (IFeature) leaf.features.get(pos);
				leaf.features.remove(pos);
			}
			updateNode(leaf);
			l.rootNode.insertFeature(l.rootNode, newFeature);
			double minx, miny, maxx, maxy;
			IEnvelope extent = newFeature.getShape().getEnvelope();
			if (extent != null) {
				minx = extent.getXMin();
				miny = extent.getYMin();
				maxx = extent.getXMax();
				maxy = extent.getYMax();
			} else {
				Point p = (Point) newFeature.getShape();
				minx = maxx = p.getX();
				miny = maxy = p.getY();
			}
			// 写入坐标和几何数据
			values.put("xmin", minx);
			values.put("ymin", miny);
			values.put("xmax", maxx);
			values.put("ymax", maxy);
			values.put("shape", geometryToBytes(newFeature.getShape()));
		}
		// The row is chosen by newFeature's oid.
		database.update(String.format("[%s]", layerName), values, String
				.format("rowid=%d", newFeature.getOid()), null);
		return refFeature;
	}

	/** 查询指定图层的要素 */
	Vector getLayerFeatures(String layerName, IEnvelope envelope) {
		// Returns already cached features of a layer that meet the envelope, without loading
		// anything; it returns nothing when the layer's FeatureClass is empty. The result is the
		// shared pendingFeatures vector.
		pendingFeatures.clear();
		LayerIndex layer = (LayerIndex) layers.get(layerName);
		if (layer.featureClass == null || layer.featureClass.getFeatureCount() <= 0) {
			return pendingFeatures;
		}
		IFeature f;
		RootLeaf root;
		queryBounds[0] = envelope.getXMin();
		queryBounds[1] = envelope.getYMin();
		queryBounds[2] = envelope.getXMax();
		queryBounds[3] = envelope.getYMax();
		// Editable layers walk their RootLeaf; leafNodes must exist, which a previous tree query
		// sets up.
		if (!(layer instanceof QuadLayerIndex)) {
			root = layer.rootNode;
			layer.leafNodes.clear();
			root.collectLeaves(root, queryBounds, layer.leafNodes);
			int size = layer.leafNodes.size();
			for (int i = 0; i < size; i++) {
				IndexLeaf theLeaf = (IndexLeaf) layer.leafNodes.get(i);
				Vector nodesCache = theLeaf.features;
				if (nodesCache.size() == 0) {
					continue;
				}
				if ((theLeaf.bounds[0] >= envelope.getXMin())
						&& (theLeaf.bounds[1] >= envelope.getYMin())
						&& (theLeaf.bounds[2] <= envelope.getXMax())
						&& (theLeaf.bounds[3] <= envelope.getYMax())) {
					pendingFeatures.addAll(theLeaf.features);
				} else {
					int size2 = nodesCache.size();
					for (int j = 0; j < size2; j++) {
						f = (IFeature) nodesCache.get(j);
						IEnvelope shapeEnvelope = f.getExtent();
						double minx, miny, maxx, maxy;
						if (shapeEnvelope != null) {
							minx = shapeEnvelope.getXMin();
							miny = shapeEnvelope.getYMin();
							maxx = shapeEnvelope.getXMax();
							maxy = shapeEnvelope.getYMax();
						} else {
							Point p = (Point) f.getShape();
							minx = maxx = p.getX();
							miny = maxy = p.getY();
						}
						if ((maxx > envelope.getXMin())
								&& (minx < envelope.getXMax())
								&& (maxy > envelope.getYMin())
								&& (miny < envelope.getYMax())) {
							pendingFeatures.add(f);
						}
					}
				}
			}
		} else {
			QuadLayerIndex qlayer = (QuadLayerIndex) layer;
			int[] result;

			// With all flags false, the index query returns plain node keys rather than triples;
			// each cached vector is added whole, without testing its features against the
			// envelope.
			if (useFileIndex) {
				result = ShapeDatabase.quadIndexQueryUseWrap(qlayer.quadIndex,
						envelope.getXMin(), envelope.getYMin(),
						envelope.getXMax(), envelope.getYMax(), false, false,
						false);
				if (result == null) {
					return pendingFeatures;
				}
				int count = result.length;
				Vector nodesCache;
				for (int i = 0; i < count; i++) {
					nodesCache = (Vector) qlayer.leafByRowid.get(result[i]);
					if (nodesCache != null) {
						pendingFeatures.addAll(nodesCache);
					}
				}
			} else {
				// Without the file index, the RootEntry tree is walked as in queryFeatureClass.
				qlayer.nodeList.clear();
				qlayer.treeRoot.collectEntries(qlayer.treeRoot, queryBounds,
						qlayer.nodeList);
				int size = qlayer.nodeList.size();
				for (int i = 0; i < size; i++) {
					IndexEntry node = (IndexEntry) qlayer.nodeList.get(i);
					Vector nodesCache = node.features;
					if (nodesCache.size() == 0) {
						continue;
					}
					if ((node.bounds[0] >= envelope.getXMin())
							&& (node.bounds[1] >= envelope.getYMin())
							&& (node.bounds[2] <= envelope.getXMax())
							&& (node.bounds[3] <= envelope.getYMax())) {
						pendingFeatures.addAll(node.features);
					} else {
						int size2 = nodesCache.size();
						for (int j = 0; j < size2; j++) {
							f = (IFeature) nodesCache.get(j);
							IEnvelope shapeEnvelope = f.getExtent();
							double minx, miny, maxx, maxy;
							if (shapeEnvelope != null) {
								minx = shapeEnvelope.getXMin();
								miny = shapeEnvelope.getYMin();
								maxx = shapeEnvelope.getXMax();
								maxy = shapeEnvelope.getYMax();
							} else {
								Point p = (Point) f.getShape();
								minx = maxx = p.getX();
								miny = maxy = p.getY();
							}
							if ((maxx > envelope.getXMin())
									&& (minx < envelope.getXMax())
									&& (maxy > envelope.getYMin())
									&& (miny < envelope.getYMax())) {
								pendingFeatures.add(f);
							}
						}
					}
				}
			}
		}
		return pendingFeatures;
	}

	/**
	 * Must be paired with commitTransaction on the same thread.
	 */
	void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Marks the innermost transaction successful and ends it; the changes commit when it is the
	 * outermost.
	 */
	void commitTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}
}
