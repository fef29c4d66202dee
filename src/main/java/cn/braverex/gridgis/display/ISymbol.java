package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A symbol that draws a geometry on a display.</p> */
public interface ISymbol
{
	/**
	 * Draw the symbol
	 * @param display the display to draw on
	 * @param geometry the location of drawing
	 */
	public void draw(IDisplay display, IGeometry geometry);
}
