/*
 * Iterates the features of one layer that fall in an envelope, optionally filtered by an SQL where
 * clause, reading everything through the shared ShapeFileStore. open picks one of four paths from
 * the layer's index type and the store settings: rowids from a leaf index, fetched by SQL in
 * batches of up to 300; in-memory quad-tree entries, loaded ten at a time; a native quad-index
 * query whose node records are loaded ten at a time; or, when a where clause is given and the
 * store can load the index, a plain SQL cursor whose rows are tested against the envelope one by
 * one. next draws from the current batch and calls loadNextBatch when the batch runs dry,
 * returning null at the end. Call open first, then next until it returns null, then close to
 * release the cursor.
 */
package cn.braverex.gridgis.shapefile;

import android.database.Cursor;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.Converter;

import java.util.Vector;

/**
 * 用于遍历查询结果
 */
public class FeatureIterator {
    /**
     * Shared store singleton, set by open; every query and load goes through it.
     */
    private ShapeFileStore store;

    /**
     * Rowids gathered from the leaves of a non-quad index; position indexes into this list.
     */
    private Vector rowIds = new Vector();

    private String tableName;
    private String whereClause;
    /**
     * "*" returns every table column and "rowid" is appended after them, so next() reads the
     * geometry and the rowid from the last columns.
     */
    private String[] queryColumns = new String[]{"*", "rowid"};

    private int position;// 用于标记游标位置
    private int count;// 结果总数
    private int batchSize = 300;// 每次查询的最大rowid数量

    private StringBuilder queryBuilder = new StringBuilder(1000);
    /**
     * The current result cursor: one rowid batch on the leaf path, the whole where query on the
     * SQL path, and briefly a single-row check on the filtered quad path.
     */
    private Cursor cursor;

    /**
     * Quad-tree entries inside the envelope with nonzero length; position steps through them.
     */
    private Vector entries;
    /**
     * Entries of the current batch; their feature vectors are cleared before the next batch loads.
     */
    private Vector visibleEntries;
    /**
     * Features of the current batch; featureIndex is the next one that next() returns.
     */
    private Vector features;
    private int featureIndex;
    private QuadLayerIndex indexEntry;
    /**
     * True for a QuadLayerIndex, which selects the quad and SQL branches in loadNextBatch and
     * next; false selects the leaf rowid path.
     */
    private boolean indexed = false;

    /**
     * Envelope kept only on the SQL path, where next() tests each row's stored bounds against it.
     */
    private IEnvelope bounds;
    private boolean useSql = false;

    /**
     * Native query result read as triples: count is its length divided by 3, and entries 1 and 2
     * of each triple name the node to load.
     */
    private int[] queryResult;
    /**
     * One vector per record of the current batch, filled by ShapeDatabase.loadFixedNodesInto.
     */
    private Vector batchLists;

    public FeatureIterator() {

    }

    /**
     * Sets up the iteration and loads the first batch. Returns 0 when the table name is null or
     * empty, the envelope is null, the table has no layer index, or the native query returns null.
     * The returned count means rowids, non-empty index entries, native records or where-matching
     * rows, depending on the path taken.
     */
    public int open(String tableName, IEnvelope envelope, String where) {
        if (tableName == null || tableName.equalsIgnoreCase("") || envelope == null) {
            return 0;
        }

        store = ShapeFileStore.getInstance();
        LayerIndex layerIndex = (LayerIndex) store.layers.get(tableName);
        if (layerIndex == null) {
            return 0;
        }

        double[] bounds = new double[]{envelope.getXMin(),
                envelope.getYMin(), envelope.getXMax(),
                envelope.getYMax()};
        // Non-quad index: collect every leaf touching the bounds and flatten their rowids into one
        // list; leaves without indexes add nothing.
        if (!(layerIndex instanceof QuadLayerIndex)) {
            Vector vector = new Vector();
            layerIndex.rootNode.collectLeaves(layerIndex.rootNode, bounds, vector);

            int size = vector.size();
            for (int i = 0; i < size; i++) {
                IndexLeaf entry = (IndexLeaf) vector.get(i);
                int[] indexes = entry.getIndexes();
                if (indexes == null) {
                    continue;
                }

                for (int j = 0, len = indexes.length; j < len; j++) {
                    rowIds.add(indexes[j]);
                }
            }

            position = 0;
            count = rowIds.size();

            // No cursor yet; loadNextBatch opens the first one.
            cursor = null;
        } else {
            // The SQL path needs both a where clause and a true result from ensureIndexLoaded;
            // otherwise a spatial path is used and next() applies the where clause feature by
            // feature.
            if (where != null && store.ensureIndexLoaded(tableName)) {
                useSql = true;
            } else {
                useSql = false;
            }

            if (!useSql) {
                if (!store.useFileIndex) {
                    indexEntry = (QuadLayerIndex) layerIndex;
                    entries = new Vector();
                    indexEntry.treeRoot.collectEntries(indexEntry.treeRoot, bounds, entries);
                    visibleEntries = new Vector();
                    features = new Vector();

                    IndexEntry entry;
                    count = entries.size();
                    for (int i = 0; i < count; i++) {
                        entry = (IndexEntry) entries.get(i);
                        // Entries of length 0 are dropped so that batches hold only entries with
                        // data; for example, 12 collected entries with 2 empty give count 10,
                        // which is one batch.
                        if (entry.length == 0) {
                            continue;
                        }

                        visibleEntries.addElement(entry);
                    }

                    // Moves the filtered list into entries and empties visibleEntries, which
                    // loadNextBatch reuses to hold the current batch.
                    entries.clear();
                    entries.addAll(visibleEntries);
                    count = entries.size();
                    visibleEntries.clear();
                } else {
                    indexEntry = (QuadLayerIndex) layerIndex;
                    queryResult = ShapeDatabase.quadIndexQueryUseWrap(indexEntry.quadIndex, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), true, true, true);
                    if (queryResult == null) {
                        return 0;
                    }

                    count = queryResult.length / 3;
                    batchLists = new Vector(10);
                    features = new Vector();
                }
            } else {
                this.bounds = envelope;
                // Counts the matching rows first so open can return a total; the cursor below
                // returns every where match, and the envelope test is left to next().
                String sql = String.format("select count(rowid) as maxid from [%s] where %s", tableName, where);
                Cursor cur = store.database.rawQuery(sql, null);
                cur.moveToNext();
                this.count = cur.getInt(0);
                cur.close();
                this.cursor = store.database.query("[" + tableName + "]",
                        queryColumns, where, null, null, null, null);
            }

            position = 0;
            indexed = true;
        }

        this.tableName = tableName;
        this.whereClause = where;

        // Opens the first rowid batch or loads the first ten entries or records; on the SQL path
        // it does nothing.
        loadNextBatch();

        return count;
    }

    /**
     * Only the cursor is released; the batch vectors keep their contents.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * 每次加载一批数据
     */
    private boolean loadNextBatch() {
        // Returns false once every rowid, entry or record has been consumed, and true after a new
        // batch is ready; the SQL path returns true at once because its single cursor needs no
        // reloading. The leaf path builds a rowid IN list of at most batchSize ids, so 650 rowids
        // give batches of 300, 300 and 50.
        if (!indexed) {
            if (position == count) {
                return false;// 遍历数据已经完毕
            }

            queryBuilder.setLength(0);
            queryBuilder.append("rowid in (");
            for (int i = 0; i < batchSize; i++) {
                queryBuilder.append(rowIds.get(position++));
                queryBuilder.append(",");

                if (position == count) {
                    break;
                }
            }
            // Drops the trailing comma left by the loop.
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            queryBuilder.append(")");
            if ((whereClause != null) && (!whereClause.equalsIgnoreCase(""))) {
                // in brackets, so an OR in the clause stays within the batch
                queryBuilder.append(" AND (");
                queryBuilder.append(whereClause);
                queryBuilder.append(")");
            }

            // The previous batch's cursor is closed before it is replaced.
            if (cursor != null) {
                cursor.close();
            }
            cursor = store.database.query("[" + tableName + "]",
                    queryColumns, queryBuilder.toString(), null, null, null, null);
        } else {
            if (useSql) {
                return true;
            }

            if (store.useFileIndex) {
                // Clears each record vector of the previous batch, then the batch lists and the
                // features, before checking whether any records remain.
                int size = batchLists.size();
                Vector lst;
                IGeometry geom;
                for (int i = 0; i < size; i++) {
                    lst = (Vector) batchLists.get(i);
                    for (int j = 0, sz = lst.size(); j < sz; j++) {
                        // 仅检查几何类型，不做释放
                        geom = ((IFeature) lst.get(j)).getShape();
                        if (geom.getGeometryType() != 3
                                && geom.getGeometryType() != 5
                                && geom.getGeometryType() != 12) {
                            geom.getGeometryType();
                        }
                    }

                    lst.clear();
                }
                batchLists.clear();
                features.clear();
                featureIndex = 0;

                if (position == count) {
                    return false;
                }
                // Up to ten records per batch: with count 25, the batches hold 10, 10 and 5.
                int batchCount = count - position > 10 ? 10 : count - position;
                // Two ints per record, taken from positions 1 and 2 of its triple.
                int[] treeIndexes = new int[batchCount << 1];
                for (int i = 0; i < batchCount; i++) {
                    treeIndexes[i << 1] = queryResult[position * 3 + 1];
                    treeIndexes[(i << 1) + 1] = queryResult[position * 3 + 2];

                    batchLists.addElement(new Vector());
                    position++;
                }

                // Fills each batch vector in order; a record can yield nothing, so features may
                // stay empty and next() moves on to the following batch.
                ShapeDatabase.loadFixedNodesInto(indexEntry.dataPath, batchLists, treeIndexes);

                int size1;
                for (int i = 0; i < batchCount; i++) {
                    lst = (Vector) batchLists.get(i);
                    size1 = lst.size();
                    if (size1 > 0) {
                        features.addAll(lst);
                    }
                }
            } else {
                // Clears the feature vectors of the previous batch's entries before new ones are
                // loaded.
                int size = visibleEntries.size();
                for (int i = 0; i < size; i++) {
                    IndexEntry entry = (IndexEntry) visibleEntries.get(i);
                    Vector fts = entry.features;
                    if (fts != null) {
                        fts.clear();
                    }
                }
                visibleEntries.clear();
                features.clear();
                featureIndex = 0;

                if (position == count) {
                    return false;// 遍历数据已经完毕
                }

                int batchCount = count - position > 10 ? 10 : count - position;
                for (int i = 0; i < batchCount; i++) {
                    visibleEntries.addElement(entries.get(position++));
                }

                try {
                    // A load failure is printed, and features keeps whatever was already added;
                    // next() skips an empty batch.
                    store.loadLayerNodes(indexEntry, visibleEntries);// 读取空间数据

                    int size1 = visibleEntries.size();
                    for (int i = 0; i < size1; i++) {
                        IndexEntry entry = (IndexEntry) visibleEntries.get(i);
                        features.addAll(entry.features);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Returns the next feature, or null when iteration is done or open set nothing up. The leaf
     * path builds a LazyFeature from row values, the quad paths return store features with their
     * attributes loaded, and the SQL path returns a Feature whose geometry is read by rowid.
     */
    public IFeature next() {
        if (!indexed) {
            if (cursor == null) {
                return null;
            }

            // When the batch cursor runs out, loadNextBatch swaps in the next one; null comes only
            // after the last batch.
            while (true) {
                if (cursor.moveToNext()) {
                    // The last six columns are read as XMin, XMax, YMin, YMax, the geometry blob
                    // and the appended rowid; the columns before them become string attribute
                    // values.
                    int columnCount = cursor.getColumnCount() - 6;
                    String[] values = new String[columnCount];

                    int col = 0;
                    for (; col < columnCount; col++) {
                        values[col] = cursor.getString(col);
                    }
                    float XMin = cursor.getFloat(col++);
                    float XMax = cursor.getFloat(col++);
                    float YMin = cursor.getFloat(col++);
                    float YMax = cursor.getFloat(col++);
                    byte[] wkb = cursor.getBlob(col++);
                    int rowid = cursor.getInt(col);

                    // The geometry stays as the raw blob, alongside its envelope, inside a
                    // LazyFeature.
                    LazyFeature ft = new LazyFeature(null, null, rowid, wkb, new Envelope(XMin, YMin, XMax, YMax));
                    ft.setValues(values);

                    return ft;
                } else if (!loadNextBatch()) {
                    return null;
                }
            }
        } else {
            if (!useSql) {
                // a batch may bring no features (a failed read); go on to the next one
                while (featureIndex == features.size()) {
                    if (!loadNextBatch()) {
                        return null;
                    }
                }

                // Each feature is checked with a one-row query that uses its oid as the rowid
                // together with the where clause; features that fail are skipped, crossing into
                // new batches until one matches or the data runs out.
                if (whereClause != null) {// 查询时根据属性值过滤
                    int size;
                    String sql;
                    IFeature ft;
                    while (true) {
                        size = features.size();
                        while (featureIndex < size) {
                            ft = (IFeature) features.get(featureIndex);
                            int id = ft.getOid();

                            sql = String.format("select rowid from [%s] where rowid=%d and (%s)", tableName, id, whereClause);
                            cursor = store.database.rawQuery(sql, null);
                            if (cursor.moveToNext()) {
                                store.loadFeatureValues(tableName, ft);
                                cursor.close();
                                cursor = null;
                                featureIndex++;
                                return ft;
                            }

                            cursor.close();
                            cursor = null;
                            featureIndex++;
                        }

                        if (!loadNextBatch()) {
                            return null;
                        }
                    }
                }

                // Without a where clause, hands out the next feature and loads its attribute
                // values.
                IFeature result = (IFeature) features.get(featureIndex++);
                store.loadFeatureValues(tableName, result);
                return result;
            } else {
                if (!cursor.moveToNext()) {
                    return null;
                }

                // The last two columns are the geometry bounds blob and the rowid.
                int columnCount = cursor.getColumnCount() - 2;
                if (bounds != null) {
                    boolean valid = false;
                    while (true) {
                        float xmin, ymin, xmax, ymax;
                        // The blob holds little-endian floats: 8 bytes give a point where xmax
                        // equals xmin and ymax equals ymin, and 16 bytes give a box.
                        byte[] data = cursor.getBlob(columnCount);
                        xmin = Converter.bytesToFloatLittleEndian(data, 0);
                        ymin = Converter.bytesToFloatLittleEndian(data, 4);
                        xmax = xmin;
                        ymax = ymin;
                        if (data.length == 16) {
                            xmax = Converter.bytesToFloatLittleEndian(data, 8);
                            ymax = Converter.bytesToFloatLittleEndian(data, 12);
                        }

                        // Accepts a row that lies inside the envelope or overlaps it strictly;
                        // with an envelope from 0 to 10 on x, a box from 10 to 12 fails both
                        // tests, since 12 <= 10 and 10 < 10 are false.
                        if ((xmin >= bounds.getXMin() && ymin >= bounds.getYMin() && xmax <= bounds.getXMax() && ymax <= bounds.getYMax())
                                || (xmax > bounds.getXMin() && xmin < bounds.getXMax() && ymax > bounds.getYMin() && ymin < bounds.getYMax())) {
                            valid = true;
                            break;
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    // No remaining row passed, so the cursor is exhausted and iteration ends.
                    if (!valid) {
                        return null;
                    }
                }

                String[] values = new String[columnCount];

                int col = 0;
                for (; col < columnCount; col++) {
                    values[col] = cursor.getString(col);
                }
                // Steps over the bounds column to reach the rowid.
                col++;// 跳过GEOMETRY列
                int oid = cursor.getInt(col);

                IGeometry geom = null;
                try {
                    // A read failure is printed, and the feature is returned with a null geometry.
                    geom = store.readGeometry(tableName, oid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Feature ft = new Feature(geom, null, oid, 0, 0);
                ft.setValues(values);

                return ft;
            }
        }
    }

}
