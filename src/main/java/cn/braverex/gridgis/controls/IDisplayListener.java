package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.display.IDisplayTransformation;

public interface IDisplayListener {
	/** Called after each render with its transformation and its duration in milliseconds. */
	void onDisplayNotify(IDisplayTransformation dt, long costTime);
}
