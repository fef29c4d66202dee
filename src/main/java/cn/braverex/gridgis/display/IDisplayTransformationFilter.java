package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IPoint;

/**
 * <p>Converts map points before the display transformation places them on the screen, e.g. lon/lat
 * of a local map into the projected units of a tile layer.</p>
 */
public interface IDisplayTransformationFilter
{
	/**
	 * Converts a map point into the units of the display.
	 * @param mapPoint the point to convert
	 * @param result the point to write into; may be null
	 * @return the converted point (result, or a point of the filter's own when result is null)
	 */
	public IPoint fromMapPoint(IPoint mapPoint, IPoint result);

	/** Begins a drawing pass or a zoom reading in the filter's own units. */
	public void beginZoomRate();

	/** Ends what beginZoomRate began. */
	public void endZoomRate();
}
