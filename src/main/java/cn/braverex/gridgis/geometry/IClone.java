package cn.braverex.gridgis.geometry;

public interface IClone {

	/**
	 * Returns an independent deep copy.
	 */
	Object Clone();
}
