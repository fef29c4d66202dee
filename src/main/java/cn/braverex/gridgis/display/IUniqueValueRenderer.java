package cn.braverex.gridgis.display;

/** <p>A renderer that picks a symbol by the value of a field.</p> */
public interface IUniqueValueRenderer extends IFeatureRenderer
{
	public String getDescription();

	public void setDescription(String s);

	public String getLabel();

	public void setLabel(String s);

	/** Sets the field whose value selects the symbol; -1 uses the default symbol. */
	public void setFieldIndex(int index);

	public int getSymbolCount();

	public void setSymbol(int index, ISymbol symbol);

	public void setSymbol(String key, ISymbol symbol);

	public ISymbol getSymbol(int index);
}
