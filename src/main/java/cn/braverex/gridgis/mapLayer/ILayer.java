/*
 * Contract for a drawable map layer with a name, a maximum and minimum scale, and valid and
 * visible flags.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;

public interface ILayer {
	void draw(IDisplay display);
	float getMaximumScale();
	void setMaximumScale(float maximumScale);
	float getMinimumScale();
	void setMinimumScale(float minimumScale);
	String getName();
	void setName(String name);
	boolean getValid();
	void setValid(boolean valid);
	boolean getVisible();
	void setVisible(boolean visible);
}
