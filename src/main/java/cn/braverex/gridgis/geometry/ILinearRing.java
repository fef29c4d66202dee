/*
 * A polyline used as a ring, adding the orientation query isCCW.
 */
package cn.braverex.gridgis.geometry;

public interface ILinearRing extends ILineString {

	boolean isCCW();
}
