/*
 * Draws point features with picture symbols chosen by one attribute value and rotated by another.
 * The constructor's fieldIndex names the angle column, while the lookup column stays -1 until
 * setFieldIndex, so until then every feature gets the default symbol. Symbols are kept under
 * string keys, and integer indexes are stored as their decimal text. draw resolves each feature's
 * symbol and draws it at once, which matters because getSymbolByFeature sets rate and angle on the
 * shared symbol object itself.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.Hashtable;

public class PictureUniqueValueRenderer extends FeatureRenderer implements IUniqueValueRenderer 
{
    /**
     * Keys are matched exactly against the field text. setSymbol(int) and getSymbol(int) use the
     * decimal text, so index 3 and key "3" are the same entry.
     */
    private Hashtable symbols;
    private IShapefileLayer layer;
    private PictureMarkerSymbol defaultSymbol;
    /**
     * A standardZoom of 0 turns scaling off; otherwise zoomRate = standardZoom / current zoom,
     * recomputed at each draw.
     */
    private float standardZoom;
    private float zoomRate;
    private int fieldIndex;
    private int angleFieldIndex;
    private int type;

    public PictureUniqueValueRenderer(int type, int fieldIndex, PictureMarkerSymbol defaultSymbol, IShapefileLayer layer) 
    {
        this.type = type;
        this.angleFieldIndex = fieldIndex;
        this.layer = layer;
        this.defaultSymbol = defaultSymbol;
        this.symbols = new Hashtable();
        this.standardZoom = 0;
        this.zoomRate = 0;
        this.fieldIndex = -1;
    }

    /** 
     * Get the marker symbol in specified index
     * @param index the index of the symbol
     * @return the marker symbol in specified index
     */
    @Override
    public ISymbol getSymbol(int index) 
    {
        Object value = this.symbols.get(String.format("%d", index));
        if (value != null) 
            return (PictureMarkerSymbol)value;
        else
            return null;
    }
    
    public void setStandardZoom(float zoom){
        this.standardZoom = zoom;
    }
    
    @Override
    public void setFieldIndex(int index) {
        this.fieldIndex = index;
    }
    
    @Override
    public int getSymbolCount()
    {
        return this.symbols.size();
    }

    @Override
    public void setSymbol(int index, ISymbol symbol)
    {
        if (symbol instanceof PictureMarkerSymbol) {
            String strIndex = String.format("%d", index);
            this.symbols.remove(strIndex);
            this.symbols.put(strIndex, (PictureMarkerSymbol)symbol);
        }
    }
    
    @Override
    public void setSymbol(String key, ISymbol symbol)
    {
        if (symbol instanceof PictureMarkerSymbol) {
            this.symbols.remove(key);
            this.symbols.put(key, (PictureMarkerSymbol)symbol);
        }
    }

    @Override
    public void draw(IFeatureClass featureClass, IDisplay display) 
    {
        if (featureClass == null)
            return;
        
        if (this.standardZoom != 0) {
            // Example: standardZoom 4 at zoom 2 gives rate 2 for every symbol in this pass.
            this.zoomRate = this.standardZoom / display.getDisplayTransformation().getZoom();
        }
        
        int count = featureClass.getFeatureCount();        
        for (int index = 0; index < count; index++) 
        {
            IFeature feature = featureClass.getFeature(index);
            ISymbol symbol = getSymbolByFeature(feature);
            if (symbol != null)
                symbol.draw(display, feature.getShape());
        }
    }

    @Override
    public ISymbol getSymbolByFeature(IFeature feature) 
    {   
        // A null feature gets the default symbol with no angle or rate applied.
        if (feature == null) 
            return this.defaultSymbol;
        
        String[] values = feature.getValues();
        if (values == null) 
        {
            // Attributes are loaded on demand through the layer the first time they are needed.
            this.layer.loadFeatureAttribute(feature);
            values = feature.getValues();
        }
        
        // Blank angle text is written back into the feature's values as "0". Text that does not
        // parse also becomes angle 0.
        if (values[this.angleFieldIndex] == null || values[this.angleFieldIndex].equalsIgnoreCase(""))
            values[this.angleFieldIndex] = "0";
        float angle;
        try {
            angle = Float.parseFloat(values[this.angleFieldIndex]);
        } catch (NumberFormatException nfe) {
            angle = 0;
        }
        
        PictureMarkerSymbol markerSymbol = defaultSymbol;
        if (this.fieldIndex != -1) {
            // A blank lookup value becomes key "0", so a symbol stored under "0" or index 0 covers
            // empty fields. A value with no entry falls back to the default symbol.
            if (values[this.fieldIndex] == null || values[this.fieldIndex].equalsIgnoreCase(""))
                values[this.fieldIndex] = "0";
            markerSymbol = (PictureMarkerSymbol)this.symbols.get(values[this.fieldIndex]);
            if (markerSymbol == null) 
                markerSymbol = this.defaultSymbol;
        }
        
        if (this.standardZoom != 0) {
            // Rate and angle are set on the symbol instance shared by every feature with this key,
            // so the values hold only until the next lookup.
            markerSymbol.setRate(this.zoomRate);
        }
        
        // Only type 0 yields a symbol; any other type returns null, and draw skips the feature.
        switch (type) {
        case 0:
            // type 0 rotates the symbol by the angle field value
        	markerSymbol.setAngle(angle);
            return markerSymbol;
        default:
            return null;
        }
    }

    /**
     * Description and label are not stored, and their getters return null.
     */
    @Override
    public void setDescription(String s) {
        
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setLabel(String s) {
        
    }

    @Override
    public String getLabel() {
        return null;
    }

}
