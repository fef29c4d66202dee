/*
 * Called with two chosen layer and feature pairs; the implementer returns the geometry it computes
 * from them.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

/**
 * 矢量数据空间分析
 */
public interface ISpatialAnalysisToolListener {
	IGeometry onSubmit(IFeatureLayer layer1, IFeature ft1, IFeatureLayer layer2, IFeature ft2);
}
