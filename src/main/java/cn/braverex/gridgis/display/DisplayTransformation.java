package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

/**
 * <p>Places map coordinates on the device frame. The zoom is in map units per pixel; the view's
 * top-left corner is (originX, originY) and screen y grows downward. A rotation turns the screen
 * about the centre of the device frame, in degrees.</p>
 */
public class DisplayTransformation implements IDisplayTransformation
{
	// Read by NewDisplayTransformation when a drawing pass begins.
	IDisplayTransformationFilter filter;
	double originX;
	double originY;
	float scale;
	// Pixel corner of the device frame; the frame starts at 0,0, so both stay 0.
	float xOffset;
	float yOffset;
	double width;
	double height;

	private float angle;
	private IEnvelope deviceFrame = new Envelope(0, 0, 0, 0);
	private IEnvelope visibleBounds;
	private IEnvelope lastVisibleBounds;
	private float[] zooms;
	private byte zoomIndex;
	private boolean smoothMode;
	// What a filter reports between its beginZoomRate and endZoomRate, in its own units.
	private IEnvelope filterBounds;
	private float filterZoom;

	/** Zoom limits; setZooms sets them to the first and last level. */
	public float maxZoom = Float.MAX_VALUE;
	public float minZoom = 0;
	/** With zoom levels set, the visible bounds snap to a level. */
	public boolean fixZoomLevel = true;

	public DisplayTransformation()
	{
	}

	/**
	 * Sets the device frame, (0,0)-(width,height) in pixels, and re-derives the visible bounds
	 * about their centre: with the current zoom when there is one, else fitting the bounds.
	 */
	public void setDeviceFrame(IEnvelope frame)
	{
		this.deviceFrame = copy(frame);
		this.width = frame.getWidth();
		this.height = frame.getHeight();
		if (this.visibleBounds != null) {
			if (this.scale > 0)
				applyZoom(this.scale);
			else
				setVisibleBounds(this.visibleBounds);
		}
	}

	@Override
	public IEnvelope getDeviceFrame()
	{
		return this.deviceFrame;
	}

	/** @return a copy of the visible map extent, or null before any was set */
	@Override
	public IEnvelope getVisibleBounds()
	{
		return copy(this.filterBounds != null ? this.filterBounds : this.visibleBounds);
	}

	/** @return a copy of the extent shown before the last setVisibleBounds */
	public IEnvelope getLastVisibleBounds()
	{
		return copy(this.lastVisibleBounds);
	}

	/**
	 * Centres the view on the envelope. The zoom comes from the envelope's size (the whole
	 * envelope stays visible), snapped to a zoom level when the levels are fixed; an envelope of
	 * no size, or no device frame yet, keeps the zoom. A change of zoom ends smooth mode.
	 */
	@Override
	public void setVisibleBounds(IEnvelope bounds)
	{
		this.lastVisibleBounds = copy(this.visibleBounds != null ? this.visibleBounds : bounds);
		double cx = (bounds.getXMin() + bounds.getXMax()) / 2;
		double cy = (bounds.getYMin() + bounds.getYMax()) / 2;
		float z = this.scale;
		if (this.width > 0 && this.height > 0 && (bounds.getWidth() > 0 || bounds.getHeight() > 0)) {
			double fit = Math.max(bounds.getWidth() / this.width, bounds.getHeight() / this.height);
			if (this.zooms != null && this.fixZoomLevel) {
				// The deepest level that still shows the whole envelope.
				byte i = 0;
				while (i < this.zooms.length - 1 && this.zooms[i + 1] >= fit * 0.9999)
					i++;
				this.zoomIndex = i;
				z = this.zooms[i];
			} else if (Math.abs(fit - z) > z * 1e-6) {
				z = (float) fit;
			}
		} else if (this.width <= 0 || this.height <= 0) {
			// No device frame yet: keep the envelope as it is until setDeviceFrame.
			this.visibleBounds = copy(bounds);
			this.originX = bounds.getXMin();
			this.originY = bounds.getYMax();
			return;
		}
		this.visibleBounds = new Envelope(cx, cx, cy, cy);
		applyZoom(z);
	}

	@Override
	public float getZoom()
	{
		return this.filterBounds != null ? this.filterZoom : this.scale;
	}

	/** Sets the zoom about the current centre; the zoom index follows to the nearest level. */
	@Override
	public void setZoom(float zoom)
	{
		if (this.zooms != null) {
			byte best = 0;
			for (byte i = 1; i < this.zooms.length; i++)
				if (Math.abs(Math.log(this.zooms[i] / zoom)) < Math.abs(Math.log(this.zooms[best] / zoom)))
					best = i;
			this.zoomIndex = best;
		}
		applyZoom(zoom);
	}

	@Override
	public float[] getZooms()
	{
		return this.zooms;
	}

	/** The array is kept, not copied; it is never changed here. */
	@Override
	public void setZooms(float[] zooms, byte zoomIndex)
	{
		this.zooms = zooms;
		if (zooms == null || zooms.length == 0) {
			this.zooms = null;
			this.zoomIndex = 0;
			this.maxZoom = Float.MAX_VALUE;
			this.minZoom = 0;
			return;
		}
		this.maxZoom = zooms[0];
		this.minZoom = zooms[zooms.length - 1];
		setZoomIndex(zoomIndex);
	}

	@Override
	public byte getZoomIndex()
	{
		return this.zoomIndex;
	}

	/** The index is kept within the levels; without levels nothing changes. */
	@Override
	public void setZoomIndex(byte zoomIndex)
	{
		if (this.zooms == null)
			return;
		if (zoomIndex < 0)
			zoomIndex = 0;
		if (zoomIndex > this.zooms.length - 1)
			zoomIndex = (byte) (this.zooms.length - 1);
		this.zoomIndex = zoomIndex;
		applyZoom(this.zooms[zoomIndex]);
	}

	/** Zooming in moves to the next index, a smaller zoom. */
	@Override
	public void setNextZoom(boolean zoomIn)
	{
		setZoomIndex((byte) (zoomIn ? this.zoomIndex + 1 : this.zoomIndex - 1));
	}

	@Override
	public float getAngle()
	{
		return this.angle;
	}

	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	public IDisplayTransformationFilter getFilter()
	{
		return this.filter;
	}

	public void setFilter(IDisplayTransformationFilter filter)
	{
		this.filter = filter;
	}

	/**
	 * Makes getZoom and getVisibleBounds report a filter's own zoom and bounds until called with
	 * null bounds; the conversion keeps the display's scale and origin.
	 */
	public void setFilterView(IEnvelope bounds, float zoom)
	{
		this.filterBounds = copy(bounds);
		this.filterZoom = zoom;
	}

	public boolean isSmoothMode()
	{
		return this.smoothMode;
	}

	public void setSmoothMode(boolean smoothMode)
	{
		this.smoothMode = smoothMode;
	}

	/** The filter, when set, converts the point first; then the zoom and rotation apply. */
	@Override
	public void fromMapPoint(IPoint mapPoint, IPoint screenPoint)
	{
		if (this.filter != null)
			mapPoint = this.filter.fromMapPoint(mapPoint, null);
		toScreen(mapPoint.getX(), mapPoint.getY(), screenPoint);
	}

	@Override
	public void fromMapPoint(double x, double y, IPoint screenPoint)
	{
		if (this.filter != null) {
			fromMapPoint(new Point(x, y), screenPoint);
			return;
		}
		toScreen(x, y, screenPoint);
	}

	private void toScreen(double x, double y, IPoint screenPoint)
	{
		double sx = (x - this.originX) / this.scale;
		double sy = (this.originY - y) / this.scale;
		if (this.angle != 0) {
			double a = Math.toRadians(this.angle);
			double dx = sx - this.width / 2, dy = sy - this.height / 2;
			sx = this.width / 2 + dx * Math.cos(a) - dy * Math.sin(a);
			sy = this.height / 2 + dx * Math.sin(a) + dy * Math.cos(a);
		}
		screenPoint.setX(sx);
		screenPoint.setY(sy);
	}

	/** The inverse of fromMapPoint without the filter. */
	@Override
	public void toMapPoint(int x, int y, IPoint mapPoint)
	{
		toMap(x, y, mapPoint);
	}

	@Override
	public void toMapPoint(IPoint screenPoint, IPoint mapPoint)
	{
		toMap(screenPoint.getX(), screenPoint.getY(), mapPoint);
	}

	private void toMap(double sx, double sy, IPoint mapPoint)
	{
		if (this.angle != 0) {
			double a = Math.toRadians(this.angle);
			double dx = sx - this.width / 2, dy = sy - this.height / 2;
			sx = this.width / 2 + dx * Math.cos(a) + dy * Math.sin(a);
			sy = this.height / 2 - dx * Math.sin(a) + dy * Math.cos(a);
		}
		mapPoint.setX(this.originX + sx * this.scale);
		mapPoint.setY(this.originY - sy * this.scale);
	}

	/** The result is the box around the four converted corners. */
	@Override
	public void TransformRect(IEnvelope in, IEnvelope out, boolean toMap)
	{
		double[] xs = { in.getXMin(), in.getXMax(), in.getXMax(), in.getXMin() };
		double[] ys = { in.getYMin(), in.getYMin(), in.getYMax(), in.getYMax() };
		IPoint p = new Point();
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			if (toMap)
				toMap(xs[i], ys[i], p);
			else
				fromMapPoint(xs[i], ys[i], p);
			x0 = Math.min(x0, p.getX());
			x1 = Math.max(x1, p.getX());
			y0 = Math.min(y0, p.getY());
			y1 = Math.max(y1, p.getY());
		}
		out.setXMin(x0);
		out.setXMax(x1);
		out.setYMin(y0);
		out.setYMax(y1);
	}

	/**
	 * Sets the zoom, kept within minZoom and maxZoom, and re-derives origin and visible bounds
	 * about the current centre. A change of zoom ends smooth mode.
	 */
	private void applyZoom(float z)
	{
		if (z > this.maxZoom)
			z = this.maxZoom;
		if (z < this.minZoom)
			z = this.minZoom;
		if (z != this.scale)
			this.smoothMode = false;
		this.scale = z;
		double cx = 0, cy = 0;
		if (this.visibleBounds != null) {
			cx = (this.visibleBounds.getXMin() + this.visibleBounds.getXMax()) / 2;
			cy = (this.visibleBounds.getYMin() + this.visibleBounds.getYMax()) / 2;
		}
		double hw = this.width * z / 2, hh = this.height * z / 2;
		this.visibleBounds = new Envelope(cx - hw, cx + hw, cy - hh, cy + hh);
		this.originX = cx - hw;
		this.originY = cy + hh;
	}

	private static IEnvelope copy(IEnvelope e)
	{
		if (e == null)
			return null;
		return new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
	}
}
