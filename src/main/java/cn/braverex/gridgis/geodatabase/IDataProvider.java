/*
 * Declares a provider that is set up with grid index paths and bounds and a data source, then
 * initialised, and that refreshes grid nodes for an extent and resolution and loads further
 * feature attributes.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.indexing.IGridNode;

public interface IDataProvider {
	public int getNodeCount();

	public IGridNode getNode(int index);

	public void setGridIndexs(String[] paths, float[] min, float[] max);

	public void setDataSource(String dataFile, int providerType);

	public boolean init();

	public DataProvider.FileHeader getFileHeader();

	public String getDicPath();

	public void refreshNodes(IEnvelope targetExtent, float xResolution);

	public void beginBackground(IEnvelope targetExtent, float xResolution);

	public void endBackground();

	public String[] loadOtherAttribute(byte layerIndex, IFeature feature);

	public void clearup(float targetSize);

}
