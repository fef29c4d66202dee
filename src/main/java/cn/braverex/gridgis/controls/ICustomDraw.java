package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * Draws over the map on every frame of the view.
 */
public interface ICustomDraw {
	void draw(Canvas canvas);
}
