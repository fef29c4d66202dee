/*
 * Lets the user pick up to two target features on the map. Pointer events are forwarded to a
 * Selector. On release, the picked layer and feature go into slot 1 or 2, chosen by target, which
 * selectTarget1 and selectTarget2 set and reset restores to 1. draw highlights each filled slot
 * with its own symbols, then lets the selector draw.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

public class SelectTargetTool implements IMapTool {
	protected IFeatureLayer layer1;
	protected IFeature ft1;
	protected IFeatureLayer layer2;
	protected IFeature ft2;

	protected MapControl mapControl;
	protected Display display;
	public Selector selector;
	
	/**
	 * Slot the next release fills; any value other than 1 or 2 makes releases store nothing.
	 */
	protected int target = 1;

	protected LineSymbol ls1, ls2;
	protected FillSymbol fs1, fs2;
	
	public SelectTargetTool(MapControl mapControl) {
		this.mapControl = mapControl;
		this.display = (Display) mapControl.getDisplay();
		
		selector = new Selector(mapControl);
		selector.setMode(2);

		ls1 = new LineSymbol(4.0f, 0x80DA251D);
		ls2 = new LineSymbol(4.0f, 0x8000939D);
		fs1 = new FillSymbol(0x80DA251D, null);
		fs2 = new FillSymbol(0x8000939D, null);
	}
	
	public void reset() {
		this.target = 1;
		this.ft1 = null;
		this.layer1 = null;
		this.ft2 = null;
		this.layer2 = null;
	}
	
	public void selectTarget1() {
		this.target = 1;
	}
	
	public void selectTarget2() {
		this.target = 2;
	}

	public void pointerDragged(int x, int y, int x2, int y2) {
		selector.pointerDragged(x, y, x2, y2);
	}

	public void pointerPressed(int x, int y, int x2, int y2) {
		selector.pointerPressed(x, y, x2, y2);
	}

	public void pointerReleased(int x, int y, int x2, int y2) {
		selector.pointerReleased(x, y, x2, y2);

		IFeatureLayer pickLayer = selector.getSelectedLayer();
		IFeature pickFeature = selector.getSelectedFeature();
		// 点类要素不能作为目标
		if (pickFeature != null) {
			if (pickFeature.getShape().getGeometryType() == 1 || 
					pickFeature.getShape().getGeometryType() == 8) {
				return;
			}
		}

		if (target == 1) {
			// A release that hits nothing stores null, clearing the slot without a repaint.
			layer1 = pickLayer;
			ft1 = pickFeature;
			
			if (ft1 != null) {
				mapControl.repaint();
			}
		} else if (target == 2) {
			layer2 = pickLayer;
			ft2 = pickFeature;
			
			if (ft2 != null) {
				mapControl.repaint();
			}
		}
	}

	public void action() {
		
	}

	public boolean keyPressed(int keyCode) {
		return false;
	}

	public void draw(Canvas canvas) {
		// Temporarily points the shared Display at the given canvas so its draw methods paint
		// there; it is restored afterwards.
		Canvas old = display.getCanvas();
		display.setCanvas(canvas);
		
		IGeometry geom = null;
		if (ft1 != null) {
			geom = ft1.getShape();
			// Only types 3 and 12 (lines) and 5 and 10 (polygons) are drawn; any other type is
			// skipped silently.
			switch (geom.getGeometryType()) {
			case 3:
			case 12:
				display.DrawPolyline(geom, ls1);
				break;
			case 5:
			case 10:
				display.DrawPolygon(geom, fs1);
				break;
			}
		}
		
		if (ft2 != null) {
			geom = ft2.getShape();
			switch (geom.getGeometryType()) {
			case 3:
			case 12:
				display.DrawPolyline(geom, ls2);
				break;
			case 5:
			case 10:
				display.DrawPolygon(geom, fs2);
				break;
			}
		}
		display.setCanvas(old);
		
		// Drawn last, on top of the target highlights, after the display's canvas is restored.
		selector.draw(canvas);
	}
}
