/*
 * Holds one grid cell's features as a jagged array, indexed first by inner layer and then by slot.
 * The constructor records offset, feature count, data length, per-layer counts and the parent
 * index only when the count is positive. rebuild must run before addFeature, because it allocates
 * the rows that addFeature writes into. clearFeatures drops the array and marks the node unloaded.
 * Layer-id lookups go to the parent index.
 */
package cn.braverex.gridgis.indexing;

public class GridNode implements IGridNode {
	// features所在节点偏移量
	private int offset;
	// 格网节点中的Feature总数
	private int featureCount;
	// 格网节点data长度
	private int length;
	/**
	 * Public so that FeatureLayer can read a layer's row directly; it stays null until rebuild.
	 */
	public Object[][] features;
	boolean loaded;
	private IGridIndex father;
	// 格网节点中每层的feature数
	private short[] layerLengths;
	boolean edge;

	public GridNode(int offset, int featureCount, int length,
			short[] layerLengths, IGridIndex father) {
		// With a count of zero or less, only loaded is set to true. The other fields keep their
		// defaults, so father is null and getInnerIndexByLayerId returns -1.
		if (featureCount > 0) {
			this.offset = offset;
			this.featureCount = featureCount;
			this.length = length;
			this.father = father;
			this.layerLengths = layerLengths;
		} else
			loaded = true;
	}

	public IGridIndex getFather() {

		return father;
	}

	public Object[][] getAll() {
		return features;
	}

	public void rebuild() {
		features = null;
		// Row lengths come from layerLengths: for example {3,0,2} gives a row of 3, a null row and
		// a row of 2.
		features = new Object[layerLengths.length][];
		for (int i = 0; i < layerLengths.length; i++) {
			if (layerLengths[i] != 0) {
				features[i] = new Object[layerLengths[i]];
			}
		}
	}

	public void addFeature(Object value, int innerLayer, int slot) {

		features[innerLayer][slot] = value;

	}
	
	// 获取格网节点偏移量
	public final int getOffset() {
		return this.offset;
	}
	
	// 获取格网节点中Feature总数
	public final int getFeatureCount() {
		return this.featureCount;
	}
	
	// 获取某一层对应的格网Feature数
	public final int getFeatureCountByLayerId(int innerLayer) {
		// Rows for layers whose count was zero stay null after rebuild, so those layers report 0
		// here.
		if(features[innerLayer] == null) {
			return 0;
		} else {
			return features[innerLayer].length;
		}
	}
	
	// 获取格网节点data长度
	public final int getLength() {
		return this.length;
	}
	
	// 判定当前格网节点是否已载入内存
	public final boolean getIsLoaded() {
		return this.loaded;
	}
	
	// 设定当前格网节点是否已载入内存
	public final void setIsLoaded(boolean value) {
		this.loaded = value;
	}
	
	// 清空格网节点
	public final void clearFeatures() {
		// When features is already null, loaded is left as it was; for example, a zero-count node
		// stays loaded.
		if (this.features == null) {
			return;
		} else {
			this.loaded = false;
			this.features = null;
		}
	}
	
	// 判定当前格网节点是否位于边缘
	public boolean isEdge() {
		return edge;
	}
	
	// 获取当前layer在格网中的内部层Index值，若返回-1表明当前格网不含该图层的Feature
	public byte getInnerIndexByLayerId(int layerId) {
		if(father == null) {
			return -1;
		}
		return father.getLayerIndex(layerId);
		
	}
}
