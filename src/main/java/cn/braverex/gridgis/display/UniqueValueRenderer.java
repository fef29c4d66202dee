/*
 * Picks a symbol for each feature by looking up the text of one attribute field in a table of
 * symbols. The table is keyed by string, and integer indexes are stored as their decimal text, so
 * index 2 and key "2" share an entry. With fieldIndex at its starting value of -1, every feature
 * gets the default symbol. Attributes not yet read are loaded through the layer on the first
 * lookup, so a layer must be set before features without values are passed in.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.Enumeration;
import java.util.Hashtable;

/** <p>An renderer uses values from fields to match to symbols to draw features.</p> */
public class UniqueValueRenderer extends FeatureRenderer implements IUniqueValueRenderer
{
    private String description;
    private String label;
    private Hashtable symbols = new Hashtable();
    /**
     * -1 means no lookup field; setFieldIndex turns matching on.
     */
    private int fieldIndex = -1;
    private ISymbol defaultSymbol;
    private IShapefileLayer layer;

    public UniqueValueRenderer(ISymbol symbol, IShapefileLayer layer) 
    {
        this.defaultSymbol = symbol;
        this.layer = layer;
    }
    
    public void setLayer(IShapefileLayer layer)
    {
        this.layer = layer;
    }
    
    public int getFieldIndex()
    {
        return this.fieldIndex;
    }
    
    /**
     * Returns null rather than an empty array when no symbol is set. The order follows the
     * Hashtable's enumeration, which is unspecified.
     */
    public String[] getKeys()
    {
        int size = this.symbols.size();
        if (size == 0)
            return null;
        String[] keys = new String[size];
        Enumeration enumer = this.symbols.keys();
        for (int i = 0; i < size; i++)
        {
            keys[i] = (String)(enumer.nextElement());
        }
        return keys;
    }
    
    public ISymbol getSymbol(String key)
    {
        return (ISymbol)this.symbols.get(key);
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#getDescription()
     */
    @Override
    public String getDescription() 
    {
        return this.description;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#getLabel()
     */
    @Override
    public String getLabel() 
    {
        return this.label;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#setFieldIndex(int)
     */
    @Override
    public void setFieldIndex(int index) 
    {
        this.fieldIndex = index;    
    }
    
    @Override
    public int getSymbolCount()
    {
        return this.symbols.size();
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#setSymbol(int, cn.braverex.gridgis.display.ISymbol)
     */
    @Override
    public void setSymbol(int index, ISymbol symbol)
    {
        // A null symbol is skipped, because Hashtable refuses null values.
        if (symbol != null) {
            String strIndex = String.format("%d", index);
            this.symbols.remove(strIndex);
            this.symbols.put(strIndex, symbol);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#setSymbol(java.lang.String, cn.braverex.gridgis.display.ISymbol)
     */
    @Override
    public void setSymbol(String key, ISymbol symbol)
    {
        if (symbol != null) 
        {
            this.symbols.remove(key);
            this.symbols.put(key, symbol);
        }
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String s) 
    {
        this.description = s;      
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#setLabel(java.lang.String)
     */
    @Override
    public void setLabel(String s) 
    {
        this.label = s;        
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#getSymbol(int)
     */
    @Override
    public ISymbol getSymbol(int index) 
    {
        return (ISymbol)this.symbols.get(String.format("%d", index));
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.IUniqueValueRenderer#getSymbolByFeature(cn.braverex.gridgis.geodatabase.IFeature)
     */
    @Override
    public ISymbol getSymbolByFeature(IFeature feature) 
    {   
        if (feature == null) 
        {
            // With no feature, the result is the default symbol; failing that, any one stored
            // symbol (the first the Hashtable enumerates); failing that, null.
            if (this.defaultSymbol != null)
                return this.defaultSymbol;
            else {
                if (this.symbols.size() > 0)
                    return (ISymbol)this.symbols.elements().nextElement();
                else
                    return null;
            }
        }
        String[] values = feature.getValues();
        if (values == null) 
        {
            this.layer.loadFeatureAttribute(feature);
            values = feature.getValues();
        }
        
        // Matching is exact String equality on the key, so "A" and "a" are different keys.
        ISymbol symbol = defaultSymbol; 
        if (fieldIndex != -1) 
        {
            // A blank field is written back into the feature's values as "0", so an empty value
            // finds the symbol stored at index 0. A value with no entry falls back to the default
            // symbol, which may be null.
            if (values[fieldIndex] == null || values[fieldIndex].equalsIgnoreCase(""))
                values[fieldIndex] = "0";

            symbol = (ISymbol)this.symbols.get(values[fieldIndex]);
            if (symbol == null) 
                symbol = defaultSymbol;
        }
        return symbol;
    }
}
