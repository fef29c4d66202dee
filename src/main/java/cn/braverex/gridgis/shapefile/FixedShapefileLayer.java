/*
 * Connects a map layer to the shared ShapeFileStore singleton, keyed by the layer's name, for
 * features, attributes, extent, hit testing and export. getFeatureClass fetches the feature class
 * lazily. draw replaces it with a query for the visible bounds and passes it to the renderer. When
 * the zoom is outside the scale range, draw clears it instead. finalDraw runs after draw and asks
 * the store to flush the layer's features, but only when the last draw was in range.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.util.Vector;

public class FixedShapefileLayer extends Layer implements IFeatureLayer, IShapefileLayer {
	private short layerId;
	protected IFeatureClass featureClass;
	protected IFeatureRenderer renderer;
	private boolean selectable;
	/**
	 * Set by draw: true when the last draw was within the scale range and visible, false
	 * otherwise.
	 */
	private boolean drawn;

	public FixedShapefileLayer(short id, String name, float maxScale,
			float minScale, boolean valid, boolean visible,
			IFeatureRenderer renderer) {
		super(name, maxScale, minScale, valid, visible);
		this.layerId = id;
		this.renderer = renderer;

		// A new layer starts selectable and not yet drawn, so finalDraw does nothing before the
		// first in-range draw.
		this.selectable = true;
		this.drawn = false;
	}

	/**
	 * 图层ID，由构造方法传入
	 * 
	 * @return 返回图层ID
	 */
	public short getID() {
		return layerId;
	}

	public String getNameField() {
		return ShapeFileStore.getInstance().getNameField(name);
	}
	
	/**
	 * Static, and acts on the singleton store, so one call applies the extent-based cache release
	 * to every layer.
	 */
	public static void prepareData(IEnvelope extent) {
		ShapeFileStore.getInstance().releaseCacheIfNeeded(extent);
	}
	
	public static void close() {
        // Reads the instance field directly rather than calling getInstance, so nothing is closed
        // when no store exists.
        if (ShapeFileStore.instance != null) {
            ShapeFileStore.instance.close();
        }
	}

	public String getDisplayField() {
		return null;
	}

	public void setDisplayField(String field) {

	}

	public IFeatureClass getFeatureClass() {
		// Fetched once and cached, but draw later overwrites this field with each query result.
		if (featureClass == null) {
			featureClass = ShapeFileStore.getInstance().getFeatureClass(name);
		}
		return featureClass;
	}

	public void setFeatureClass(IFeatureClass pFeatureClass) {

	}

	public boolean getScaleSymbols() {
		return false;
	}

	public void setScaleSymbols(boolean scaleValue) {

	}

	public boolean getSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getShapeType() {
		// Goes through getFeatureClass, so it may trigger the store lookup on first use.
		return getFeatureClass().getShapeType();
	}

	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(IFeatureRenderer renderer) {
		this.renderer = renderer;
	}

	public void setMaxMemory(int maxMemory) {
        // The limit is set on the shared store, so it affects all layers, not just this one.
        ShapeFileStore.getInstance().setMemoryLimit(maxMemory);
	}

	/**
	 * 在可见比例范围内查询并绘制图层要素，否则清空要素
	 */
	public void draw(IDisplay display) {
		float zoom = display.getDisplayTransformation().getZoom();

		// Both comparisons are strict, so a zoom equal to a bound counts as out of range; e.g.
		// minScale 0, maxScale 100, zoom 100 clears the layer.
		if (!(minimumScale < zoom && zoom < maximumScale && getVisible())) {
			// 清空之前的图
			drawn = false;
			// May still be null if the layer was never drawn in range or fetched.
			if (featureClass != null) {
				featureClass.clearFeatures();
			}
			return;
		}
		// 绘画图片
		drawn = true;
		// The cast throws ClassCastException if the display's transformation is another
		// IDisplayTransformation implementation.
		DisplayTransformation transformation = (DisplayTransformation) display
		.getDisplayTransformation();
		if (transformation.isSmoothMode()) {
			// In smooth mode the previous visible bounds are passed as well, so the store is
			// queried with both the new and the last bounds.
			featureClass = ShapeFileStore.getInstance().queryFixedFeatureClassDelta(name,
					transformation.getVisibleBounds(), transformation.getLastVisibleBounds());
		} else {
			featureClass = ShapeFileStore.getInstance().queryFeatureClass(name,
					transformation.getVisibleBounds());
		}
		renderer.draw(featureClass, display);
	}

	public IGeometry byteArrayToGeometry(byte[] geometryByte) {
        ShapeFileStore.getInstance();
        return ShapeDatabase.bytesToGeometry0(geometryByte);
	}

	/**
	 * 图形输出成shapefile格式的矢量文件 输出内容包括图形和属性表
	 * 
	 * @param directory
	 */
	public void outputToShapefile(String directory) {
        ShapeFileStore.getInstance().exportToShapefile(name, directory);
	}

	/**
	 * 加载feature的属性表
	 * 
	 * @param feature
	 */
	public void loadFeatureAttribute(IFeature feature) {
        ShapeFileStore.getInstance().loadFeatureValues(name, feature);
	}

	/**
	 * 查询屏幕上指定点处按容差选中的要素
	 * 
	 * @return 返回选中要素
	 * 
	 */
	public IFeature selectFeature(IDisplayTransformation dt, int x, int y,
			int tolerance) {
		return ShapeFileStore.getInstance().hitTestFeature(name, dt, x, y, tolerance);
	}

	/**
	 * 获取图层对应数据库连接
	 */
	public android.database.sqlite.SQLiteDatabase getDatabase() {
		return ShapeFileStore.getInstance().getDatabase();
	}

	/**
	 * 加载图层完整范围
	 */
	public IEnvelope getFullExtent() {
		IEnvelope result = ShapeFileStore.getInstance().getLayerEnvelope(name);
		if (result != null) {
			// expand is applied to the Clone result rather than to the store's envelope; a null
			// envelope is returned unchanged.
			result = (IEnvelope) ((Envelope) result).Clone();
			result.expand(0.05f, 0.05f, false);
		}
		return result;
	}

	/**
	 * 加载屏幕内指定屏幕矩形内要素
	 */
	public java.util.Vector selectFeature(IEnvelope pEnvelope) {
		return ShapeFileStore.getInstance().getLayerFeatures(name, pEnvelope);
	}

	/**
	 * 图层已绘制时刷新其要素类
	 */
	public void finalDraw() {
		if (drawn) {
			// The store's flushed result replaces the feature class that draw produced.
			featureClass = ShapeFileStore.getInstance().flushLayerFeatures(name);
		}
	}
}
