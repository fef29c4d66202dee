package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A fill symbol of a colour, with an optional outline.</p> */
public class FillSymbol extends Symbol implements IFillSymbol
{
	private int color;
	private ILineSymbol outline;

	/**
	 * @param color the ARGB fill colour
	 * @param outline the outline symbol, or null for none
	 */
	public FillSymbol(int color, ILineSymbol outline)
	{
		this.color = color;
		this.outline = outline;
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
	public ILineSymbol getOutline()
	{
		return this.outline;
	}

	@Override
	public void draw(IDisplay display, IGeometry geometry)
	{
		display.DrawPolygon(geometry, this);
	}
}
