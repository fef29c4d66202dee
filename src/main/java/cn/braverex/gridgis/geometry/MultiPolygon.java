/*
 * A multi-geometry that clones by sizing a new instance to the part count and delegating the deep
 * copy to cloneInto.
 */
package cn.braverex.gridgis.geometry;

public class MultiPolygon extends MultiGeometry implements IClone {

	public MultiPolygon(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 10;
	}

	public Object Clone() {
		// The parts must implement IClone, since cloneInto casts each non-null part to it.
		return cloneInto(new MultiPolygon(getNumGeometries(), null));
	}
}
