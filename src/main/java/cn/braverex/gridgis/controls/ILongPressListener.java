package cn.braverex.gridgis.controls;

public interface ILongPressListener {
	/** Called on the UI thread when a long press is recognised. */
	void onLongPressed();
}
