/*
 * A multi-geometry whose Clone creates a same-sized empty instance that cloneInto fills with deep
 * copies of each part.
 */
package cn.braverex.gridgis.geometry;

public class MultiPoint extends MultiGeometry implements IMultiPoint, IClone {

	public MultiPoint(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 8;
	}

	public Object Clone() {
		// Passing null here is harmless because cloneInto sets the copy's envelope afterwards.
		return cloneInto(new MultiPoint(getNumGeometries(), null));
	}
}
