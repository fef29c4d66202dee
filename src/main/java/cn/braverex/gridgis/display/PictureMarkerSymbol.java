package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.Image;

/** <p>A marker symbol whose symbol is a picture. */
public class PictureMarkerSymbol extends MarkerSymbol implements IPictureMarkerSymbol
{
    private Image picture;
    private Image reversePicture = null;

    /**
     * @param size the size of the marker, replaced by the larger side of the picture
     * @param angle the angle of the marker
     * @param color the color of the marker
     * @param xOffset the X direction offset
     * @param yOffset the Y direction offset
     * @param picture the image picture of the marker
     */
    public PictureMarkerSymbol(float size, float angle, int color, float xOffset, float yOffset, Image picture) 
    {
        super(size, angle, color, xOffset, yOffset);
        
        this.picture = picture;
        // The picture must not be null. Size becomes its larger side, e.g. 32x48 gives 48.
        this.size = this.picture.getWidth() > this.picture.getHeight() ? this.picture.getWidth() : this.picture.getHeight();
    }
    
    /**
     * Shares the same Image with the source, so angle or rate changes on either symbol affect
     * both. Size is taken from the source, not recomputed.
     */
    public PictureMarkerSymbol(PictureMarkerSymbol symbol){
        super(symbol.getSize(), symbol.getAngle(), symbol.getColor(), symbol.getXOffset(),symbol.getYOffset());
        this.picture = symbol.getPicture();
    }
    
    /**
     * 从lib目录中创建PictureMarkerSymbol, 注意不要加lib的
     */
    public static PictureMarkerSymbol createFromLib(String fileName) {
    	String path = DataProvider.getDataProvider().getDicPath();
    	// Replaces the last path segment with lib/. "/a/b/dic" plus "x.png" gives
    	// "/a/b/lib/x.png". With no '/', the result is just "lib/x.png".
    	String fullPath = path.substring(0, path.lastIndexOf('/') + 1) + "lib/" + fileName;
    	
    	// The size passed here is replaced by the image's larger side in the constructor.
    	return new PictureMarkerSymbol(0, 0, 0, 0, 0, new Image(fullPath, -1));
    }
    
    @Override
    public void setPicture(Image picture) {
    	this.picture = picture;
    	this.reversePicture = null;
    	this.size = this.picture.getWidth() > this.picture.getHeight() ? this.picture.getWidth() : this.picture.getHeight();
    }
    
    @Override
    public final void setAngle(float angle)
    {
        // The picture itself carries the rotation used when drawing, so it is updated alongside
        // the symbol's own angle.
        this.picture.setAngle(angle);
        super.setAngle(angle);
    }
    
    public void setRate(float scale){

        this.picture.setRate(scale);
    }

    /* (non-Javadoc)
     * @see cn.braverex.gridgis.display.IPictureMarkerSymbol#getPicture()
     */
    @Override
    public Image getPicture()
    {
        return this.picture;
    }
    
    /**
     * Draw the symbol  
     * @param display the display to draw on
     * @param geometry the location of drawing
     */
    @Override
    public final void draw(IDisplay display, IGeometry geometry) 
    {
        display.DrawImagePoint(geometry, this);
    }
    
    /**
     * Built at the first call after each picture is set, as an opaque red image of its size; the
     * pixels read are all overwritten. Angle and rate are copied only when nonzero, so a zero
     * leaves the earlier value.
     */
    @Override
    public Image getReversePicture() {
        if (this.reversePicture == null) {
            int width = this.picture.getWidth();
            int height = this.picture.getHeight();
            int[] rgbdata = new int[width * height];
            this.picture.getRGB(rgbdata, 0, width, 0, 0, width, height);
            for (int i = 0; i < rgbdata.length; i++) {
                rgbdata[i] = 0xffff0000;
            }
            this.reversePicture = Image.createRGBImage(rgbdata, width, height, true);
        }
        if (this.picture.getAngle() != 0) {
            this.reversePicture.setAngle(this.picture.getAngle());
        }
        if (this.picture.getRate() != 0) {
            this.reversePicture.setRate(this.picture.getRate());
        }
        return this.reversePicture;
    }
}
