/*
 * Describes one map feature: a geometry with string attribute values, a name, an object id, an
 * order number and an attribute offset, plus shape copy and clone operations.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

public interface IFeature {
	public IGeometry getShape();

	public void setShape(IGeometry geometry);

	public void delete();

	public IEnvelope getExtent();

	public int getFeatureType();

	public IGeometry getShapeCopy();

	public String getValue(int i);

	public void setValue(int i, String s);

	public boolean setValues(String values[]);

	public String getName();

	public int getOid();

	public int getOrder();

	public int getOtherAttOffset();

	public String[] getValues();

	public void setName(String s);

	public IFeature clone(boolean shape, boolean attributes);
}
