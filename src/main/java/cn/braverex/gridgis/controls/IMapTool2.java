package cn.braverex.gridgis.controls;

/**
 * A tool that hears a long press: the finger held within getLongPressTolerance pixels for
 * getLongPressTime milliseconds. The release that ends a long press is not passed on.
 */
public interface IMapTool2 extends ILongPressListener {
	int getLongPressTolerance();

	int getLongPressTime();

	void onLongPressed();
}
