/*
 * Adds single-feature editing, envelope filtering and a text flag to a feature collection.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;

public interface IDynamicFeatureClass {
	public void addFeature(IFeature p_ft);

	public void removeFeature(IFeature p_ft);

	public void filterFeature(IEnvelope envelope);

	public void clearFilter();

	public boolean isText();
}
