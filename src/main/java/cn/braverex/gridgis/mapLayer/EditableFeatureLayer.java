/*
 * Draws a layer whose feature class filters itself to the visible bounds, instead of gathering
 * features from grid nodes as FeatureLayer does. Non-text classes go to the renderer; text classes
 * are drawn feature by feature as labels.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.ITextSymbol;
import cn.braverex.gridgis.geodatabase.IDynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public class EditableFeatureLayer extends FeatureLayer implements
		IEditableFeatureLayer {
	private IDynamicFeatureClass dynamicFeatureClass;
	public EditableFeatureLayer(short id,String name, float maximumScale,
			float minimumScale, boolean valid, boolean visible,
			String displayField, boolean selectable, boolean scaleSymbols,
			IFeatureClass featureClass, IFeatureRenderer renderer) {
		super(id,name, maximumScale, minimumScale, valid, visible, displayField,
				selectable, scaleSymbols, featureClass, renderer);
		// The feature class passed in must implement IDynamicFeatureClass, or this cast throws.
		dynamicFeatureClass=(IDynamicFeatureClass)featureClass;
	}
	public void draw(IDisplay display) {
		if(!this.getVisible()) return;
		
		dynamicFeatureClass.filterFeature(display.getDisplayTransformation().getVisibleBounds());
		if(!dynamicFeatureClass.isText())
		{ 
			renderer.draw(this.featureClass, display);
		}
		else {
			if(featureClass == null) return;
			int count=featureClass.getFeatureCount();
			for(int i=0;i<count;i++)
			{
				IFeature f=featureClass.getFeature(i);
				// The renderer must return an ITextSymbol here; its text is set to each feature's
				// name just before that feature is drawn.
				ITextSymbol tSymbol=(ITextSymbol)renderer.getSymbolByFeature(f);
				tSymbol.setText(f.getName());
				display.DrawText(f.getShape(), tSymbol);
			}
		}
	}

	public short getID() {
		return this.id;
	}
}
