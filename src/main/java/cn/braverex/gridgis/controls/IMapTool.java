package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * A tool that MapControl hands touch and key input to and lets draw over the map.
 */
public interface IMapTool {
	/** Draws the tool's overlay over the map on each frame. */
	void draw(Canvas canvas);

	/** The tool's explicit command, for a button of the app. */
	void action();

	/** Returns false when the tool used the key. */
	boolean keyPressed(int keyCode);

	/** x, y of the first finger; x2, y2 of the second finger, or -1, -1. */
	void pointerPressed(int x, int y, int x2, int y2);

	void pointerDragged(int x, int y, int x2, int y2);

	void pointerReleased(int x, int y, int x2, int y2);
}
