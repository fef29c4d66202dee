/*
 * Holds one feature's layer, object id, attribute values and bounding box in public fields that
 * callers read and write directly.
 */
package cn.braverex.gridgis.geodatabase;

public class FeatureInfo {
	public int objectID;
	public short layerID;
	public String values[];
	public float xmin;
	public float ymin;
	public float xmax;
	public float ymax;
	public int trueLineOffset;
	public short trueLineLength;
	public byte arcSequence;
	public byte poiSequence;

	public FeatureInfo(short p_layerID, int p_objectID, String values[],
			float xmin, float ymin, float xmax, float ymax) {
		layerID = p_layerID;
		objectID = p_objectID;
		this.values = values;
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * Also stores the line offset and the two sequence bytes; no constructor sets trueLineLength,
	 * so it stays 0 unless assigned.
	 */
	public FeatureInfo(short p_layerID, int p_objectID, String values[],
			float xmin, float ymin, float xmax, float ymax,
			int trueLineOffset, byte arcSequence, byte poiSequence) {
		layerID = p_layerID;
		objectID = p_objectID;
		this.values = values;
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
		this.trueLineOffset = trueLineOffset;
		this.arcSequence = arcSequence;
		this.poiSequence = poiSequence;
	}

	/**
	 * Leaves every field at its default: zero for numbers, null for values.
	 */
	public FeatureInfo() {
	}
}
