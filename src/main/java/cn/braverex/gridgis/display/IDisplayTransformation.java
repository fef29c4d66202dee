package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/** <p>Places map coordinates on the screen and back.</p> */
public interface IDisplayTransformation
{
	/** @return the visible map extent */
	public IEnvelope getVisibleBounds();

	/** Shows the given map extent on the device frame. */
	public void setVisibleBounds(IEnvelope bounds);

	/** @return the device frame in pixels, (0,0)-(width,height) */
	public IEnvelope getDeviceFrame();

	/** @return map units per screen pixel */
	public float getZoom();

	/** Sets map units per screen pixel, keeping the centre of the view. */
	public void setZoom(float zoom);

	/** @return the zoom levels in descending order, or null */
	public float[] getZooms();

	/** Sets the zoom levels (descending) and the current level. */
	public void setZooms(float[] zooms, byte zoomIndex);

	/** @return the index of the current zoom level */
	public byte getZoomIndex();

	/** Moves to the given zoom level, keeping the centre of the view. */
	public void setZoomIndex(byte zoomIndex);

	/** Steps one zoom level in (true) or out (false). */
	public void setNextZoom(boolean zoomIn);

	/** @return the rotation of the view in degrees */
	public float getAngle();

	/** Converts a map point into a screen point. */
	public void fromMapPoint(IPoint mapPoint, IPoint screenPoint);

	/** Converts map coordinates into a screen point. */
	public void fromMapPoint(double x, double y, IPoint screenPoint);

	/** Converts a screen position into a map point. */
	public void toMapPoint(int x, int y, IPoint mapPoint);

	/** Converts a screen point into a map point. */
	public void toMapPoint(IPoint screenPoint, IPoint mapPoint);

	/**
	 * Converts a rectangle: map to screen when toMap is false, screen to map when it is true. A
	 * screen rectangle has yMin at the top.
	 */
	public void TransformRect(IEnvelope in, IEnvelope out, boolean toMap);
}
