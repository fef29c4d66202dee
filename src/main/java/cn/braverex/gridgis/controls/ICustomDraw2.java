package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * Draws into the map cache after each render, on the render thread.
 */
public interface ICustomDraw2 {
	void drawOnMapCache(Canvas canvas);
}
