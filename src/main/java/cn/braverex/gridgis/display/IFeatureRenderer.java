package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/** <p>Draws the features of a class, choosing a symbol for each.</p> */
public interface IFeatureRenderer
{
	public void draw(IFeatureClass featureClass, IDisplay display);

	/**
	 * @param feature the feature, or null for a representative symbol
	 * @return the symbol to draw the feature with, or null to skip it
	 */
	public ISymbol getSymbolByFeature(IFeature feature);
}
