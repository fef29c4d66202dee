package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;

/** <p>A marker symbol drawn as a picture centred on the point.</p> */
public interface IPictureMarkerSymbol extends IMarkerSymbol
{
	public Image getPicture();

	public void setPicture(Image picture);

	/** @return the picture's highlighted form, of the same size */
	public Image getReversePicture();
}
