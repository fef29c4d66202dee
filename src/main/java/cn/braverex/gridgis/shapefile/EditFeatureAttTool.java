/*
 * Lets the user pick a feature and edit its attributes on a copy. Selection goes through a
 * Selector, with each release recording and flashing the feature. submit loads the selected
 * feature's attributes from the layer and hands a clone to the listener as onUpdateFeature.
 * confirm writes the clone back over the original with updateFeature and refreshes the map only
 * when the name field value changed.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.IFeature;

public class EditFeatureAttTool implements IMapTool, IMapTool2, IEditTool
{

	public EditFeatureAttTool(MapControl ctrl)
	{
		mapControl = ctrl;
		selectedFeature = null;
		paint = new Paint();
		paint.setColor(Color.RED);

		selector = new Selector(mapControl);
		selector.reset();
		selectionActive = true;

		editedFeature = null;
	}

	public void submit()
	{
		// action relies on selectedFeature from the last release rather than on the selector, so
		// resetting first does not lose it.
		selector.reset();
		action();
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
			layer.loadFeatureAttribute(selectedFeature);
			// The listener edits the clone, so selectedFeature keeps the old values that confirm
			// compares against.
			editedFeature = selectedFeature.clone(true, true); // not change value here
			if (listener != null)
			{
				listener.onUpdateFeature(editedFeature, layer);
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
			layer = (ShapefileLayer) selector.getSelectedLayer();
			if (selectedFeature != null && layer != null)
			{
				mapControl.flashFeature(layer, selectedFeature);
			}
		}

	}

	public void cancel()
	{
		mapControl.flashFeature(null, null);
		selectedFeature = null;
	}

	public void confirm()
	{
		mapControl.flashFeature(null);
		// nothing selected (yet, or since cancel): nothing to write
		if (selectedFeature == null)
			return;

		boolean isNameChanged = false;
		// A negative field index skips the name check, so no refresh follows the update.
		byte nameFieldIndex = (byte)layer.getFeatureClass().findField(layer.getNameField());
		if (nameFieldIndex >= 0)
		{
			if(selectedFeature.getName() == null || editedFeature.getValues() == null) {//有空，只认为名称是不变的
			}else if (!editedFeature.getValue(nameFieldIndex).equals(
					selectedFeature.getName()))
			{
				isNameChanged = true;
			}
		}
		// Refreshes only when the update succeeds and the name changed; for example, renaming "A"
		// to "B" refreshes, while edits to other fields do not.
		if (layer.updateFeature(selectedFeature, editedFeature,
				false, true))
		{
			if (isNameChanged)
			{
				mapControl.refresh();
			}
		}

		// Both references are cleared, so a second confirm returns early.
		editedFeature = null;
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
	private IFeature editedFeature;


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
