package cn.braverex.gridgis.display;

import android.graphics.Color;

import cn.braverex.gridgis.geometry.IGeometry;

/** <p>A marker drawn as a filled circle of a colour; size is its diameter in pixels.</p> */
public class MarkerSymbol extends Symbol implements IMarkerSymbol
{
	protected float size;
	private float angle;
	private int color;
	private float xOffset;
	private float yOffset;

	/**
	 * @param size the diameter of the marker
	 * @param angle the angle of the marker
	 * @param color the ARGB colour of the marker
	 * @param xOffset the X direction offset
	 * @param yOffset the Y direction offset
	 */
	public MarkerSymbol(float size, float angle, int color, float xOffset, float yOffset)
	{
		this.size = size;
		this.angle = angle;
		this.color = color;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	@Override
	public float getSize()
	{
		return this.size;
	}

	@Override
	public float getAngle()
	{
		return this.angle;
	}

	@Override
	public void setAngle(float angle)
	{
		this.angle = angle;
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
	public void setColor(int r, int g, int b)
	{
		this.color = Color.rgb(r, g, b);
	}

	@Override
	public float getXOffset()
	{
		return this.xOffset;
	}

	@Override
	public float getYOffset()
	{
		return this.yOffset;
	}

	@Override
	public void draw(IDisplay display, IGeometry geometry)
	{
		display.DrawPoint(geometry, this);
	}
}
