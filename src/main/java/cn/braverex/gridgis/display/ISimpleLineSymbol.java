package cn.braverex.gridgis.display;

/** <p>A line symbol with a style (SimpleLineStyle) and a secondary colour.</p> */
public interface ISimpleLineSymbol extends ILineSymbol
{
	public int getColor2();

	public byte getStyle();

	public void setColor2(int argb);

	public void setColor2(int r, int g, int b);
}
