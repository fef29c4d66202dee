package cn.braverex.gridgis.controls;

/**
 * A layer's label style with a priority; layers of higher priority are labelled first.
 */
public class LabelSetting extends AnnotationProperty {
	public int priority;
}
