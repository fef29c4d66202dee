package cn.braverex.gridgis.display;

/** <p>A symbol that draws lines.</p> */
public interface ILineSymbol extends ISymbol
{
	public int getColor();

	public void setColor(int argb);

	public float getWidth();

	public void setWidth(float width);
}
