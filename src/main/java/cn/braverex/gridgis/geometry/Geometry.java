package cn.braverex.gridgis.geometry;

/**
 * Base of the geometry classes; holds the envelope.
 */
public abstract class Geometry implements IGeometry {

	protected IEnvelope envelope;

	/**
	 * Computed from the coordinates when none was given, so only points have none.
	 */
	public IEnvelope getEnvelope() {
		if (envelope == null) {
			recalcEnvelope();
		}
		return envelope;
	}

	public abstract int getGeometryType();

	public abstract void recalcEnvelope();

	public abstract void offset(double dx, double dy);

	/**
	 * Moves the envelope; a new object, because parts may share one.
	 */
	protected void offsetEnvelope(double dx, double dy) {
		if (envelope != null) {
			envelope = new Envelope(envelope.getXMin() + dx, envelope.getXMax() + dx,
					envelope.getYMin() + dy, envelope.getYMax() + dy);
		}
	}

	protected IEnvelope cloneEnvelope() {
		IEnvelope e = getEnvelope();
		return e == null ? null : (IEnvelope) ((Envelope) e).Clone();
	}

	/**
	 * Envelope of interleaved x,y coordinates, or null when there are none.
	 */
	static Envelope envelopeOf(double[] xy) {
		if (xy == null || xy.length < 2) {
			return null;
		}
		Envelope env = new Envelope(xy[0], xy[0], xy[1], xy[1]);
		for (int i = 2; i + 1 < xy.length; i += 2) {
			env.add(xy[i], xy[i + 1]);
		}
		return env;
	}

	/**
	 * Union of the parts' envelopes, each computed afresh (a point adds its coordinates).
	 */
	static Envelope envelopeOf(IGeometry[] parts) {
		Envelope env = null;
		for (int i = 0; i < parts.length; i++) {
			IGeometry g = parts[i];
			if (g == null) {
				continue;
			}
			IEnvelope e;
			if (g instanceof IPoint) {
				IPoint p = (IPoint) g;
				e = new Envelope(p.getX(), p.getX(), p.getY(), p.getY());
			} else {
				g.recalcEnvelope();
				e = g.getEnvelope();
			}
			if (e == null) {
				continue;
			}
			if (env == null) {
				env = new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
			} else {
				env.union(e);
			}
		}
		return env;
	}
}
