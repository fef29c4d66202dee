package cn.braverex.gridgis.display;

import android.graphics.Color;

import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A line symbol which can be set by color, width and style.</p> */
public class SimpleLineSymbol extends LineSymbol implements ISimpleLineSymbol
{
    private int secondaryColor;
    private byte style;

    /**
     * @param width the width of the line
     * @param color the color of the content of the line
     * @param style the style of the line
     * @param color2 the secondary color of the line
     */
    public SimpleLineSymbol(float width, int color, byte style, int color2) 
    {
        // color2 is stored as given, as a full ARGB value.
        super(width, color);
        this.style = style;
        this.secondaryColor = color2;
    }
    
    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleLineSymbol#getColor2()
     */
    @Override
    public final int getColor2() 
    {
        return this.secondaryColor;
    }
    
    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleLineSymbol#getStyle()
     */
    @Override
    public final byte getStyle()
    {
        return this.style;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleLineSymbol#setColor2(int, int, int)
     */
    @Override
    public final void setColor2(int r, int g, int b) 
    {
        // Color.rgb sets alpha to 255. Example: (255,0,0) gives 0xFFFF0000.
        this.secondaryColor = Color.rgb(r, g, b);
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ISimpleLineSymbol#setColor2(int)
     */
    @Override
    public final void setColor2(int argb)
    {
        this.secondaryColor = argb;
    }
    
    /**
     * Draw the symbol to the display at the location defined by the line curve
     * @param display the display to draw
     * @param geometry the line curve
     */
    @Override
    public final void draw(IDisplay display, IGeometry geometry) 
    {
        // Rendering, including how style and secondary colour are used, is left entirely to the
        // display.
        display.DrawSimpleline(geometry, this);
    }
}
