package cn.braverex.gridgis.display;

/** <p>A symbol that marks points.</p> */
public interface IMarkerSymbol extends ISymbol
{
	public float getSize();

	public float getAngle();

	public void setAngle(float angle);

	public int getColor();

	public void setColor(int argb);

	/** Sets an opaque colour from its components. */
	public void setColor(int r, int g, int b);

	public float getXOffset();

	public float getYOffset();
}
