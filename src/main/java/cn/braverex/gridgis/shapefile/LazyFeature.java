/*
 * Holds a feature's geometry as encoded bytes plus a known extent, and decodes it only on the
 * first getShape call. After decoding, both the bytes and the stored extent are dropped, and
 * getExtent switches to the decoded geometry's envelope.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

final class LazyFeature extends Feature {

	private byte[] geometryBytes;

	private IEnvelope extent;

	public LazyFeature(IGeometry shape, String name, int mRID, byte[] geometryBytes, IEnvelope extent) {
		super(shape, name, mRID, 0, 0);
		
		this.geometryBytes = geometryBytes;
		this.extent = extent;
	}

	@Override
	public final IGeometry getShape() {
		if (geometryBytes != null) {
			// makes sure the store is initialized before decoding
			ShapeFileStore.getInstance();
			geometry = ShapeDatabase.bytesToGeometry0(geometryBytes);
			geometryBytes = null;
			extent = null;
		}

		return geometry;
	}

	@Override
	public IEnvelope getExtent() {
		if (geometry != null) {
			return geometry.getEnvelope();
		} else {
			return extent;
		}
	}
}
