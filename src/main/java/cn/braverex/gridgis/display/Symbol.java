package cn.braverex.gridgis.display;

/** <p>Abstract implementation of the ISymbol.</p> */
public abstract class Symbol implements ISymbol
{
}
