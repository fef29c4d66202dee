/*
 * Per-layer metadata and cache state shared by the store's query and edit paths. For editable
 * layers it also holds the root of the quadtree and the nodes hit by the last query.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Vector;

/** 图层的元数据和缓存状态，编辑图层的索引树挂在rootNode上 */
class LayerIndex {
	/**
	 * The store that owns this layer.
	 */
	ShapeFileStore store;
	/** 图层范围 */
	IEnvelope extent;
	/** 标注字段 */
	String nameField;
	/** shapefile几何类型 1/3/5/8 */
	byte geometryType;
	/** 导出dbf时的字符集 */
	String charset;
	FeatureClass featureClass;
	/** 字段名加方括号，作为查询属性时的列 */
	String[] quotedFields;
	/** 平移增量查询时视图内、增量部分外的要素 */
	Vector overflowFeatures = new Vector();
	/** 范围覆盖整个图层时，要素集合已经就绪 */
	boolean boundsCached;
	/** 编辑图层的四叉树根 */
	RootLeaf rootNode;
	/** 最近一次查询到的树节点 */
	Vector leafNodes = new Vector();

	/**
	 * Only the store is set here; the other fields start at their defaults until filled in.
	 */
	LayerIndex(ShapeFileStore store) {
		this.store = store;
	}
}
