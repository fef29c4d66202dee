/*
 * Lets the user pick an existing feature and delete it. Pointer and key events go to a Selector
 * while selection is active, and each release records the selected feature and its layer and
 * flashes the feature. submit notifies the listener with onDeleteFeature and resets the selector;
 * confirm then deletes the feature from the layer. cancel only forgets the feature.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.IFeature;

public class DeleteFeatureTool implements IMapTool, IMapTool2, IEditTool
{

	public DeleteFeatureTool(MapControl ctrl)
	{
		mapControl = ctrl;
		selectedFeature = null;
		paint = new Paint();
		paint.setColor(Color.RED);

		selector = new Selector(mapControl);
		selector.reset();
		selectionActive = true;
	}

	public void submit()
	{
		// The listener is notified before the selector is reset, using the feature picked by the
		// last release.
		action();
		selector.reset();
	}

	public void setListener(IEditListener editListener)
	{
		listener = editListener;
	}

	public void action()
	{
		if (selectedFeature != null)
		{
			mapControl.flashFeature(null, null);
			if (listener != null)
			{
				listener.onDeleteFeature(selectedFeature, layer);
			}
		}
	}

	public void draw(Canvas g)
	{
		if (selectionActive)
		{
			selector.draw(g);
		}
	}

	public boolean keyPressed(int keyCode)
	{
		if (selectionActive)
		{
			selector.keyPressed(keyCode);
		}
		// Returns true whether or not the selector handled the key.
		return true;
	}

	public void pointerDragged(int x, int y, int x2, int y2)
	{
		if (selectionActive)
		{
			selector.pointerDragged(x, y, x2, y2);
		}
	}

	public void pointerPressed(int x, int y, int x2, int y2)
	{
		if (selectionActive)
		{
			selector.pointerPressed(x, y, x2, y2);
		}
	}

	public void pointerReleased(int x, int y, int x2, int y2)
	{
		if (selectionActive)
		{
			selector.pointerReleased(x, y, x2, y2);
			selectedFeature = selector.getSelectedFeature();
			// Precondition: the selector's layer must be a ShapefileLayer for this cast to
			// succeed.
			layer = (ShapefileLayer) selector.getSelectedLayer();
			if (selectedFeature != null && layer != null)
			{
				mapControl.flashFeature(layer, selectedFeature);
			}
		}
	}

	public void cancel()
	{
		selectedFeature = null;
	}

	public void confirm()
	{
		mapControl.flashFeature(null);
		// Uses the feature and layer from the last release, if a feature is still selected. The map
		// refreshes only when the delete succeeds.
		if (selectedFeature != null && layer.deleteFeature(selectedFeature))
		{
			mapControl.refresh();
		}
		selectedFeature = null;
	}

	public boolean redo()
	{
		return false;
	}

	public boolean undo()
	{
		return false;
	}

	public void onRemove()
	{

	}

	private IFeature selectedFeature;
	private boolean selectionActive;
	private MapControl mapControl;
	private ShapefileLayer layer;
	private Paint paint;

	private IEditListener listener;
	public Selector selector;

	@Override
	public int getLongPressTolerance() {
		return 5;
	}

	@Override
	public int getLongPressTime() {
		return 1000;
	}

	@Override
	public void onLongPressed() {
		submit();
	}

}
