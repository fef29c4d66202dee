/*
 * Draws every feature with the same symbol, whatever its attributes. draw hands most cases to
 * FeatureRenderer.draw. It keeps its own batched route only for line symbols that are not
 * ISimpleLineSymbol, and only when the transformation has no filter. That route casts display to
 * Display and its transformation to DisplayTransformation, so both must be those types.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/** <p>An renderer which can only be drawn with only one symbol regardless of the character of the object.</p> */
public final class SimpleRenderer extends FeatureRenderer implements ISimpleRenderer
{
    private String description;
    private String label;
    private ISymbol symbol;

    /**
     * @param description the description of the renderer
     * @param label the label of the renderer
     * @param symbol the symbol of the renderer
     */
    public SimpleRenderer(String description, String label, ISymbol symbol)
    {
        this.description = description;
        this.label = label;
        this.symbol = symbol;
    }

    @Override
    public final ISymbol getSymbolByFeature(IFeature feature)
    {
        // The feature is not read; the result is whatever setSymbol or the constructor stored,
        // including null.
        return this.symbol;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#getDescription()
     */
    @Override
    public final String getDescription() 
    {
        return this.description;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#getLabel()
     */
    @Override
    public final String getLabel() 
    {
        return this.label;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#getSymbol()
     */
    @Override
    public final ISymbol getSymbol() 
    {
        return this.symbol;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#setDescription(java.lang.String)
     */
    @Override
    public final void setDescription(String description) 
    {
        this.description = description;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#setLabel(java.lang.String)
     */
    @Override
    public final void setLabel(String label) 
    {
        this.label = label;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleRenderer#setSymbol(cn.braverex.gridgis.display.ISymbol)
     */
    @Override
    public final void setSymbol(ISymbol symbol) 
    {
        this.symbol = symbol;
    }
    
    @Override
    public void draw(IFeatureClass featureClass, IDisplay display)
    {
        if (featureClass == null) return;
        int count = featureClass.getFeatureCount();
        // An empty class returns before any symbol is applied or any batch is flushed.
        if (count == 0) return;
        if (this.symbol instanceof ILineSymbol) {
            // A filter, or a simple line symbol, sends drawing through the base class, feature by
            // feature.
            if (((DisplayTransformation)display.getDisplayTransformation()).getFilter() != null) {
                super.draw(featureClass, display);
                return;
            }
            if (this.symbol instanceof ISimpleLineSymbol) {
                super.draw(featureClass, display);
                return;
            }
            // applyLineSymbol runs once before the loop and flushBatch once after it, so every
            // feature's polyline goes through the batched calls between them.
            Display myDisplay = (Display)display;
            myDisplay.applyLineSymbol(symbol);
            // The view angle picks the batched call for each feature: drawBatchedPolyline at angle
            // 0, drawBatchedPolylineAlt otherwise.
            if (display.getDisplayTransformation().getAngle() == 0) {
                for (int i = 0; i < count; i++) {
                    IFeature feature = featureClass.getFeature(i);
                    myDisplay.drawBatchedPolyline(feature.getShape(), (ILineSymbol)symbol);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    IFeature feature = featureClass.getFeature(i);
                    myDisplay.drawBatchedPolylineAlt(feature.getShape(), (ILineSymbol)symbol);
                }
            }
            myDisplay.flushBatch();
        } else {
            super.draw(featureClass, display);
        }
    }
}
