/*
 * Zooms the map in, either from an action call or from a released tap that also recenters the
 * extent on the tapped point. With zoom levels it steps the zoom and refreshes, and it skips the
 * request while a refresh thread runs. Without levels it passes negative amounts to the extent's
 * expand, the opposite sign of ZoomOutTool.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

public class ZoomInTool implements IMapTool {
	private MapControl mapControl;
	
	public ZoomInTool(MapControl mapControl)
	{
		this.mapControl=mapControl;
	}
	
	@Override
	public void action() {
		IDisplayTransformation displayTransformation=this.mapControl.getDisplay().getDisplayTransformation();
		if (displayTransformation.getZooms()!=null)
		{
			if (!this.mapControl.getRefreshManager().isThreadRunning())
			{			
				// true is the zoom-in direction; ZoomOutTool passes false.
				displayTransformation.setNextZoom(true);
				this.mapControl.refresh();
			}			
		}else
		{
			// no zoom levels: scale the extent directly
			IEnvelope envelope = this.mapControl.getExtent();
			envelope.expand(-0.5,-0.5,false);
			this.mapControl.refresh(envelope);			
		}	
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		
	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {
		
	}	

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		IDisplayTransformation displayTransformation=this.mapControl.getDisplay().getDisplayTransformation();
		if (displayTransformation.getZooms()!=null)
		{
			if (!this.mapControl.getRefreshManager().isThreadRunning())
			{			
				Point mapPoint=new Point();
				// Convert the released pixel to map coordinates so the new extent centers on it;
				// the second pointer's coordinates are ignored.
				this.mapControl.getDisplay().getDisplayTransformation().toMapPoint(x, y, mapPoint);
				
				// The zoom step is set before refresh so it is already in place when that refresh
				// runs.
				displayTransformation.setNextZoom(true);
				
				IEnvelope envelope = this.mapControl.getExtent();
				envelope.centerAt(mapPoint);
				this.mapControl.refresh(envelope);
			}			
		}else
		{
			// no zoom levels: scale the extent directly
			IEnvelope envelope = this.mapControl.getExtent();
			// Unlike the zoom-level branch, this path refreshes even while a refresh thread is
			// running.
			envelope.expand(-0.5,-0.5,false);
			
			Point mapPoint=new Point();
			this.mapControl.getDisplay().getDisplayTransformation().toMapPoint(x, y, mapPoint);
			envelope.centerAt(mapPoint);
			this.mapControl.refresh(envelope);			
		}
	}

	@Override
	public void draw(Canvas canvas) {
		
	}

	
	@Override
	public boolean keyPressed(int keyCode){
		return true;
	}
}
