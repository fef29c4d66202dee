package cn.braverex.gridgis.display;

/** <p>A symbol that fills polygons, with an optional outline.</p> */
public interface IFillSymbol extends ISymbol
{
	public int getColor();

	public void setColor(int argb);

	/** @return the outline, or null for none */
	public ILineSymbol getOutline();
}
