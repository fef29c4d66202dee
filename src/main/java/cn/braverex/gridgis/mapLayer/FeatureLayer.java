/*
 * Draws one feature layer. It walks every node of the shared data provider, collects this layer's
 * features from each node's row, hands them to the feature class, and then calls the renderer.
 * Features in interior nodes are taken whole. Features in edge nodes are kept only when they
 * overlap the visible display bounds. The constructor looks up field positions once from the
 * feature class given to it, so that class must not be null.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;

import java.util.Vector;

public class FeatureLayer extends Layer implements IFeatureLayer {
	private String displayField;
	private boolean selectable;
	private boolean scaleSymbols;
	protected IFeatureClass featureClass;
	protected IFeatureRenderer renderer;
	protected short id;
	protected byte displayFieldIndex;
	protected byte oidIndex;
	protected byte orderIndex;

	public FeatureLayer(short id,String name, float maximumScale,
			float minimumScale, boolean valid, boolean visible,
			String displayField, boolean selectable, boolean scaleSymbols,
			IFeatureClass feClass, IFeatureRenderer renderer) {
		super(name, maximumScale, minimumScale, valid, visible);
		this.id=id;
		this.displayField = displayField;
		this.selectable = selectable;
		this.scaleSymbols = scaleSymbols;
		this.renderer = renderer;
		featureClass = feClass;
		// These indexes are narrowed to byte and computed only here, so later calls to
		// setDisplayField or setFeatureClass leave displayFieldIndex, oidIndex and orderIndex
		// unchanged.
		displayFieldIndex = (byte) (featureClass.findField(displayField));
		oidIndex = (byte) (featureClass.findField("OID"));
		orderIndex = (byte)(featureClass.findField("ORDER") );
	}

	/**
	 * 获取此 FeatureLayer 使用的显示字段。
	 * 
	 * @return displayField
	 */
	public String getDisplayField() {
		return displayField;
	}

	/**
	 * 获取此 FeatureLayer 基于的 FeatureClass。
	 * 
	 * @return featureClass
	 */
	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	/**
	 * 指示此 FeatureLayer 是否缩放符号。
	 * 
	 * @return scaleSymbols
	 */
	public boolean getScaleSymbols() {
		return scaleSymbols;
	}

	/**
	 * 指示可否通过单击此 FeatureLayer 选择要素。
	 * 
	 * @return selectable
	 */
	public boolean getSelectable() {
		return selectable;
	}

	/**
	 * 获取此 FeatureLayer 的 shapeType。
	 * 
	 * @return shapeType
	 */
	public int getShapeType() {
		// Returns 0 when no feature class is set.
		if (featureClass != null) {
			return featureClass.getShapeType();
		}
		return 0;
	}

	/**
	 * 设置此 FeatureLayer 要使用的显示字段。
	 * 
	 * @param displayField
	 */
	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	/**
	 * 设置此 FeatureLayer 基于的 IFeatureClass。
	 * 
	 * @param featureClass
	 */
	public void setFeatureClass(IFeatureClass featureClass) {
		// The null check has no effect on the outcome: the new reference simply replaces the old
		// one.
		if (this.featureClass != null) {
			this.featureClass = null;
		}
		this.featureClass = featureClass;
	}

	/**
	 * 设置此 FeatureLayer 是否缩放符号。
	 * 
	 * @param scaleSymbols
	 */
	public void setScaleSymbols(boolean scaleSymbols) {
		this.scaleSymbols = scaleSymbols;
	}

	/**
	 * 指示可否通过单击此 FeatureLayer 选择要素。
	 * 
	 * @param selectable
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(IFeatureRenderer renderer) {
		this.renderer = renderer;
	}

	public void draw(IDisplay display) {
		try {
			if (getVisible()) {
				// Gathers the features for this draw; 100 is only the starting capacity.
				Vector vFeatures = new Vector(100);
				IDataProvider dataProvider = DataProvider.getDataProvider();
				IEnvelope visibleBounds = display.getDisplayTransformation()
						.getVisibleBounds();
				for (int i = 0; i < dataProvider.getNodeCount(); i++) {
					IGridNode node = dataProvider.getNode(i);
					// Features in interior nodes are added without a bounds or null check. Only
					// edge nodes are filtered against the visible bounds.
					if (!node.isEdge()) {
						byte layerIndex = node.getInnerIndexByLayerId(id);
						if (layerIndex != -1) {
							// Casting to GridNode reads the public row directly, so every node
							// from the provider must be a GridNode.
							Object[] features = ((GridNode) node).features[layerIndex];
							if (features != null) {
								for (int j = 0; j < features.length; j++) {
									vFeatures.addElement(features[j]);
								}

							}
						}
					} else {
						byte layerIndex = node.getInnerIndexByLayerId(id);
						if (layerIndex != -1) {
							Object[] features = ((GridNode) node).features[layerIndex];
							if (features != null) {
								for (int j = 0; j < features.length; j++) {
									IFeature curFeature = (IFeature) features[j];
									if (curFeature != null) {
										IEnvelope fEnvelope = curFeature
												.getShape().getEnvelope();
										if (fEnvelope != null) {
											// The overlap test is strict: with visible xMin 10, a
											// feature whose envelope has xMax exactly 10 is left
											// out.
											if ((fEnvelope.getXMax() > visibleBounds
													.getXMin())
													&& (fEnvelope.getXMin() < visibleBounds
															.getXMax())
													&& (fEnvelope.getYMax() > visibleBounds
															.getYMin())
													&& (fEnvelope.getYMin() < visibleBounds
															.getYMax())) {
												vFeatures.addElement(curFeature);
											}
										} else {
											// A shape with no envelope is treated as a point and
											// must lie strictly inside the bounds.
											IPoint point = (IPoint) curFeature
													.getShape();
											if ((point.getX() > visibleBounds
													.getXMin())
													&& (point.getX() < visibleBounds
															.getXMax())
													&& (point.getY() > visibleBounds
															.getYMin())
													&& (point.getY() < visibleBounds
															.getYMax()))
												vFeatures.addElement(curFeature);
										}
									}
								}
							}
						}
					}
				}
				// The renderer draws whatever the feature class holds. When the layer is hidden,
				// the class is cleared first, so the render call still runs but has nothing to
				// draw.
				featureClass.setFeatures(vFeatures);
			} else {
				featureClass.clearFeatures();
			}
			renderer.draw(this.featureClass, display);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finalDraw() {
	}
}
