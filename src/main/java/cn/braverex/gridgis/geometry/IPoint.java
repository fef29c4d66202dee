/*
 * One coordinate pair; Geometry.envelopeOf builds a point's box from these directly.
 */
package cn.braverex.gridgis.geometry;

public interface IPoint extends IGeometry {

	double getX();

	double getY();

	void setX(double x);

	void setY(double y);
}
