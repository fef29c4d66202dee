/*
 * Callbacks that receive the feature and its layer for an add, an update or a delete.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * 矢量数据编辑监听器
 */
public interface IEditListener {
	void onAddFeature(IFeature ft, ILayer layer);
	void onUpdateFeature(IFeature ft, ILayer layer);
	void onDeleteFeature(IFeature ft, ILayer layer);
}
