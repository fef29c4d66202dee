/*
 * Contract for one grid cell that stores features in rows per inner layer and tracks whether they
 * are in memory. Layer ids are turned into row indexes through the parent index returned by
 * getFather, where -1 means the layer has no features in this cell.
 */
package cn.braverex.gridgis.indexing;

public interface IGridNode {
	//上层索引
	public IGridIndex getFather();
	
	//网格所含图元
	public Object[][] getAll();

	//添加地物
	public void addFeature(Object value, int innerLayer, int slot);
	
	// 获取格网节点偏移量
	public int getOffset();
	
	// 获取格网节点中Feature总数
	public int getFeatureCount();
	
	// 获取某一层对应的格网Feature数
	public int getFeatureCountByLayerId(int innerLayer);
	
	// 获取格网节点data长度
	public int getLength();
	
	// 判定当前格网节点是否已载入内存
	public boolean getIsLoaded();
	
	// 设定当前格网节点是否已载入内存
	public void setIsLoaded(boolean value);
	
	// 清空格网节点
	public void clearFeatures();
	
	// 判定当前格网节点是否位于边缘
	public boolean isEdge();
	
	// 获取当前layer在格网中的内部层Index值，若返回-1表明当前格网不含该图层的Feature
	public byte getInnerIndexByLayerId(int layerId);
	
	//重建features
	public void rebuild();

}
