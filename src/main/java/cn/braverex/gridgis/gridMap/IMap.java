package cn.braverex.gridgis.gridMap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;

/** <p>A map: its layers and the settings read from its map file.</p> */
public interface IMap
{
	public float[] getZooms();

	public float getEagleZoom();

	public float getEagleSizeGene();

	public int getDicSizePerFile();

	public int getDicIndSizePerFile();

	/** Prepares the map for a new load over the given extent. */
	public void init(IEnvelope env);

	public int getLabelColor();

	public byte getStartZoomIndex();

	public int getLayerCount();

	public ILayer getLayer(int index);

	/** @return the map's own layer array */
	public ILayer[] getLayers();

	/** Appends the layers. */
	public void addLayers(ILayer[] layers);

	/**
	 * Loads a map file.
	 * @return the full extent, or null when the file could not be loaded
	 */
	public IEnvelope load(String fileName, int state);
}
