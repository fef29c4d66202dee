/*
 * Wraps one named layer of a process-wide ShapeFileStore singleton as a map layer, and every data
 * call passes this layer's name to that store. draw checks the current zoom against the layer's
 * scale range, asks the store for the features in the visible bounds, keeps the result in
 * featureClass and hands it to the renderer. finalDraw then replaces that cached class with the
 * store's flushed features, but only if the last draw was in scale. The static methods act on the
 * store as a whole, so transactions and undo recording they start apply to every layer at once.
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
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.util.Vector;

public class ShapefileLayer extends Layer implements IFeatureLayer, IShapefileLayer {

	protected IFeatureClass featureClass;
	/**
	 * Identifier passed in at construction and returned by getID; the store calls do not use it,
	 * since they key on the layer name.
	 */
	private short layerId;
	/**
	 * Written by each draw call and read by finalDraw, so finalDraw must follow the draw it
	 * belongs to.
	 */
	private boolean inScale;
	private boolean selectable;
	protected IFeatureRenderer renderer;

	public ShapefileLayer(short layerId, String name, float maxScale,
			float minScale, boolean valid, boolean visible,
			IFeatureRenderer renderer) {
		super(name, maxScale, minScale, valid, visible);
		this.layerId = layerId;
		this.renderer = renderer;
		// New layers start selectable and not in scale until their first draw.
		selectable = true;
		inScale = false;
	}

	public short getID() {
		return layerId;
	}

	@Override
	public void setMaxMemory(int maxMemory) {
		ShapeFileStore.getInstance().setMemoryLimit(maxMemory);
	}

	public static ShapefileLayer create(short layerId,String layerName, float maxScale,float minScale, boolean valid, boolean visible,
			IFeatureRenderer renderer,String nameField,double[] boundingBox, int geometryType, String[] fieldNames, int[] fieldLengths, char[] fieldTypes ){
		// This overload always uses "GBK" as the encoding; the other overload takes the encoding
		// from the caller.
		boolean succeed=ShapeFileStore.getInstance().createLayer(layerName, nameField, boundingBox, geometryType, fieldNames, fieldLengths, fieldTypes,  "GBK");
		// Returns null rather than a layer when the store cannot create the layer's storage.
		if(!succeed)
			return null;
		else
			return new ShapefileLayer(layerId, layerName,maxScale,minScale,
					valid, visible, renderer);
	}
	
	public static ShapefileLayer create(short layerId,String layerName, float maxScale,float minScale, boolean valid, boolean visible,
			IFeatureRenderer renderer,String nameField,double[] boundingBox, int geometryType, String[] fieldNames, int[] fieldLengths, char[] fieldTypes, String encoding){
		boolean succeed=ShapeFileStore.getInstance().createLayer(layerName, nameField, boundingBox, geometryType, fieldNames, fieldLengths, fieldTypes,  encoding);
		if(!succeed)
			return null;
		else
			return new ShapefileLayer(layerId, layerName,maxScale,minScale,
					valid, visible, renderer);
	}
	
	@Override
	public IGeometry byteArrayToGeometry(byte[] buffer){
		// makes sure the store is initialized before decoding
		ShapeFileStore.getInstance();
		return ShapeDatabase.bytesToGeometry0(buffer);
	}
	
	public static void close()
	{
		// Does nothing when no store instance exists yet.
		if (ShapeFileStore.instance != null)
			ShapeFileStore.instance.close();
	}
	@Override
	public void outputToShapefile(String directory) {
		ShapeFileStore.getInstance().exportToShapefile(this.name, directory);
	}

	@Override
	public void loadFeatureAttribute(IFeature feature) {
		ShapeFileStore.getInstance().loadFeatureValues(this.name, feature);
	}

	public IFeature addFeature(IGeometry geometry, String[] values){
		return ShapeFileStore.getInstance().insertFeature(this.name, geometry, values);
	}
	
	/**
	 * First tries the delete directly. If the store does not find the feature, it loads every
	 * feature inside the feature's envelope and retries once. The retry's result is returned.
	 */
	public boolean deleteFeature(IFeature feature){
		// A false result here leads to one reload of the feature's area and one retry before false
		// is returned.
		if(!ShapeFileStore.getInstance().removeFeature(this.name, feature)){
			IEnvelope env = feature.getShape().getEnvelope();
			// With no envelope, the shape is treated as a Point and given a zero-size envelope.
			// For example, point (3, 4) gives Envelope(3, 3, 4, 4).
			if(env == null){
				Point point = (Point)feature.getShape();
				env = new Envelope(point.getX(), point.getX(), point.getY(), point.getY());
			}
			ShapeFileStore.getInstance().queryFixedFeatureClassFull(this.name, env);
			return ShapeFileStore.getInstance().removeFeature(this.name, feature);
		}else
			return true;
	}
	
	public int deleteFeature(String whereClause){
		return ShapeFileStore.getInstance().deleteByWhere(this.name, whereClause);
	}
	
	@Override
	public IFeature selectFeature(IDisplayTransformation displayTransformation, int x, int y, int tolerance){
		return ShapeFileStore.getInstance().hitTestFeature(this.name, displayTransformation, x, y, tolerance);
	}
	
	public boolean updateFeature(IFeature feature, IEnvelope oldEnvelope, boolean shape, boolean attributes){
		return ShapeFileStore.getInstance().updateFeature(this.name, feature, oldEnvelope, shape, attributes);		
	}
	@Override
	 public SQLiteDatabase getDatabase()
	{
		return ShapeFileStore.getInstance().getDatabase();
	}

	@Override
	public String getDisplayField() {
		return null;
	}

	@Override
	public IFeatureClass getFeatureClass() {
		// Loads the layer's feature class from the store on first use; a later draw overwrites
		// this cache with its query result.
		if (featureClass == null)
		{
			featureClass = ShapeFileStore.getInstance().getFeatureClass(this.name);
		}
		return featureClass;
	}

	@Override
	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	@Override
	public boolean getScaleSymbols() {
		return false;
	}

	@Override
	public boolean getSelectable() {
		return this.selectable;
	}

	@Override
	public int getShapeType() {
		// May trigger the store load in getFeatureClass when no feature class has been cached yet.
		return getFeatureClass().getShapeType();
	}

	@Override
	public void setDisplayField(String displayField) {

	}

	@Override
	public void setFeatureClass(IFeatureClass featureClass) {

	}

	@Override
	public void setRenderer(IFeatureRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void setScaleSymbols(boolean scaleSymbols) {

	}

	@Override
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public void draw(IDisplay display) {
		// Both bounds are inclusive. With minimumScale 500 and maximumScale 2000, a zoom of 1000
		// or 2000 draws, while 2500 clears the cached features instead.
		float scale = display.getDisplayTransformation().getZoom();
		if (minimumScale <= scale && scale <= maximumScale && getVisible()) {
			inScale = true;
			// The cast requires the display to use the concrete DisplayTransformation class, which
			// gives access to smooth mode and the last visible bounds.
			DisplayTransformation transformation = (DisplayTransformation)display.getDisplayTransformation();
			if (transformation.isSmoothMode()) {
				// Smooth mode passes both the current and the previous visible bounds, so the
				// store can work from what changed between them rather than the full view.
				this.featureClass = ShapeFileStore.getInstance().queryFeatureClassDelta(this.name, transformation.getVisibleBounds(), transformation.getLastVisibleBounds());
			}else {
				this.featureClass = ShapeFileStore.getInstance().queryFixedFeatureClassFull(this.name, transformation.getVisibleBounds());
			}
			renderer.draw(featureClass, display);
		} else {
			inScale = false;
			// Clearing only happens when a feature class was cached, so a layer that was never
			// drawn or loaded skips it.
			if (featureClass != null) {
				featureClass.clearFeatures();
			}
		}
	}

	@Override
	public String getNameField() {
		return ShapeFileStore.getInstance().getNameField(this.name);
	}

	public boolean updateFeatureValue(int oid, String fieldName, String value) {
		return ShapeFileStore.getInstance().updateFieldValue(this.name, oid, fieldName, value);
	}

	@Override
	public IEnvelope getFullExtent() {
		// Returns null when the store has no envelope for this layer.
		IEnvelope extent = ShapeFileStore.getInstance().getLayerEnvelope(this.name);
		if (extent != null) {
			// The padding is applied to the result of Clone rather than to the envelope the store
			// returned; the expand call pads by 0.05 on each axis with false as its third
			// argument.
			extent = (IEnvelope)(((Envelope) extent).Clone());
			extent.expand(0.05f, 0.05f, false);
		}
		return extent;
	}

	public boolean updateFeature(IFeature oldFeature, IFeature newFeature, boolean shape, boolean attributes) {
		return ShapeFileStore.getInstance().replaceFeature(this.name, oldFeature, newFeature, shape, attributes);
	}
	
	@Override
	public Vector selectFeature(IEnvelope envelope) {
		return ShapeFileStore.getInstance().getLayerFeatures(this.name, envelope);
	}
	
	public static void closeUndoRedo()
	{
		ShapeFileStore.getInstance().stopRecording();
	}
	
	public static void openUndoRedo()
	{
		ShapeFileStore.getInstance().startRecording();
	}
	
	public static void beginAddUndo()
	{
		ShapeFileStore.getInstance().commitEdits();
	}
	
	public static void endAddUndo()
	{
		ShapeFileStore.getInstance().rollbackEdits();
	}
	
	public static int undo()
	{
		// Returns whatever count the store's countEditsAndCommit reports.
		return ShapeFileStore.getInstance().countEditsAndCommit();
	}
	
	public static int redo()
	{
		return ShapeFileStore.getInstance().countEditsAndCommitAll();
	} 
	
	public static boolean canUndo()
	{
		return ShapeFileStore.getInstance().hasPendingEdits();
	}
	
	public static boolean canRedo()
	{
		return ShapeFileStore.getInstance().hasPendingFeatures();
	}
	
	public static void beginEdit()
	{
		ShapeFileStore.getInstance().beginTransaction();
	}
	
	public static void endEdit()
	{
		ShapeFileStore.getInstance().commitTransaction();
		
	}
	
	@Override
	public void finalDraw() {
		// Skips the flush when the last draw found the layer out of scale or hidden, which leaves
		// the cleared feature class in place.
		if(inScale == true)
		{
		   featureClass=ShapeFileStore.getInstance().flushLayerFeatures(this.name);
		}	
	}
}
