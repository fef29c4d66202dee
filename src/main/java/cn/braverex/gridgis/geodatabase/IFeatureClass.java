/*
 * Gives indexed and bulk access to a collection of features with a shape type and named fields;
 * findField maps a field name to its byte index.
 */
package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

public interface IFeatureClass {
	public int getFeatureCount();

	public IFeature getFeature(int i);

	public int getShapeType();

	public IFeature createFeature();

	public IFeature createFeature(int objectID);

	public String[] getFields();

	public byte findField(String s);

	public IFeature[] getFeatures();

	public String getShapeFieldName();

	public void setFeatures(Vector v);

	public void clearFeatures();

	public void addFeatures(Vector v);
}
