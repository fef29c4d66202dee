package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.io.Serializable;

/**
 * A geometry and its string attribute values. Both are held by reference.
 */
public class Feature implements IFeature, Serializable {
	protected IGeometry geometry;
	protected String[] values;
	protected String name;
	protected int oid;
	private int order;
	private int attOffset;

	public Feature(IGeometry p_shape, String[] p_AttributeValues) {
		this.geometry = p_shape;
		this.values = p_AttributeValues;
	}

	/**
	 * values stays null. getOrder and getOtherAttOffset return recordID and attOffset.
	 */
	public Feature(IGeometry shape, String name, int oid, int recordID,
			int attOffset) {
		geometry = shape;
		this.name = name;
		this.oid = oid;
		this.order = recordID;
		this.attOffset = attOffset;
	}

	public void setName(String name) {
		this.name = null;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getOid() {
		return oid;
	}

	public int getOrder() {
		return order;
	}

	public int getOtherAttOffset() {
		return attOffset;
	}

	public final void delete() {
		geometry = null;
	}

	public IEnvelope getExtent() {
		return geometry.getEnvelope();
	}

	public final int getFeatureType() {
		return 0;
	}

	public IGeometry getShape() {
		return geometry;
	}

	/**
	 * Attribute values are copied into a new array whenever there are any, whatever attributes is.
	 * An empty array becomes null in the copy. The geometry is cloned and its envelope recomputed
	 * only when shape is true and there is one.
	 */
	public IFeature clone(boolean shape, boolean attributes) {
		String[] ss = null;
		int l;
		if (values != null && (l = values.length) > 0) {
			ss = new String[l];
			for (int i = 0; i < l; i++) {
				ss[i] = values[i];
			}
		}
		IGeometry g = null;
		if (shape) {
			// getShape decodes a lazy feature's geometry; a missing one stays null in the copy
			if (getShape() instanceof IClone) {
				g = (IGeometry) ((IClone) geometry).Clone();
				g.recalcEnvelope();
			}
		}
		IFeature copy = new Feature(g, name, oid, 0, 0);
		copy.setValues(ss);
		return copy;
	}

	/**
	 * The geometry must implement IClone.
	 */
	public final IGeometry getShapeCopy() {
		return (IGeometry) ((IClone) geometry).Clone();
	}

	/**
	 * p_valueID indexes the values array directly and is not range-checked.
	 */
	public final String getValue(int p_valueID) {
		return values[p_valueID];
	}

	public final String[] getValues() {
		return values;
	}

	public final void setShape(IGeometry p_shape) {
		if (geometry != null) {
			geometry = null;
		}
		geometry = p_shape;
	}

	public final void setValue(int p_valueID, String p_Value) {
		values[p_valueID] = p_Value;
	}

	public final boolean setValues(String[] p_AttributeValues) {
		values = null;
		values = p_AttributeValues;

		return true;
	}

	public void setOid(int oid) {
		this.oid = oid;
	}

}
