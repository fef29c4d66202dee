/*
 * Declares a layer bound to a feature class and renderer, with display field, symbol scaling and
 * selectability settings, a shape type query and a finalDraw hook.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public interface IFeatureLayer {
	String getDisplayField();

	void setDisplayField(String displayField);

	IFeatureClass getFeatureClass();

	void setFeatureClass(IFeatureClass featureClass);

	boolean getScaleSymbols();

	void setScaleSymbols(boolean scaleSymbols);

	boolean getSelectable();

	void setSelectable(boolean selectable);

	int getShapeType();

	IFeatureRenderer getRenderer();

	void setRenderer(IFeatureRenderer renderer);
	
	public void finalDraw();
}
