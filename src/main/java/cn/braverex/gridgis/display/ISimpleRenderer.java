package cn.braverex.gridgis.display;

/** <p>A renderer that draws every feature with one symbol.</p> */
public interface ISimpleRenderer extends IFeatureRenderer
{
	public String getDescription();

	public void setDescription(String description);

	public String getLabel();

	public void setLabel(String label);

	public ISymbol getSymbol();

	public void setSymbol(ISymbol symbol);
}
