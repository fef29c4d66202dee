package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A solid line symbol of a colour and a width.</p> */
public class LineSymbol extends Symbol implements ILineSymbol
{
	private float width;
	private int color;

	/**
	 * @param width the width of the line in pixels
	 * @param color the ARGB colour of the line
	 */
	public LineSymbol(float width, int color)
	{
		this.width = width;
		this.color = color;
	}

	@Override
	public int getColor()
	{
		return this.color;
	}

	@Override
	public void setColor(int argb)
	{
		this.color = argb;
	}

	@Override
	public float getWidth()
	{
		return this.width;
	}

	@Override
	public void setWidth(float width)
	{
		this.width = width;
	}

	@Override
	public void draw(IDisplay display, IGeometry geometry)
	{
		display.DrawPolyline(geometry, this);
	}
}
