package cn.braverex.gridgis.geometry;

/**
 * A point. It has no envelope: getEnvelope returns null, which callers read as "a point".
 */
public class Point extends Geometry implements IPoint, IClone, ISpatialRelation {

	/** Touch tolerance in screen pixels. */
	static final double TOLERANCE = 6;

	private double x;
	private double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public int getGeometryType() {
		return 1;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public IEnvelope getEnvelope() {
		return null;
	}

	public void recalcEnvelope() {
	}

	public void offset(double dx, double dy) {
		x += dx;
		y += dy;
	}

	/**
	 * True when g is a point within TOLERANCE pixels in x and y (screen coordinates).
	 */
	public boolean touches(IGeometry g) {
		if (!(g instanceof IPoint)) {
			return false;
		}
		IPoint p = (IPoint) g;
		return Math.abs(p.getX() - x) <= TOLERANCE && Math.abs(p.getY() - y) <= TOLERANCE;
	}

	public Object Clone() {
		return new Point(x, y);
	}
}
