/*
 * A multi-geometry with a fixed part count. Clone sizes an empty copy to match, and cloneInto then
 * deep-copies the parts and envelope into it.
 */
package cn.braverex.gridgis.geometry;

public class MultiLineString extends MultiGeometry implements IMultiLineString, IClone {

	public MultiLineString(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 12;
	}

	public Object Clone() {
		// The copy starts with a null envelope; cloneInto replaces it with a copy of this one's.
		return cloneInto(new MultiLineString(getNumGeometries(), null));
	}
}
