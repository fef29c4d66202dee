/*
 * Keeps a feature collection in a Vector, with a separately maintained featureCount. setFeatures
 * and the first non-empty addFeatures adopt the caller's Vector itself, and later addFeatures
 * append to it. remove and clearFeatures adjust the count. getFeatures sizes its array from
 * featureCount, so changes made directly to the Vector from getFeatureArray do not update that
 * count.
 */
package cn.braverex.gridgis.geodatabase;

import java.io.Serializable;
import java.util.Vector;

public final class FeatureClass implements IFeatureClass, Serializable {
	private String fieldNames[];
	private int featureCount;
	private int shapeType;
	private Vector features;

	public FeatureClass(String fields[], int shapeType) {
		fieldNames = fields;
		this.shapeType = shapeType;
	}

	public final byte findField(String p_fieldName) {
		for (byte i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(p_fieldName)) {
				return i;
			}
		}
		return -1;
	}

	public final void setFeatures(Vector p_features) {
		features = null;
		// Throws on a null argument, since size is read before anything is stored.
		featureCount = p_features.size();
		features = p_features;
	}

	public void addFeatures(Vector vector) {
		int s;
		// An empty vector is ignored, so it is never adopted as the backing list.
		if ((s = vector.size()) == 0) {
			return;
		}
		if (features == null) {
			features = vector;
			featureCount = s;
			return;
		}
		features.addAll(vector);
		featureCount += s;
	}

	public final void clearFeatures() {
		featureCount = 0;
		if (features != null) {
			features.clear();
		}
	}

	/**
	 * Unsupported for Feature
	 */
	public final IFeature createFeature() {
		return null;
	}

	/**
	 * Unsupported for Feature
	 */
	public final IFeature createFeature(int p_objectID) {
		return null;
	}

	// 得到指定序号的要素。
	public final IFeature getFeature(int p_index) {
		// Throws when no features were ever set, as the Vector is still null.
		return (IFeature) features.elementAt(p_index);
	}

    public final boolean remove( IFeature pFeature ){
        int s = features == null ? 0 : features.size();
        for( int i=0; i<s; i++ ){
            IFeature f = (IFeature)features.get( i );
            // Matches by object id rather than identity and removes only the first match; with two
            // entries of oid 7 the second stays.
            if( f.getOid() == pFeature.getOid() ){
                features.remove( i );
                featureCount--;
                return true;
            }    
        }
        return false;
    }

	// 得到要素的总数目。
	public final int getFeatureCount() {
		return featureCount;
	}

	/**
	 * if need modify a feature while iterating this collection,use getFeatures need
	 * set new feature by setFeatures(...)
	 */
	public final IFeature[] getFeatures() {
		if (features != null) {
			IFeature[] ft = new IFeature[featureCount];
			features.copyInto(ft);
			return ft;
		}
		return null;
	}

	/**
	 * if need modify a feature while iterating this collection,use getFeatureArray,
	 * need needn't set new feature by setFeatures(...)
	 */
	public final Vector getFeatureArray() {
		return features;
	}

	public final String[] getFields() {
		return fieldNames;
	}

	/**
	 * Capitalised here, while DynamicFeatureClass returns lowercase "shape".
	 */
	public final String getShapeFieldName() {
		return "Shape";
	}

	public final int getShapeType() {
		return shapeType;
	}

}
