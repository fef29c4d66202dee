/*
 * Declares the shapefile operations a layer offers beyond drawing: name field, geometry from
 * bytes, memory limit, shapefile export, attribute loading, hit testing by screen point or by
 * envelope, database access and full extent.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Vector;

public interface IShapefileLayer {
	public String getNameField();

	public IGeometry byteArrayToGeometry(byte[] wkb);
	
	public void setMaxMemory(int maxMemory);

	public void outputToShapefile(String directory);

	public void loadFeatureAttribute(IFeature feature);

	/**
	 * Point-and-tolerance overload returning one feature; the envelope overload below returns a
	 * Vector.
	 */
	public IFeature selectFeature(IDisplayTransformation dt, int x, int y,
			int tolerance);

	public android.database.sqlite.SQLiteDatabase getDatabase();
	
	public IEnvelope getFullExtent();

	public java.util.Vector selectFeature(IEnvelope pEnvelope);
}
