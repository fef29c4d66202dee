/*
 * Interactive tool that has the user pick two features in turn and hands the pair, with their
 * attributes, to a listener. The listener returns a result geometry, which is drawn over the map
 * until the next pointer release that does not complete a new pair. Selection state such as
 * target, ft1, ft2 and the layers comes from SelectTargetTool.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.geometry.IGeometry;

public class SpatialAnalysisTool extends SelectTargetTool {

	private LineSymbol highlightLine;

	private FillSymbol highlightFill;
	private IGeometry resultGeometry;
	private ISpatialAnalysisToolListener listener;

	public SpatialAnalysisTool(MapControl mapControl, ISpatialAnalysisToolListener listener) {
		super(mapControl);

		this.listener = listener;
		highlightLine = new LineSymbol(4, 0x80009240);
		highlightFill = new FillSymbol(0x80009240, null);

	}

	@Override
	public void draw(Canvas canvas) {
		if (resultGeometry != null) {
			// The shared display is pointed at this canvas only while the result is drawn, then
			// restored. Geometry types other than the four listed are not drawn.
			Canvas old = display.getCanvas();
			display.setCanvas(canvas);

			switch (resultGeometry.getGeometryType()) {
			// line geometries
			case 3:
			case 12:
				display.DrawPolyline(resultGeometry, highlightLine);
				break;
			// polygon geometries
			case 5:
			case 10:
				display.DrawPolygon(resultGeometry, highlightFill);
				break;
			}

			display.setCanvas(old);
		}

		// Drawn after the result so the superclass's drawing appears on top of the highlight.
		super.draw(canvas);
	}

	public void submit() {
		if (ft1 == null || layer1 == null || ft2 == null || layer2 == null) {
			return;
		}

		// With no listener the selection is kept and nothing is computed.
		if (listener != null) {
			// Attributes are loaded only when missing and only for shapefile layers, so the
			// listener can receive features with null values from other layers.
			if (ft1.getValues() == null && layer1 instanceof IShapefileLayer) {
				((IShapefileLayer) layer1).loadFeatureAttribute(ft1);
			}
			if (ft2.getValues() == null && layer2 instanceof IShapefileLayer) {
				((IShapefileLayer) layer2).loadFeatureAttribute(ft2);
			}

			resultGeometry = listener.onSubmit(layer1, ft1, layer2, ft2);
			reset();
			mapControl.repaint();
		}
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		super.pointerReleased(x, y, x2, y2);

		// The first pick moves the tool to the second target once both the feature and its layer
		// are set.
		if (target == 1) {
			if (ft1 != null && layer1 != null) {
				target = 2;
			}
		} else if (target == 2) {
			// Picking the first feature again as the second one resets the selection.
			if (ft2 != null && ft1 == ft2) {
				reset();
			}
			if (ft1 != null && layer1 != null && ft2 != null && layer2 != null) {
				target = 1;
				submit();
				// Returns early so the result just computed by submit is not cleared below.
				return;
			}
		}

		resultGeometry = null;
		mapControl.repaint();
	}
}
