package cn.braverex.gridgis.controls;

/**
 * Label style of one layer: size in pixels, colour, location (0 right of a point, 2 below) and
 * a suppress level; above 0 the layer gets no labels.
 */
public class AnnotationProperty {
	public int layerIndex;
	public float labelSize = 16.0F;
	public int labelColor = 0xff000000;
	public int labelLocation;
	public int suppressLevel;
}
