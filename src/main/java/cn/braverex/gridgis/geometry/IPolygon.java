/*
 * A polygon as one exterior ring plus indexed interior rings, with a containment test.
 */
package cn.braverex.gridgis.geometry;

public interface IPolygon extends IGeometry {

	ILinearRing getExteriorRing();

	int getNumInteriorRing();

	ILinearRing getInteriorRing(int i);

	void setInteriorRing(int i, ILinearRing ring);

	boolean contains(IGeometry g);
}
