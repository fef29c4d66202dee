/*
 * Finds the map vertex under a screen tap and highlights the vertices of the feature it belongs
 * to. init must run first, because it stores the control and its display transformation, and both
 * getSnap and draw use them. getSnap walks the visible, selectable feature layers and converts
 * each vertex to screen pixels. It returns the first vertex that touches the tap and records its
 * layer, feature and shape. draw then reads that shape and paints a dot on each vertex, and a
 * getSnap that finds nothing clears the shape, so the next draw paints nothing.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;

public class SnapManager {
	/**
	 * Converts between map and screen coordinates; it is set by init and used for every vertex
	 * test and every dot drawn.
	 */
	private IDisplayTransformation displayTransformation;
	private MapControl mapControl;
	/**
	 * Feature owning the last snapped vertex, or null after a miss; it is fetched again by index
	 * when a vertex matches.
	 */
	private IFeature snappedFeature;
	private ILayer snappedLayer;
	/**
	 * Shape of the matched feature, kept for draw; null makes draw return at once.
	 */
	private IGeometry snapShape = null;

	/**
	 * Must be called before getSnap or draw, since both dereference the two fields set here.
	 */
	public void init(MapControl mapControl) {
		this.displayTransformation = mapControl.getDisplay()
				.getDisplayTransformation();
		this.mapControl = mapControl;
	}

	public ILayer getSnappedLayer() {
		return this.snappedLayer;
	}

	public IFeature getSnappedFeature() {
		return this.snappedFeature;
	}
	
	/**
	 * x and y are screen pixels. Layers are searched in index order, then features, then vertices,
	 * and the first vertex whose screen position touches (x, y) wins. That vertex is returned in
	 * map coordinates, snappedFeature and snappedLayer are set, and snapShape keeps its feature's
	 * shape for draw.
	 */
	public Point getSnap(int x, int y) {
		// Clear the previous result first so that a miss never leaves a stale feature behind.
		this.snappedLayer = null;
		this.snappedFeature = null;

		// The tap stays in screen pixels; each vertex is moved into screen space for the
		// comparison, not the tap into map space.
		Point target = new Point(x, y);
		IMap map = mapControl.getMap();
		ILayer layer = null;
		IFeatureLayer featureLayer = null;
		IFeatureClass featureClass = null;
		int layerCount = map.getLayerCount();
		int featureCount = 0;
		Point screenPoint = new Point();
		MultiPoint multiPoint = null;
		Point snapPoint = null;
	

		// Cleared here; each feature visited overwrites it, so after a hit it holds the hit
		// feature's shape.
		this.snapShape = null;
		for (int i = 0; i < layerCount; i++) {
			layer = map.getLayer(i);
			// Only feature layers that are both visible and selectable take part; any other layer
			// is skipped without touching the result fields.
			if (!(layer instanceof IFeatureLayer)) {
				continue;
			}

			if (!layer.getVisible()) {
				continue;
			}
			featureLayer = (IFeatureLayer) layer;
			if (!featureLayer.getSelectable()) {
				continue;
			}
			// Set for each qualifying layer before its features are searched, so the next
			// qualifying layer replaces it; the final lines clear it when no layer hits. Example:
			// layers 0 and 2 qualify and only a vertex in layer 2 touches, so getSnap returns with
			// snappedLayer pointing at layer 2.
			this.snappedLayer = layer;
			featureClass = featureLayer.getFeatureClass();
			featureCount = featureClass.getFeatureCount();
			// Switches on the feature class's shape type (1, 3 or 5 per the case labels); any
			// other type falls to default and the layer is passed over.
			switch (featureClass.getShapeType()) {
			case 1: { // points
				int j = 0;
				for (j = 0; j < featureCount; j++) {
					this.snapShape = featureClass.getFeature(j).getShape();
					// A feature may hold a multipart shape or a single one; each case tests for
					// the multipart class and otherwise casts to the single class.
					if (snapShape instanceof MultiPoint) {
						multiPoint = (MultiPoint) snapShape;
						int geometryCount = multiPoint.getNumGeometries();
						for (int k = 0; k < geometryCount; k++) {
							snapPoint = (Point) multiPoint.getGeometry(k);
							// fromMapPoint writes the screen position into screenPoint; snapPoint
							// stays in map coordinates and is the value returned.
							displayTransformation.fromMapPoint(snapPoint, screenPoint);
							if (screenPoint.touches(target)) {
								// This return ends the whole search, so earlier layers, features,
								// parts and vertices win over later ones.
								this.snappedFeature = featureClass.getFeature(j);
								return snapPoint;
							}
						}
					} else {
						snapPoint = (Point) snapShape;
						displayTransformation.fromMapPoint(snapPoint, screenPoint);
						if (screenPoint.touches(target)) {
							this.snappedFeature = featureClass.getFeature(j);
							return snapPoint;
						}
					}
				}
				break;
			}
			case 3: { // lines
				int j = 0;
				for (j = 0; j < featureCount; j++) {
					this.snapShape = featureClass.getFeature(j).getShape();
					if (snapShape instanceof MultiLineString) {
						MultiLineString multiLineString = (MultiLineString) snapShape;
						int geometryCount = multiLineString.getNumGeometries(), k = 0;
						for (k = 0; k < geometryCount; k++) {
							LineString line = (LineString) multiLineString.getGeometry(k);
							int pointCount = line.getNumPoints(), l = 0;
							for (l = 0; l < pointCount; l++) {
								snapPoint = (Point) line.getPoint(l);
								displayTransformation.fromMapPoint(snapPoint, screenPoint);
								if (screenPoint.touches(target)) {
									this.snappedFeature = featureClass
											.getFeature(j);
									return snapPoint;
								}
							}
						}
					} else {
						LineString line = (LineString) snapShape;
						int pointCount = line.getNumPoints(), l = 0;
						for (l = 0; l < pointCount; l++) {
							snapPoint = (Point) line.getPoint(l);
							displayTransformation.fromMapPoint(snapPoint, screenPoint);
							if (screenPoint.touches(target)) {
								this.snappedFeature = featureClass
										.getFeature(j);
								return snapPoint;
							}
						}
					}
				}
				break;
			}
			case 5: { // polygons
				int j = 0;
				for (j = 0; j < featureCount; j++) {
					this.snapShape = featureClass.getFeature(j).getShape();
					if (snapShape instanceof MultiPolygon) {
						MultiPolygon multiPolygon = (MultiPolygon) snapShape;
						int geometryCount = multiPolygon.getNumGeometries(), k = 0;
						for (k = 0; k < geometryCount; k++) {
							// For each polygon part, the exterior ring's vertices are tested
							// before any interior ring's.
							Polygon polygon = (Polygon) multiPolygon.getGeometry(k);

							int pointCount = 0, l = 0;
							LinearRing linearRing = (LinearRing) polygon
									.getExteriorRing();
							pointCount = linearRing.getNumPoints();
							for (l = 0; l < pointCount; l++) {
								snapPoint = (Point) linearRing.getPoint(l);
								displayTransformation
										.fromMapPoint(snapPoint, screenPoint);
								if (screenPoint.touches(target)) {
									this.snappedFeature = featureClass
											.getFeature(j);
									return snapPoint;
								}
							}
							// 内环

							int ringCount = polygon.getNumInteriorRing();
							for (l = 0; l < ringCount; l++) {
								linearRing = (LinearRing) polygon
										.getInteriorRing(l);

								pointCount = linearRing.getNumPoints();
								for (int m = 0; m < pointCount; m++) {
									snapPoint = (Point) linearRing
											.getPoint(m);
									displayTransformation.fromMapPoint(snapPoint,
											screenPoint);
									if (screenPoint.touches(target)) {
										this.snappedFeature = featureClass
												.getFeature(j);
										return snapPoint;
									}
								}
							}
						}
					} else {
						// A single polygon is searched in the same order: exterior ring first,
						// then each interior ring.
						Polygon polygon = (Polygon) snapShape;

						int pointCount = 0, k = 0;
						LinearRing linearRing = (LinearRing) polygon
								.getExteriorRing();

						pointCount = linearRing.getNumPoints();
						for (k = 0; k < pointCount; k++) {
							snapPoint = (Point) linearRing.getPoint(k);
							displayTransformation.fromMapPoint(snapPoint, screenPoint);
							if (screenPoint.touches(target)) {
								this.snappedFeature = featureClass
										.getFeature(j);
								return snapPoint;
							}
						}
						// 内环

						int ringCount = polygon.getNumInteriorRing();
						for (k = 0; k < ringCount; k++) {
							linearRing = (LinearRing) polygon.getInteriorRing(k);

							pointCount = linearRing.getNumPoints();
							for (int l = 0; l < pointCount; l++) {
								snapPoint = (Point) linearRing.getPoint(l);
								displayTransformation.fromMapPoint(snapPoint, screenPoint);
								if (screenPoint.touches(target)) {
									this.snappedFeature = featureClass
											.getFeature(j);
									return snapPoint;
								}
							}
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}

		// Reached only when no vertex touched; this clears the shape left by the last feature
		// visited and the layer left by the last qualifying layer.
		this.snapShape = null;
		this.snappedLayer = null;
		return null;
	}

	/**
	 * Paints a filled dot of radius 4 pixels at the screen position of every vertex of the snapped
	 * shape, including multipart shapes and interior rings.
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (this.snapShape == null) {
			return;
		}

		paint.setColor(Color.GREEN);			
		// The style is saved so it can be restored at the end; the green color set above stays on
		// the paint.
		Paint.Style oldStyle = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);

		Point screenPoint = new Point();
		
		// Switches on the shape's own geometry type (1, 3, 5, 8, 10 or 12 per the case labels),
		// which covers both single and multipart results of getSnap; any other type draws nothing
		// but still restores the style.
		switch (this.snapShape.getGeometryType()) {
		case 1: // point
		{
			Point pnt = (Point) this.snapShape;
			this.displayTransformation.fromMapPoint(pnt, screenPoint);
			canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
			break;
		}		
		case 3: // line string
		{
			LineString lineString = (LineString) this.snapShape;
			int pointCount = lineString.getNumPoints(), i = 0;
			Point pnt = null;
			for (i = 0; i < pointCount; i++) {
				pnt = (Point) lineString.getPoint(i);
				this.displayTransformation.fromMapPoint(pnt, screenPoint);
				canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
			}						
			break;
		}
		case 5: // polygon
		{
			Polygon polygon = (Polygon) this.snapShape;
			int pointCount = 0, ringCount=0, i=0;
			
			// 外环
			LinearRing linearRing = (LinearRing) polygon.getExteriorRing();
			pointCount = linearRing.getNumPoints();					
			Point pnt = null;
			for (i = 0; i < pointCount; i++) {
				pnt = (Point) linearRing.getPoint(i);					
				this.displayTransformation.fromMapPoint(pnt, screenPoint);
				canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
			}
			// 内环
			ringCount=polygon.getNumInteriorRing();
			for (i=0; i<ringCount; i++)
			{
				linearRing=(LinearRing)polygon.getInteriorRing(i);
				pointCount = linearRing.getNumPoints();					
				pnt = null;
				for (int j = 0; j < pointCount; j++) {
					pnt = (Point) linearRing.getPoint(j);					
					this.displayTransformation.fromMapPoint(pnt, screenPoint);
					canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
				}
			}			
			break;			
		}
		case 8:{ // multi point
			MultiPoint multiPoint=(MultiPoint)this.snapShape;
			int geometryCount=multiPoint.getNumGeometries();						
			for (int i=0; i<geometryCount; i++)
			{
				Point pnt = (Point) multiPoint.getGeometry(i);
				this.displayTransformation.fromMapPoint(pnt, screenPoint);
				canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
			}									
			break;
		}
		case 10: // multi polygon
		{
			MultiPolygon multiPolygon=(MultiPolygon)this.snapShape;
			int geometryCount=multiPolygon.getNumGeometries();					
			int pointCount = 0, ringCount=0;
			Point pnt = null;
			for (int i=0; i<geometryCount; i++)
			{
				
				Polygon polygon = (Polygon) multiPolygon.getGeometry(i);			
				// 外环
				LinearRing linearRing = (LinearRing) polygon.getExteriorRing();
				pointCount = linearRing.getNumPoints();					
				
				for (int j = 0; j < pointCount; j++) {
					pnt = (Point) linearRing.getPoint(j);					
					this.displayTransformation.fromMapPoint(pnt, screenPoint);
					canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
				}
				// 内环
				ringCount=polygon.getNumInteriorRing();
				for (int j=0; j<ringCount; j++)
				{
					linearRing=(LinearRing)polygon.getInteriorRing(j);
					pointCount = linearRing.getNumPoints();					
					pnt = null;
					for (int k = 0; k < pointCount; k++) {
						pnt = (Point) linearRing.getPoint(k);					
						this.displayTransformation.fromMapPoint(pnt, screenPoint);
						canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
					}
				}
			}						
			break;			
		}
		case 12:{ // multi line string
			MultiLineString multiLineString=(MultiLineString)this.snapShape;
			int geometryCount=multiLineString.getNumGeometries();						
			Point pnt = null;
			for (int i=0; i<geometryCount; i++)
			{					
				LineString lineString = (LineString) multiLineString.getGeometry(i);
				int pointCount=lineString.getNumPoints(); 					
				for (int j = 0; j < pointCount; j++) {
					pnt = (Point) lineString.getPoint(j);					
					this.displayTransformation.fromMapPoint(pnt, screenPoint);
					canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), 4, paint);	
				}
			}								
			break;	
		}					
		default:
			break;
		}

		// Restore the caller's paint style so that later drawing is not forced to FILL.
		paint.setStyle(oldStyle);
	}
	
}
