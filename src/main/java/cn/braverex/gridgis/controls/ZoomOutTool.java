/*
 * Zooms the map out, either from an action call or from a released tap that also recenters the
 * extent on the tapped point. When the display has zoom levels, it requests a step with
 * setNextZoom(false) and refreshes, ignoring the request while a refresh thread is running.
 * Otherwise it passes positive amounts of 0.5 to the extent's expand and refreshes with that
 * extent.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

public class ZoomOutTool implements IMapTool {
	private MapControl mapControl;

	public ZoomOutTool(MapControl mapControl) {
		this.mapControl = mapControl;
	}

	@Override
	public void action() {
		IDisplayTransformation displayTransformation = this.mapControl
				.getDisplay().getDisplayTransformation();

		if (displayTransformation.getZooms() != null) {

			// An action that arrives during a running refresh is dropped, not queued.
			if (!this.mapControl.getRefreshManager().isThreadRunning()) {
				displayTransformation.setNextZoom(false);
				this.mapControl.refresh();
			}

		} else {
			// no zoom levels: scale the extent directly
			IEnvelope envelope = this.mapControl.getExtent();
			envelope.expand(0.5, 0.5, false);
			this.mapControl.refresh(envelope);
		}
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		IDisplayTransformation displayTransformation = this.mapControl
				.getDisplay().getDisplayTransformation();

		if (displayTransformation.getZooms() != null) {

			if (!this.mapControl.getRefreshManager().isThreadRunning()) {
				Point mapPoint = new Point();
				// The pixel-to-map conversion uses only the first pointer's x and y.
				this.mapControl.getDisplay().getDisplayTransformation()
						.toMapPoint(x, y, mapPoint);

				displayTransformation.setNextZoom(false);

				IEnvelope envelope = this.mapControl.getExtent();
				envelope.centerAt(mapPoint);
				this.mapControl.refresh(envelope);
			}

		} else {
			// no zoom levels: scale the extent directly
			IEnvelope envelope = this.mapControl.getExtent();
			// The extent is expanded before it is recentered, so centerAt acts on the expanded
			// extent.
			envelope.expand(0.5, 0.5, false);

			Point mapPoint = new Point();
			this.mapControl.getDisplay().getDisplayTransformation()
					.toMapPoint(x, y, mapPoint);
			envelope.centerAt(mapPoint);
			this.mapControl.refresh(envelope);
		}
	}

	@Override
	public void draw(Canvas canvas) {

	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {

	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {

	}
	
	@Override
	public boolean keyPressed(int keyCode){
		// Returns true for every key code without acting on it.
		return true;
	}
}
