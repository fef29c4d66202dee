/*
 * Contract for a grid index that finds nodes by point or rectangle, lists its nodes, and maps
 * layer ids to inner layer indexes.
 */
package cn.braverex.gridgis.indexing;

public interface IGridIndex {
	public IGridNode[] getNodes();
	
	public IGridNode pointInGrid(double x, double y);
	
	public IGridNode[] getOtherNodes(boolean includeEdge);
	
	public IGridNode[] getOutGridsByLayerId(short layerId, boolean includeEdge);
	
	public IGridNode[] recCoverGrids(double minX, double minY, double maxX, double maxY);
	
	public byte[] getLayerIds();
	
	public byte getLayerIndex(int layerId);
	
	public void clear();
}
