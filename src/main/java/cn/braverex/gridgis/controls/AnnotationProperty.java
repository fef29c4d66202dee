package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.display.Display;

/**
 * Label style of one layer: size in pixels, colour, location (0 right of a point, 2 below) and
 * a suppress level; above 0 the layer gets no labels.
 */
public class AnnotationProperty {
	public int layerIndex;
	public float labelSize = Display.DEFAULT_FONT_SIZE;
	public int labelColor = 0xff000000;
	public int labelLocation;
	public int suppressLevel;
}
