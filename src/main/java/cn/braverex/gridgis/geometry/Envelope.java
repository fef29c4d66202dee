package cn.braverex.gridgis.geometry;

/**
 * Axis-aligned rectangle. The 4-value constructor and createEnvelope take
 * (xMin, xMax, yMin, yMax).
 */
public class Envelope implements IEnvelope, IClone {

	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;

	public Envelope() {
	}

	public Envelope(double xMin, double xMax, double yMin, double yMax) {
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
	}

	public static IEnvelope createEnvelope(double xMin, double xMax, double yMin, double yMax) {
		return new Envelope(xMin, xMax, yMin, yMax);
	}

	public double getXMin() {
		return xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public double getYMin() {
		return yMin;
	}

	public double getYMax() {
		return yMax;
	}

	public void setXMin(double xMin) {
		this.xMin = xMin;
	}

	public void setXMax(double xMax) {
		this.xMax = xMax;
	}

	public void setYMin(double yMin) {
		this.yMin = yMin;
	}

	public void setYMax(double yMax) {
		this.yMax = yMax;
	}

	public double getWidth() {
		return xMax - xMin;
	}

	public double getHeight() {
		return yMax - yMin;
	}

	/**
	 * Moves the box so that its centre is p; the size stays.
	 */
	public void centerAt(IPoint p) {
		offset(p.getX() - (xMin + xMax) / 2, p.getY() - (yMin + yMax) / 2);
	}

	/**
	 * Scales the box about its centre: the new width is width * (1 + dx), the new height
	 * height * (1 + dy).
	 */
	public void expand(double dx, double dy, boolean asRatio) {
		double w = getWidth() * dx / 2;
		double h = getHeight() * dy / 2;
		xMin -= w;
		xMax += w;
		yMin -= h;
		yMax += h;
	}

	/**
	 * Grows this box in place to hold other; a null other is ignored.
	 */
	public void union(IEnvelope other) {
		if (other == null) {
			return;
		}
		xMin = Math.min(xMin, other.getXMin());
		xMax = Math.max(xMax, other.getXMax());
		yMin = Math.min(yMin, other.getYMin());
		yMax = Math.max(yMax, other.getYMax());
	}

	void add(double x, double y) {
		xMin = Math.min(xMin, x);
		xMax = Math.max(xMax, x);
		yMin = Math.min(yMin, y);
		yMax = Math.max(yMax, y);
	}

	public void offset(double dx, double dy) {
		xMin += dx;
		xMax += dx;
		yMin += dy;
		yMax += dy;
	}

	public Object Clone() {
		return new Envelope(xMin, xMax, yMin, yMax);
	}
}
