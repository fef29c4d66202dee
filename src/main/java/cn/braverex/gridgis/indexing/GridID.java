package cn.braverex.gridgis.indexing;

/** <p>A cell of the screen grid: gridx is the row (screen y), gridy the column (screen x).</p> */
public class GridID
{
	public int gridx;
	public int gridy;

	public GridID()
	{
	}

	public GridID(int gridx, int gridy)
	{
		this.gridx = gridx;
		this.gridy = gridy;
	}
}
