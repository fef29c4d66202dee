package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A text symbol which holds the information about any text shown in a map.</p> */
public final class TextSymbol extends Symbol implements ITextSymbol
{
    private float angle;
    private float size;
    private int color;
    private short horizontalAlignment;
    private short verticalAlignment;
    private String text;
    private boolean rightToLeft;

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getAngle()
     */
    @Override
    public final float getAngle() 
    {
        return this.angle;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getColor()
     */
    @Override
    public final int getColor() 
    {
        return this.color;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getHorizontalAlignment()
     */
    @Override
    public final short getHorizontalAlignment() 
    {
        return this.horizontalAlignment;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getRightToLeft()
     */
    @Override
    public final boolean getRightToLeft() 
    {
        return this.rightToLeft;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getSize()
     */
    @Override
    public final float getSize() 
    {
        return this.size;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getText()
     */
    @Override
    public final String getText() 
    {
        return this.text;
    }

    /*
     * (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getTextSize(cn.braverex.gridgis.display.IDisplayTransformation, java.lang.String, java.lang.Float, java.lang.Float)
     */
    @Override
    public final void getTextSize(IDisplayTransformation displayTransformation, String text, Float width, Float height) 
    {
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#getVerticalAlignment()
     */
    @Override
    public final short getVerticalAlignment() 
    {
        return this.verticalAlignment;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setAngle(float)
     */
    @Override
    public final void setAngle(float angle) 
    {
        this.angle = angle;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setColor(int)
     */
    @Override
    public final void setColor(int argb) 
    {
        this.color = argb;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setColor(int, int, int)
     */
    @Override
    public final void setColor(int r, int g, int b) 
    {
        // No alpha bits are set and components are not masked. (255,128,0) gives 0x00FF8000, while
        // 256 for g spills into the red bits.
        this.color = (r << 16) | (g << 8) | b;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setHorizontalAlignment(short)
     */
    @Override
    public final void setHorizontalAlignment(short alignment) 
    {
        this.horizontalAlignment = alignment;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setRightToLeft(boolean)
     */
    @Override
    public final void setRightToLeft(boolean value) 
    {
        this.rightToLeft = value;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setSize(float)
     */
    @Override
    public final void setSize(float size) 
    {
        this.size = size;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setText(java.lang.String)
     */
    @Override
    public final void setText(String text) 
    {
        this.text = text;
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.ITextSymbol#setVerticalAlignment(short)
     */
    @Override
    public final void setVerticalAlignment(short alignment) 
    {
        this.verticalAlignment = alignment;
    }

    public TextSymbol()
    {
        // Size defaults to 10; other fields keep Java defaults: zero, null text, false.
        this.size = 10;
    }
    
    /**
     * @param size the size of the text to be shown
     * @param angle the angle of the text
     * @param color the color of the text
     * @param horizontalAlignment the horizontalAlignment of the text
     * @param verticalAlignment the verticalAlignment of the text
     * @param text the content of the text
     * @param rightToLeft the rightToLeft of the text
     */
    public TextSymbol(float size, float angle, int color, short horizontalAlignment, short verticalAlignment, String text, boolean rightToLeft) 
    {
        this.angle = angle;
        this.size = size;
        this.color = color;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.text = text;
        this.rightToLeft = rightToLeft;
    }
    
    /**
     * Draw the symbol to the display at the location defined by the geometry
     * @param display the display to draw
     * @param geometry the geometry to indicate the position of the text
     */
    @Override
    public final void draw(IDisplay display, IGeometry geometry) 
    {
        display.DrawText(geometry, this);
    }
    
    /**
     * Does nothing for text symbols; the envelope is left unchanged.
     */
    @Override
    public final void queryBoundary(IDisplay display, IGeometry geometry, IEnvelope envelopeBuffer) 
    {
        
    }
}
