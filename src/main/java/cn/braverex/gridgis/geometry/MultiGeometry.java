package cn.braverex.gridgis.geometry;

/**
 * Common part of the multi-geometries: a fixed number of parts, stored by reference.
 */
public abstract class MultiGeometry extends Geometry {

	protected IGeometry[] geometries;

	MultiGeometry(int count, IEnvelope env) {
		geometries = new IGeometry[count];
		envelope = env;
	}

	public int getNumGeometries() {
		return geometries.length;
	}

	public IGeometry getGeometry(int i) {
		return geometries[i];
	}

	public void setGeometry(int i, IGeometry g) {
		geometries[i] = g;
	}

	/**
	 * Union of the parts, each computed from its coordinates.
	 */
	public void recalcEnvelope() {
		IGeometry[] parts = new IGeometry[getNumGeometries()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = getGeometry(i);
		}
		envelope = envelopeOf(parts);
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < getNumGeometries(); i++) {
			getGeometry(i).offset(dx, dy);
		}
		offsetEnvelope(dx, dy);
	}

	/**
	 * Fills copy with deep copies of the parts and the envelope.
	 */
	Object cloneInto(MultiGeometry copy) {
		for (int i = 0; i < getNumGeometries(); i++) {
			IGeometry g = getGeometry(i);
			copy.geometries[i] = g == null ? null : (IGeometry) ((IClone) g).Clone();
		}
		copy.envelope = cloneEnvelope();
		return copy;
	}
}
