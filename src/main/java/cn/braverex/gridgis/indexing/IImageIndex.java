/*
 * Declares drawing image data within an envelope, from a path, onto a display.
 */
package cn.braverex.gridgis.indexing;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.geometry.IEnvelope;

public interface IImageIndex {
	void draw(IDisplay display,IEnvelope envelope,String path);

}
