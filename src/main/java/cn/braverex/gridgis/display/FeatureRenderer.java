package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/** <p>Abstract implementation of the IFeatureRenderer.</p> */
public abstract class FeatureRenderer implements IFeatureRenderer
{
	/** Draws each feature with its symbol; features without a symbol are skipped. */
	@Override
	public void draw(IFeatureClass featureClass, IDisplay display)
	{
		if (featureClass == null)
			return;
		int count = featureClass.getFeatureCount();
		for (int i = 0; i < count; i++) {
			IFeature feature = featureClass.getFeature(i);
			ISymbol symbol = getSymbolByFeature(feature);
			if (symbol != null)
				symbol.draw(display, feature.getShape());
		}
	}
}
