/*
 * Lets the user edit shapefile features on the map by moving a vertex, inserting a vertex on an
 * edge, deleting a vertex, or dragging a group of selected features. Pointer events drive
 * everything: pointerPressed records where a drag starts, pointerDragged moves either the
 * on-screen cursor (screenX/screenY) or the cloned group geometries, and pointerReleased either
 * commits through submit and action or hit-tests the tap against the selected feature. Every
 * change is made on a clone of the feature and written back with ShapefileLayer.updateFeature. The
 * edit listener is called just before each write, with the public newFeature field holding the
 * clone only for that call. The flags isEditing, useSelector and editType, shared by all handlers,
 * decide which path each event takes.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.KeyEvent;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Vector;

/**
 * Single-feature edits keep the selected feature in editFeature/editShape plus a vertex address
 * (partIndex, ringIndex, vertexIndex). Group moves keep three index-aligned vectors:
 * selectedFeatures, selectedLayers and clonedFeatures.
 */
public class EditFeatureTool implements IMapTool, IEditTool
{
	private Paint highlightPaint;
	/**
	 * Converts between map and screen coordinates. fromMapPoint goes from map to screen, and
	 * toMapPoint goes from screen to map.
	 */
	private IDisplayTransformation transformation;
	/**
	 * Screen position of the vertex or point being moved. Drags and d-pad keys update it, and
	 * action converts it back to map coordinates.
	 */
	private int screenX, screenY;
	/**
	 * Pointer position from the previous press or drag event, so each drag event applies only its
	 * own delta.
	 */
	private int lastPointerX, lastPointerY;
	/**
	 * True from press to release. It gates drag handling and the preview of dragged group features
	 * in draw.
	 */
	private boolean isDragging;
	private Paint paint;
	private DashPathEffect dashEffect;
	private MapControl mapControl;
	private ShapefileLayer editLayer;
	private IFeature editFeature;
	private IGeometry editShape;
	/**
	 * Address of the hit vertex. partIndex picks the member of a multi-geometry, ringIndex 0 means
	 * the exterior ring and k+1 means interior ring k, and vertexIndex is -1 for point geometries.
	 */
	private int vertexIndex;
	private int partIndex;
	private int ringIndex;
	/**
	 * Screen positions of the hit vertex's neighbours, used to draw the dashed rubber-band lines
	 * while a vertex is moved.
	 */
	private int prevScreenX;
	private int prevScreenY;
	private int nextScreenX;
	private int nextScreenY;
	/**
	 * True when the hit vertex has only one neighbour recorded, so draw skips the line to
	 * nextScreenX/nextScreenY.
	 */
	private boolean isEndVertex;
	/**
	 * True while a vertex, point or group move is pending; the next pointer release commits it.
	 */
	private boolean isEditing;
	public Selector selector;
	/**
	 * When true, pointer and key events are forwarded to the selector and the selector is drawn.
	 * It is turned off while a point or group is being moved.
	 */
	private boolean useSelector;
	private int editType;
	/**
	 * Null whenever snapping is off; openSnap creates it and closeSnap drops it.
	 */
	private SnapManager snapManager;
	private boolean snapVisible;
	/**
	 * Screen position of the snap indicator. It is shown only while snapVisible is true, which
	 * pointerDragged sets and pointerReleased clears.
	 */
	private float snapX, snapY;
	private IEditListener editListener;
	/**
	 * Non-null only when map layer 0 is an OpenSourceMapLayer; it enables the coordinate offset
	 * correction in action.
	 */
	private OpenSourceMapLayer openSourceLayer;
	/**
	 * Values for setType. The chosen type decides what a tap on an already selected feature does.
	 */
	public static final int Type_MoveNode = 0;
	/**
	 * Clones of the features in a group move, at the same indices as selectedFeatures and
	 * selectedLayers. A non-empty vector means a group move is pending.
	 */
	private Vector clonedFeatures = new Vector();
	private Vector selectedSymbols = new Vector();
	private Vector selectedFeatures;
	private Vector selectedLayers;
	public static final int Type_AddNode = 1;
	public static final int Type_DeleteNode = 2;
	public static final int Type_Move = 3;
	
	/**
	 * Type_Move drops the single-feature selection and opens multiple selection. The vertex types
	 * close multiple selection, and add/delete also turn snapping off. Any other value is stored
	 * with no further effect.
	 */
	public void setType(int value) {
		editType = value;
		switch (value) {
		case Type_MoveNode:
			selector.closeMultipleSelection();
			break;
		case Type_AddNode:
			selector.closeMultipleSelection();
			closeSnap();
			break;
		case Type_DeleteNode:
			selector.closeMultipleSelection();
			closeSnap();
			break;
		case Type_Move:
			editFeature = null;
			editLayer = null;
			editShape = null;
			selector.openMultipleSelection(0);
			break;
		}
	} 
	
	/**
	 * Projects every vertex to screen coordinates and tests the tap against that screen-space
	 * copy. The hit test therefore runs in screen units regardless of the map scale.
	 */
	private boolean touchesLine(int x, int y, LineString line) {
		Point pnt1 = new Point();
		Point pnt2 = new Point();
		int numPoints = line.getNumPoints();
		double[] coords = line.getPoints();
		// Interleaved x,y array, two slots per vertex, matching the layout returned by getPoints.
		double[] points = new double[2*numPoints];
		int index = 0;
		for (int i = 0; i < numPoints; i++) {
			pnt1.setX(coords[2*i]);
			pnt1.setY(coords[2*i+1]);
			transformation.fromMapPoint(pnt1, pnt2);
			points[index++] = pnt2.getX();
			points[index++] = pnt2.getY();
		}
		LineString line2 = new LineString(points);
		pnt1.setX(x);
		pnt1.setY(y);
		return line2.touches(pnt1);
	}
	
	/**
	 * Converts the tap to map coordinates, finds the nearest point on the line and inserts it into
	 * the line in place. It relies on Arithmetic.getLastPos reflecting the GetNearestPoint call
	 * just before it, so the two calls must stay together.
	 */
	private void insertNearestPoint(int x, int y, LineString line) {
		Point pt = new Point();
		transformation.toMapPoint(x, y, pt);
		Point nearest = (Point)Arithmetic.GetNearestPoint(pt.getX(), pt.getY(), line);
		// insert right behind the position reported by the nearest-point search
		line.addPoint(Arithmetic.getLastPos() + 1, nearest.getX(), nearest.getY());
	}
	
	public EditFeatureTool(MapControl mapControl) 
	{
		// Starts with no feature selected, in Type_MoveNode mode, with the selector active and
		// snapping off.
		this.vertexIndex = -1;
		this.partIndex = -1;
		this.editFeature = null;
		this.editShape = null;
		this.isEditing = false;
		this.mapControl = mapControl;
		this.editLayer = null;
		// Caches the display transformation once; every later screen/map conversion goes through
		// this object.
		this.transformation = mapControl.getDisplay().getDisplayTransformation();
		this.paint = new Paint();
		this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStrokeWidth(1);
		this.paint.setStyle(Paint.Style.STROKE);
		this.dashEffect = new DashPathEffect(new float[] {3f, 2f, 3f, 2f}, 1); //点长度、点间隔长度、线长度、线间隔长度
		this.highlightPaint = new Paint();
		this.highlightPaint.setColor(Color.RED);
		this.snapManager = null;
		selector = new Selector(mapControl);
		this.useSelector = true;
		openSourceLayer = null;
		// Only layer 0 is checked for an OpenSourceMapLayer; any other layer order leaves the
		// offset correction off.
		if(mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer) {
			openSourceLayer = (OpenSourceMapLayer)mapControl.getMap().getLayer(0);
		}
		editType = Type_MoveNode;
		selectedLayers = null;
	}

	/**
	 * Always replaces any existing snap manager with a new one initialised against this map
	 * control, then repaints so snap targets show.
	 */
	public void openSnap() {
		if(snapManager != null) {
			snapManager = null;
		}
		snapManager = new SnapManager();
		snapManager.init(mapControl);
		mapControl.repaint();
	}

	/**
	 * Repaints only when snapping was actually on.
	 */
	public void closeSnap() {
		if(snapManager != null) {
			snapManager = null;
			mapControl.repaint();
		}
	}

	/**
	 * Selects a feature from code instead of by tapping. A Point (type 1) has a single position,
	 * so it skips the vertex hit test and goes straight into move mode at its screen position.
	 * Other types only get their vertex handles drawn and wait for a tap. If either argument is
	 * null, the fields are set but nothing else happens.
	 */
	public void setEditFeature(ShapefileLayer layer, IFeature feature) {
		editFeature = feature;
		editLayer = layer;
		if(editFeature != null && editLayer != null) {
			editShape = feature.getShape();
			if(editShape.getGeometryType() == 1) {
				Point pt = new Point(); 
				transformation.fromMapPoint((Point)editShape, pt);
				screenX = (int)pt.getX();
				screenY = (int)pt.getY();
				partIndex = 0;
				vertexIndex = -1;
				isEditing = true;
				useSelector = false;
			}
			mapControl.repaint();
		}
	}
	
	/**
	 * Commits the pending edit. A group move writes every clone back. A single-feature edit turns
	 * screenX/screenY, or a snapped point, into map coordinates, applies it to a clone at the
	 * recorded vertex address and writes the clone back. With nothing pending, it only re-enables
	 * the selector.
	 */
	@Override
	public void action() 
	{
		if(isEditing) {
			if(clonedFeatures.size() > 0) {
				int size = clonedFeatures.size();
				// All group updates sit inside one beginEdit/beginAddUndo pair and are closed by a
				// single endEdit/endAddUndo after the loop.
				ShapefileLayer.beginEdit();
				ShapefileLayer.beginAddUndo();
				for(int i = 0; i < size; i++) {
					ShapefileLayer shpLayer = null;
					// Entries whose layer is not a ShapefileLayer are skipped without being
					// written.
					if(selectedLayers.get(i) instanceof ShapefileLayer) {
						shpLayer = (ShapefileLayer)selectedLayers.get(i);
					}
					if(shpLayer != null) {
						if(editListener != null) {
							// newFeature exposes the new version only during the callback, while
							// the callback's argument is the original feature.
							newFeature = (IFeature)clonedFeatures.get(i);
							editListener.onUpdateFeature((IFeature)selectedFeatures.get(i), shpLayer);
							newFeature = null;
						}
						shpLayer.updateFeature((IFeature)selectedFeatures.get(i), (IFeature)clonedFeatures.get(i), true, false);
					}
				}
				ShapefileLayer.endEdit();
				ShapefileLayer.endAddUndo();
				// Clearing stops the drag preview and keeps the next release from committing the
				// same group again.
				clonedFeatures.clear();
				mapControl.refresh();
			} else if(editFeature != null) {
				Point pt = null;
				Point snapPt = null;
				pt = new Point();
				// A snap hit replaces the raw cursor position; snap points are already in map
				// coordinates, so no conversion is applied to them.
				if(snapManager != null) {
					snapPt = snapManager.getSnap(screenX, screenY);
				}
				if(snapPt == null) {
					transformation.toMapPoint(screenX, screenY, pt);
				} else {
					pt.setX(snapPt.getX());
					pt.setY(snapPt.getY());
				}
				// 在外网编辑时进行偏移
				if(openSourceLayer != null) {
					// Runs only when X lies outside -180..180, i.e. the point is not in degrees.
					// It converts to lon/lat, looks up the offset there, subtracts it in map units
					// and converts again. toLonLat takes ints, so coordinates are truncated to
					// whole units first.
					if(-180 > pt.getX() || pt.getX() > 180) {
						IPoint fromPt = openSourceLayer.toLonLat((int)pt.getX(), (int)pt.getY());
						IPoint offsetPt = openSourceLayer.getOffset(fromPt.getX(), fromPt.getY());
						IPoint toPt = openSourceLayer.toLonLat((int)(pt.getX() - offsetPt.getX()), (int)(pt.getY() - offsetPt.getY()));
						pt.setX(toPt.getX());
						pt.setY(toPt.getY());
					}
				}
				// Edits a clone so the stored feature stays unchanged until updateFeature
				// succeeds, and the listener can see both versions.
				IFeature feature = editFeature.clone(true, false);
				IGeometry shape = feature.getShape();
				LineString line;
				LinearRing ring;
				Polygon polygon;
				MultiPoint multiPoint;
				Point point;
				MultiPolygon multipolygon;
				MultiLineString multiline;
				LineString lineStr;
				// The types are cast as 1 Point, 3 LineString, 5 Polygon, 8 MultiPoint, 10
				// MultiPolygon and 12 MultiLineString. Each case moves the vertex at the address
				// found by the hit test.
				switch(shape.getGeometryType()) {
					case 1:
						point = (Point)shape;
						point.setX(pt.getX());
						point.setY(pt.getY());
						break;
					case 3:
						line = (LineString)shape;
						line.setPoint(vertexIndex, pt);
						break;
					case 5:
						polygon = (Polygon)shape;
						// ringIndex 0 is the exterior ring; any other value k selects interior
						// ring k-1.
						if(ringIndex == 0) {
							ring = (LinearRing)polygon.getExteriorRing();
						} else {
							ring = (LinearRing)polygon.getInteriorRing(ringIndex-1);
						}
						// A ring's first and last vertices are the same position, so moving either
						// moves both. For a 5-point ring, vertexIndex 4 updates indices 0 and 4.
						// The closing vertex gets its own Point object instead of reusing pt.
						if(vertexIndex == 0 || vertexIndex == ring.getNumPoints()-1) {
							ring.setPoint(0, pt);
							ring.setPoint(ring.getNumPoints()-1, new Point(pt.getX(), pt.getY()));
						} else {
							ring.setPoint(vertexIndex, pt);
						}
						break;
					case 12:
						multiline = (MultiLineString)shape;
						lineStr = (LineString)multiline.getGeometry(partIndex);
						lineStr.setPoint(vertexIndex, pt);
						break;
					case 8:
						multiPoint = (MultiPoint)shape;
						point = (Point)multiPoint.getGeometry(partIndex);
						point.setX(pt.getX());
						point.setY(pt.getY());
						break;
					case 10:
						multipolygon = (MultiPolygon)shape;
						polygon = (Polygon)multipolygon.getGeometry(partIndex);
						if(ringIndex == 0) {
							ring = (LinearRing)polygon.getExteriorRing();
						} else {
							ring = (LinearRing)polygon.getInteriorRing(ringIndex-1);
						}
						if(vertexIndex == 0 || vertexIndex == ring.getNumPoints()-1) {
							ring.setPoint(0, pt);
							ring.setPoint(ring.getNumPoints()-1, new Point(pt.getX(), pt.getY()));
						} else {
							ring.setPoint(vertexIndex, pt);
						}
						break;
					// Unhandled geometry types end the edit without writing anything.
					default:
						isEditing = false;
						return;
				}
				// The envelope is recomputed after the vertex change so the shape's extent matches
				// its new coordinates before it is written.
				shape.recalcEnvelope();
				if(editListener != null) {
					newFeature = feature;
					editListener.onUpdateFeature(editFeature, editLayer);
					newFeature = null;
				}
				boolean updated = false;
				if (editLayer != null && editFeature != null) {
					updated = editLayer.updateFeature(editFeature, feature, true, false);
				}
				// On success the clone becomes the selected feature, so the next edit starts from
				// the stored version.
				if (updated) {
					editFeature = null;
					editFeature = feature;
					editShape = shape;
					mapControl.refresh();
				}
				// 如果改变shape后，要素无效， 则取消选中要素
				if( !updated || shape.getGeometryType() == 1) {
					editShape = null;
					editFeature = null;
				}
			}
			// The pending edit ends even when the update failed.
			isEditing = false;
		}
		useSelector = true;
	}

	/**
	 * Drag state is cleared before committing, so draw no longer previews clones. The selector is
	 * then reset for the next selection.
	 */
	@Override
	public void submit() {
		isDragging = false;
		action();
		selector.reset();
	}
	
	/**
	 * Returns true only if a feature was selected. It clears the selection and any pending edit
	 * without writing anything.
	 */
	public boolean unSelect() {
		if (editShape != null) {
			isEditing = false;
			editShape = null;
			editFeature = null;
			mapControl.repaint();
			return true;
		}
		
		return false;
	}
  
	/**
	 * Paints in layers: dragged group clones, vertex handles of the selected feature, the vertex
	 * being moved with its rubber-band lines, the selector, and finally the snap indicator.
	 */
	@Override
	public void draw(Canvas canvas) 
	{
		// 画选中符号
		if(clonedFeatures.size() > 0 && isDragging == true) {
			Display display = (Display)mapControl.getDisplay();
			int size = clonedFeatures.size();
			Canvas saveCanvas = display.getCanvas();
			display.setCanvas(canvas);
			for(int i = 0; i < size; i++) {
				IGeometry shape = ((IFeature)clonedFeatures.get(i)).getShape();
				ISymbol sym = ((IFeatureLayer)selectedLayers.get(i)).getRenderer().getSymbolByFeature((IFeature)clonedFeatures.get(i));
				switch(shape.getGeometryType()) {
					case 1:
					case 8:
						if (sym instanceof PictureMarkerSymbol) {
							display.DrawImagePoint(shape, (PictureMarkerSymbol)sym);
						} else {
							display.DrawPoint(shape, (MarkerSymbol)sym);
						}
						break;
					case 3:
					case 12:
						if (sym instanceof SimpleLineSymbol) {
							display.DrawSimpleline(shape, (SimpleLineSymbol)sym);
						} else {
							display.DrawPolyline(shape, (LineSymbol)sym);
						}
						break;
					case 5:
					case 10:
						display.DrawPolygon(shape, (FillSymbol)sym);
						break;
				}
			}
			display.setCanvas(saveCanvas);
		}
		// 画编辑状态节点
		if(editShape != null) {
			// Vertex handles are 10-pixel squares (±5 around the vertex), filled in translucent
			// black.
			paint.setColor(0xC0000000);
			paint.setStyle(Paint.Style.FILL);
			switch(editShape.getGeometryType()) {
				case 1:
					Point pnt, pnt1;
					Point point = (Point)editShape;
					pnt = new Point();
					transformation.fromMapPoint(point, pnt);
					ISymbol sym = editLayer.getRenderer().getSymbolByFeature(editFeature);
					// A picture marker is drawn as its reverse picture with the normal picture on
					// top, both centred on the point.
					if(sym instanceof PictureMarkerSymbol) {
						PictureMarkerSymbol pictureMarkerSymbol = (PictureMarkerSymbol)sym;
						pictureMarkerSymbol.getReversePicture().draw(canvas, (int)pnt.getX()-pictureMarkerSymbol.getReversePicture().getWidth()/2, (int)pnt.getY()-pictureMarkerSymbol.getReversePicture().getHeight()/2, null);
						pictureMarkerSymbol.getPicture().draw(canvas, (int)pnt.getX()-pictureMarkerSymbol.getPicture().getWidth()/2, (int)pnt.getY()-pictureMarkerSymbol.getPicture().getHeight()/2, null);
						break;
					} else {
						canvas.drawRect((float)pnt.getX() - 5, (float)pnt.getY() - 5,(float)pnt.getX() + 5, (float)pnt.getY() + 5, paint);
					}
					break;
				case 3:
					LineString line = (LineString)editShape;
					for(int i = 0; i < line.getNumPoints(); i++) {
						IPoint vertex = line.getPoint(i);
						pnt1 = new Point();
						transformation.fromMapPoint(vertex, pnt1);
						canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
					}
					break;
				case 5:
					Polygon polygon = (Polygon)editShape;
					LinearRing ring = (LinearRing)polygon.getExteriorRing();
					for(int i = 0; i < ring.getNumPoints(); i++) {
						IPoint vertex = ring.getPoint(i);
						pnt1 = new Point();
						transformation.fromMapPoint(vertex, pnt1);
						canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
					}
					for(int j = 0; j < polygon.getNumInteriorRing(); j++) {
						ring = (LinearRing)polygon.getInteriorRing(j);
						for(int i = 0; i < ring.getNumPoints(); i++) {
							IPoint vertex = ring.getPoint(i);
							pnt1 = new Point();
							transformation.fromMapPoint(vertex, pnt1);
							canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
						}
					}
					break;
				case 8:
					MultiPoint multiPoint = (MultiPoint)editShape;
					for(int j = 0; j < multiPoint.getNumGeometries(); j++) {
						Point vertex = (Point)multiPoint.getGeometry(j);
						pnt1 = new Point();
						transformation.fromMapPoint(vertex, pnt1);
						canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
					}
					break;
				case 10:
					MultiPolygon multipolygon = (MultiPolygon)editShape;
					for(int j = 0; j < multipolygon.getNumGeometries(); j++) {				
						Polygon polygon2 = (Polygon)multipolygon.getGeometry(j);
						LinearRing ring2 = (LinearRing)polygon2.getExteriorRing();
						for(int i = 0; i < ring2.getNumPoints(); i++) {
							IPoint vertex = ring2.getPoint(i);
							pnt1 = new Point();
							transformation.fromMapPoint(vertex, pnt1);
							canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
						}
						for(int k = 0; k < polygon2.getNumInteriorRing(); k++) {
							ring2 = (LinearRing)polygon2.getInteriorRing(k);
							for(int i = 0; i < ring2.getNumPoints(); i++) {
								IPoint vertex = ring2.getPoint(i);
								pnt1 = new Point();
								transformation.fromMapPoint(vertex, pnt1);
								canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
							}
						}
					}
					break;
				case 12:
					MultiLineString multiline = (MultiLineString)editShape;
					for(int j = 0; j < multiline.getNumGeometries(); j++) {
						line = (LineString)multiline.getGeometry(j);
						for(int i = 0; i < line.getNumPoints(); i++) {
							IPoint vertex = line.getPoint(i);
							pnt1 = new Point();
							transformation.fromMapPoint(vertex, pnt1);
							canvas.drawRect((float)pnt1.getX() - 5, (float)pnt1.getY() - 5,(float)pnt1.getX() + 5, (float)pnt1.getY() + 5, paint);
						}
					}
					break;
			}		 
		}

		// Only Type_MoveNode shows the moving vertex. Point edits have vertexIndex -1 and so get
		// no rubber-band lines.
		if (isEditing && editType == Type_MoveNode) {
			paint.setColor(Color.RED);
			if (vertexIndex != -1) {
				paint.setPathEffect(dashEffect);
				canvas.drawLine(screenX, screenY, prevScreenX, prevScreenY, paint);
				if (!isEndVertex) {
					canvas.drawLine(screenX, screenY, nextScreenX, nextScreenY, paint);
				}
				paint.setPathEffect(null);
			} 
			// The moving vertex is drawn at the cursor position with the feature's picture symbol
			// if it has one, otherwise as a red 10-pixel square.
			ISymbol  sym = editLayer.getRenderer().getSymbolByFeature(editFeature);
			if (sym instanceof IPictureMarkerSymbol) {
				IPictureMarkerSymbol pictureMarkerSymbol = (IPictureMarkerSymbol)sym;
				pictureMarkerSymbol.getPicture().draw(canvas, screenX-pictureMarkerSymbol.getPicture().getWidth()/2, screenY-pictureMarkerSymbol.getPicture().getHeight()/2, null);
			} else {
				canvas.drawRect(screenX - 5, screenY  - 5, screenX + 5, screenY + 5, paint);
			}

			paint.setColor(Color.BLACK);
		}

		if (useSelector) {
			selector.draw(canvas);
		}

		if(snapManager != null && snapVisible) {
			snapManager.draw(canvas, paint);
			// The style switches back to STROKE, since the handle drawing above left the paint in
			// FILL. The red circle of radius 10 with a 10-pixel cross marks the snap target.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			canvas.drawCircle(snapX, snapY, 10, paint);
			canvas.drawLine(snapX - 5, snapY, snapX + 5, snapY, paint);
			canvas.drawLine(snapX, snapY - 5, snapX, snapY + 5, paint);
		}
	}

	/**
	 * While editing, each d-pad press nudges the moving vertex by one screen pixel and repaints.
	 * It returns false while editing and true otherwise.
	 */
	@Override
	public boolean keyPressed(int keyCode) 
	{
		if (useSelector) {
			selector.keyPressed(keyCode);
		}
		
		if (isEditing) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP: 
					screenY--;
					mapControl.repaint();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					screenY++;
					mapControl.repaint();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:                                      
					screenX--;
					mapControl.repaint();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:                                       
					screenX++;
					mapControl.repaint();
					break;
			}
			
			return false;
		}
		
		return true;
	}

	/**
	 * A group move turns both the current and previous pointer positions into map coordinates and
	 * offsets every clone by the difference. For example, a move from screen (100,100) to (103,98)
	 * shifts the clones by the map equivalent of (3,-2). Otherwise the screen cursor takes the
	 * same pixel delta.
	 */
	@Override
	public void pointerDragged(int x, int y, int x2, int y2) 
	{
		if (useSelector) {
			selector.pointerDragged(x, y, x2, y2);
		}
		if (isEditing) {
			if(isDragging) {
				if(editType == Type_Move && clonedFeatures.size() > 0) {
					Point pt = new Point();
					transformation.toMapPoint(x, y, pt);
					Point lastPt = new Point();
					transformation.toMapPoint(lastPointerX, lastPointerY, lastPt);
					double offsetX = pt.getX() - lastPt.getX();
					double offsetY = pt.getY() - lastPt.getY();
					int size = clonedFeatures.size();
					for(int i = 0; i < size; i++) {
						IGeometry shape = ((IFeature)clonedFeatures.get(i)).getShape();
						shape.offset(offsetX, offsetY);
					}
				} else {
					screenX += x - lastPointerX;
					screenY += y - lastPointerY;
				}
				// The reference point advances on every event, so deltas never accumulate twice.
				lastPointerX = x;  
				lastPointerY = y;				
				mapControl.repaint();
			}
		}
		// The snap preview is computed only when the selector is off. It is taken from the cursor
		// position screenX/screenY, not the raw pointer, and converted back to screen units for
		// drawing.
		if(snapManager != null && !useSelector) {
			Point pt = null;
			if((pt = snapManager.getSnap(screenX, screenY)) != null) {
				Point pnt = new Point();
				transformation.fromMapPoint(pt, pnt);
				snapX = (float)pnt.getX();
				snapY = (float)pnt.getY();
				snapVisible = true;
			} else {
				snapVisible = false;
			}
		}
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) 
	{
		if (useSelector) {
			selector.pointerPressed(x, y, x2, y2);
		}
		// The press position becomes the origin for the first drag delta.
		lastPointerX = x;
		lastPointerY = y;
		
		IPoint pnt = new Point();
		transformation.toMapPoint(x, y, pnt);
			
		isDragging = true;
	}

	/**
	 * Ends the drag. A pending edit is committed and nothing else runs. Otherwise the selector
	 * handles the tap first; then, if a feature is already selected, the tap is tested against its
	 * vertices (move/delete) or its edges (add). If none of these applies, the tap is treated as a
	 * new selection.
	 */
	@Override
	public void pointerReleased(int x, int y, int x2, int y2) 
	{
		isDragging = false;
		snapVisible = false;
		if (isEditing) {
			submit();
			return;
		}

		if (useSelector) {
			selector.pointerReleased(x, y, x2, y2);
		}

		if (editShape != null && !isEditing) {
			// The selector's last tap position is the screen point compared with each projected
			// vertex.
			Point pt = new Point(selector.getX(), selector.getY());
			boolean isHit = false;
			// Each case projects vertices to screen one at a time and stops at the first one the
			// tap touches, recording the cursor position, the vertex address and the neighbours
			// for the rubber-band lines.
			if (editType != Type_AddNode) {
				// 选择编辑状态节点		
				Point pt1 = new Point();
				switch(editShape.getGeometryType()) {
					case 1:
						transformation.fromMapPoint((Point)editShape, pt1);
						if (pt1.touches(pt)) {
								screenX = (int)pt1.getX();
								screenY = (int)pt1.getY();
								partIndex = 0;
								vertexIndex = -1;
								isHit = true;
						}
						break;
					case 3:
						LineString line = (LineString)editShape;
						for(int i = 0; i < line.getNumPoints(); i++) {
							IPoint pnt = line.getPoint(i);
							transformation.fromMapPoint(pnt, pt1);
							if (pt1.touches(pt)) {
								screenX = (int)pt1.getX();
								screenY = (int)pt1.getY();
								partIndex = 0;
								vertexIndex = i;
								// Vertex 0 records vertex 1 and the last vertex records the one
								// before it, both as the single neighbour. An interior hit records
								// both neighbours: on a 4-point line, hitting vertex 2 gives prev
								// 1 and next 3.
								if(vertexIndex == 0) {
									pnt = line.getPoint(1);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();
									isEndVertex = true;		
								} else if(vertexIndex == line.getNumPoints()-1) {
									pnt = line.getPoint(line.getNumPoints()-2);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();
									isEndVertex = true;
								} else {
									pnt = line.getPoint(vertexIndex-1);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();									
									pnt = line.getPoint(vertexIndex+1);
									transformation.fromMapPoint(pnt, pt1);
									nextScreenX = (int)pt1.getX();
									nextScreenY = (int)pt1.getY();
									isEndVertex = false;
								}
								isHit = true;
								break;
							}
						}
						break;
					// The exterior ring is searched before the holes. A hit in hole i sets
					// ringIndex to i+1, matching how action and delete resolve rings.
					case 5:
						Polygon polygon = (Polygon)editShape;
						LinearRing ring = (LinearRing)polygon.getExteriorRing();
						for(int i = 0; i < ring.getNumPoints(); i++) {
							IPoint pnt = ring.getPoint(i);
							transformation.fromMapPoint(pnt, pt1);
							if (pt1.touches(pt)) {
								screenX = (int)pt1.getX();
								screenY = (int)pt1.getY();
								partIndex = 0; 
								ringIndex = 0;
								vertexIndex = i;
								if(vertexIndex == 0) {
									pnt = ring.getPoint(1);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();
									isEndVertex = true;		
								} else if(vertexIndex == ring.getNumPoints()-1) {
									pnt = ring.getPoint(ring.getNumPoints()-2);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();
									isEndVertex = true;
								} else {
									pnt = ring.getPoint(vertexIndex-1);
									transformation.fromMapPoint(pnt, pt1);
									prevScreenX = (int)pt1.getX();
									prevScreenY = (int)pt1.getY();									
									pnt = ring.getPoint(vertexIndex+1);
									transformation.fromMapPoint(pnt, pt1);
									nextScreenX = (int)pt1.getX();
									nextScreenY = (int)pt1.getY();
									isEndVertex = false;
								}
								isHit = true;
								break;
							}
						}
						if(isHit == false) {
							for(int i = 0; i < polygon.getNumInteriorRing(); i++) {
								ring = (LinearRing)polygon.getInteriorRing(i);
								for(int j = 0; j < ring.getNumPoints(); j++) {
									IPoint pnt = ring.getPoint(j);
									transformation.fromMapPoint(pnt, pt1);
									if (pt1.touches(pt)) {
										screenX = (int)pt1.getX();
										screenY = (int)pt1.getY();
										partIndex = 0;
										ringIndex = i + 1;
										vertexIndex = j;
										if(vertexIndex == 0) {
											pnt = ring.getPoint(1);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											isEndVertex = true;		
										} else if(vertexIndex == ring.getNumPoints()-1) {
											pnt = ring.getPoint(ring.getNumPoints()-2);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											isEndVertex = true;
										} else {
											pnt = ring.getPoint(vertexIndex-1);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											pnt = ring.getPoint(vertexIndex+1);
											transformation.fromMapPoint(pnt, pt1);
											nextScreenX = (int)pt1.getX();
											nextScreenY = (int)pt1.getY();
											isEndVertex = false;
										}
										isHit = true;
										break;
									}
								}
								if(isHit == true) {
									break;
								}
							}
						}
						break;
					// A multipoint member is moved whole, so partIndex selects it and vertexIndex
					// stays -1.
					case 8:
						MultiPoint multiPoint = (MultiPoint)editShape;
						for(int j = 0; j < multiPoint.getNumGeometries(); j++) {
							Point pnt = (Point)multiPoint.getGeometry(j);
							transformation.fromMapPoint(pnt, pt1);
							if (pt1.touches(pt)) {
								screenX = (int)pt1.getX();
								screenY = (int)pt1.getY();
								partIndex = j;
								vertexIndex = -1;
								isHit = true;
								break;
							}
						}
						break;
					// For each polygon, the exterior ring is searched first and then its holes;
					// the break checks stop every loop level at the first hit.
					case 10:
						MultiPolygon multipolygon = (MultiPolygon)editShape;
						for(int j = 0; j < multipolygon.getNumGeometries(); j++) {
							Polygon polygon2 = (Polygon)multipolygon.getGeometry(j);
							LinearRing ring2 = (LinearRing)polygon2.getExteriorRing();
							for(int i = 0; i < ring2.getNumPoints(); i++) {
								IPoint pnt = ring2.getPoint(i);
								transformation.fromMapPoint(pnt, pt1);
								if (pt1.touches(pt)) {
									screenX = (int)pt1.getX();
									screenY = (int)pt1.getY();
									partIndex = j; 
									ringIndex = 0;
									vertexIndex = i;
									if(vertexIndex == 0) {
										pnt = ring2.getPoint(1);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										isEndVertex = true;								
									} else if(vertexIndex == ring2.getNumPoints()-1) {
										pnt = ring2.getPoint(ring2.getNumPoints()-2);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										isEndVertex = true;
									} else {
										pnt = ring2.getPoint(vertexIndex-1);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										pnt = ring2.getPoint(vertexIndex+1);
										transformation.fromMapPoint(pnt, pt1);
										nextScreenX = (int)pt1.getX();
										nextScreenY = (int)pt1.getY();
										isEndVertex = false;
									}
									isHit = true;
									break;
								}
							}
							if(isHit == true) {
								break;
							}
							for(int k = 0; k < polygon2.getNumInteriorRing(); k++) {
								ring2 = (LinearRing)polygon2.getInteriorRing(k);
								for(int i = 0; i < ring2.getNumPoints(); i++) {
									IPoint pnt = ring2.getPoint(i);
									transformation.fromMapPoint(pnt, pt1);
									if (pt1.touches(pt)) {
										screenX = (int)pt1.getX();
										screenY = (int)pt1.getY();
										partIndex = j; 
										ringIndex = k + 1;
										vertexIndex = i;
										if(vertexIndex == 0) {
											pnt = ring2.getPoint(1);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											isEndVertex = true;								
										} else if(vertexIndex == ring2.getNumPoints()-1) {
											pnt = ring2.getPoint(ring2.getNumPoints()-2);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											isEndVertex = true;
										} else {
											pnt = ring2.getPoint(vertexIndex-1);
											transformation.fromMapPoint(pnt, pt1);
											prevScreenX = (int)pt1.getX();
											prevScreenY = (int)pt1.getY();
											pnt = ring2.getPoint(vertexIndex+1);
											transformation.fromMapPoint(pnt, pt1);
											nextScreenX = (int)pt1.getX();
											nextScreenY = (int)pt1.getY();
											isEndVertex = false;
										}
										isHit = true;
										break;
									}
								}	
								if(isHit == true) {
									break;
								}
							}
							if(isHit == true) {
								break;
							}
						}
						break;
					// Same search per member line, with partIndex recording which line was hit.
					case 12:
						MultiLineString multiline = (MultiLineString)editShape;
						for(int j = 0; j < multiline.getNumGeometries(); j++) {
							LineString line2 = (LineString)multiline.getGeometry(j);
							for(int i = 0; i < line2.getNumPoints(); i++) {
								IPoint pnt = line2.getPoint(i);
								transformation.fromMapPoint(pnt, pt1);
								if (pt1.touches(pt)) {
									screenX = (int)pt1.getX();
									screenY = (int)pt1.getY();
									partIndex = j;
									vertexIndex = i;
									if(vertexIndex == 0) {
										pnt = line2.getPoint(1);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										isEndVertex = true;		
									} else if(vertexIndex == line2.getNumPoints()-1) {
										pnt = line2.getPoint(line2.getNumPoints()-2);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										isEndVertex = true;
									} else {
										pnt = line2.getPoint(vertexIndex-1);
										transformation.fromMapPoint(pnt, pt1);
										prevScreenX = (int)pt1.getX();
										prevScreenY = (int)pt1.getY();
										pnt = line2.getPoint(vertexIndex+1);
										transformation.fromMapPoint(pnt, pt1);
										nextScreenX = (int)pt1.getX();
										nextScreenY = (int)pt1.getY();		
										isEndVertex = false;
									}
									isHit = true;
									break;
								}
							}	
							if(isHit == true) {
								break;
							}
						}
						break;
				}
			} else {
				// Add-node mode tests the tap against each line or ring of a clone in order and
				// inserts a vertex on the first one it touches. Point and multipoint shapes have
				// no case here and never insert.
				if(editFeature != null) {
					IFeature feature = editFeature.clone(true, false);
					IGeometry shape = feature.getShape();
					LinearRing ring;
					LinearRing holeRing;
					Polygon polygon;
					boolean isInsert = false;
					switch(shape.getGeometryType()) {
						case 3:
							LineString line = (LineString)shape;
							if(touchesLine(selector.getX(), selector.getY(), line)) {
								insertNearestPoint(selector.getX(), selector.getY(), line);
								isInsert = true;
							}
							break;
						case 5:
							polygon = (Polygon)shape;
							ring = (LinearRing)polygon.getExteriorRing();
							if(touchesLine(selector.getX(), selector.getY(), ring)) {
								insertNearestPoint(selector.getX(), selector.getY(), ring);
								isInsert = true;
							} else if(polygon.getNumInteriorRing() > 0) {
								for(int i = 0; i < polygon.getNumInteriorRing(); i++) {
									holeRing = (LinearRing)polygon.getInteriorRing(i);
									if(touchesLine(selector.getX(), selector.getY(), holeRing)) {
										insertNearestPoint(selector.getX(), selector.getY(), holeRing);
										isInsert = true;
										break;
									}
								}		
							}
							break;
						case 10:
							MultiPolygon multipolygon = (MultiPolygon)shape;
							for(int j = 0; j < multipolygon.getNumGeometries(); j++) {
								polygon = (Polygon)multipolygon.getGeometry(j);
								ring = (LinearRing)polygon.getExteriorRing();
								if(touchesLine(selector.getX(), selector.getY(), ring)) {
									insertNearestPoint(selector.getX(), selector.getY(), ring);
									isInsert = true;
									break;
								} else if(polygon.getNumInteriorRing() > 0) {
									for(int i = 0; i < polygon.getNumInteriorRing(); i++) {
										holeRing = (LinearRing)polygon.getInteriorRing(i);
										if(touchesLine(selector.getX(), selector.getY(), holeRing)) {
											insertNearestPoint(selector.getX(), selector.getY(), holeRing);
											isInsert = true;
											break;
										}
									}		
								}
							}
							break;
						case 12:
							MultiLineString multiline = (MultiLineString)shape;
							LineString line2; 
							for(int j = 0; j < multiline.getNumGeometries(); j++) {
								line2 = (LineString)multiline.getGeometry(j);
								if(touchesLine(selector.getX(), selector.getY(), line2)) {
									insertNearestPoint(selector.getX(), selector.getY(), line2);
									isInsert = true;
									break;
								}
							}
							break;
					}
					// A successful insert is written back at once, and the handler returns without
					// doing the vertex-hit steps.
					if(isInsert == true) {
						if(editListener != null) {
							newFeature = feature;
							editListener.onUpdateFeature(editFeature, editLayer);
							newFeature = null;
						}
						boolean updated = false;
						if (editLayer != null && editFeature != null) {
							updated = editLayer.updateFeature(editFeature, feature, true, false);
						}
						if (updated) {
							editFeature = null;
							editFeature = feature;
							editShape = shape;
							mapControl.refresh();
						}
						useSelector = true;
						isEditing = false;
						return;
					}
				}
			}
			if (isHit) {
				// In move mode a hit only arms the edit; dragging moves screenX/screenY and the
				// next release commits through submit and action.
				if(editType == Type_MoveNode) {
					useSelector = false;
					isEditing = true;
					mapControl.repaint();
					return;
				} else if(editType == Type_DeleteNode) {
					// 判断如果是多点，不允许删点
					IFeature feature = editFeature.clone(true, false);
					IGeometry shape = feature.getShape();
					LinearRing ring;
					Polygon polygon;
					switch(shape.getGeometryType()) {
						case 3:
							LineString line = (LineString)shape;
							// Removes the hit vertex from the clone's line in place.
							line.removePoint(vertexIndex);			
							break;
						case 5:
							polygon = (Polygon)shape;
							if(ringIndex == 0) {
								ring = (LinearRing)polygon.getExteriorRing();
							} else {
								ring = (LinearRing)polygon.getInteriorRing(ringIndex-1);
							}
							// The first and last vertices are one position: the ring drops it and
							// closes on the next vertex.
							if(vertexIndex == 0 || vertexIndex == ring.getNumPoints()-1) {
								ring.removePoint(0);
								// Example: ring A,B,C,D,A becomes B,C,D,A after the removal and
								// then B,C,D,B, so it stays closed.
								ring.setPoint(ring.getNumPoints()-1, ring.getPoint(0));
							} else {
								ring.removePoint(vertexIndex);
							}
							break;
						case 10:
							MultiPolygon multipolygon = (MultiPolygon)shape;
							polygon = (Polygon)multipolygon.getGeometry(partIndex);
							if(ringIndex == 0) {
								ring = (LinearRing)polygon.getExteriorRing();
							} else {
								ring = (LinearRing)polygon.getInteriorRing(ringIndex-1);
							}
							// The first and last vertices are one position: the ring drops it and
							// closes on the next vertex.
							if(vertexIndex == 0 || vertexIndex == ring.getNumPoints()-1) {
								ring.removePoint(0);
								ring.setPoint(ring.getNumPoints()-1, ring.getPoint(0));
							} else {
								ring.removePoint(vertexIndex);
							}
							break;
						case 12:
							MultiLineString multiline = (MultiLineString)shape;
							LineString line2 = (LineString)multiline.getGeometry(partIndex);
							line2.removePoint(vertexIndex);
							break;
						// Types without a case, including points and multipoints, end without any
						// change.
						default:
							isEditing = false;
							return;
					}
					if(editListener != null) {
						newFeature = feature;
						editListener.onUpdateFeature(editFeature, editLayer);
						newFeature = null;
					}
					boolean updated = false;
					if (editLayer != null && editFeature != null) {
						updated = editLayer.updateFeature(editFeature, feature, true, false);
					}
					if (updated) {
						editFeature = null;
						editFeature = feature;
						editShape = shape;
						mapControl.refresh();
					}
				}
				return;
			}
		}

		// A tap that hit nothing on the selected feature falls through to selection below unless
		// an edit is pending.
		if (isEditing) {	
			return;
		}

		if (useSelector) {
			// Takes the selector's primary feature and layer, plus the full lists used for group
			// moves. The cast requires the selected layer to be a ShapefileLayer.
			editFeature = selector.getSelectedFeature();
			if(editFeature != null) {
				editShape = editFeature.getShape();
			} else {
				editShape = null;
			}
			editLayer = (ShapefileLayer)selector.getSelectedLayer();
			selectedFeatures = selector.getSelectedFeatures();
			selectedLayers = selector.getSelectedLayers();
			
			if(editFeature != null && editLayer != null) {
				// 添加顶点和删除顶点
				if((editType == Type_AddNode || editType == Type_DeleteNode) && (editFeature.getShape().getGeometryType() == 1 || editFeature.getShape().getGeometryType() == 8)) {
					editFeature = null;
					editLayer = null;
					editShape = null;
					return;
				}
				editShape = editFeature.getShape();
				// A Point is armed for moving immediately, as in setEditFeature, because it has no
				// separate vertex to tap.
				if(editShape.getGeometryType() == 1) {
					Point pt = new Point(); 
					transformation.fromMapPoint((Point)editShape, pt);
					screenX = (int)pt.getX();
					screenY = (int)pt.getY();
					partIndex = 0;
					vertexIndex = -1;
					isEditing = true;
					useSelector = false;
				}
				mapControl.repaint();
				return;
			}
			
			// 对多个要素进行推动
			clonedFeatures.clear();
			if(selectedFeatures.size() > 0) {
				Vector flashGeometries = new Vector();
				selectedSymbols.clear();
				int size = selectedFeatures.size();
				for(int i = 0; i < size; i++) {
					clonedFeatures.add(((IFeature)selectedFeatures.get(i)).clone(true, false));
					flashGeometries.add(((IFeature)selectedFeatures.get(i)).getShape());
					selectedSymbols.add(((IFeatureLayer)selectedLayers.get(i)).getRenderer().getSymbolByFeature((IFeature)selectedFeatures.get(i)));
				}
				mapControl.flashFeatures(flashGeometries, selectedSymbols, -1);
				isEditing = true;
				useSelector = false;
			} else {
				mapControl.repaint();
			}
		}
	}

	/**
	 * Does nothing; edits are committed on pointer release through submit.
	 */
	@Override
	public void confirm() {
	}
	
	@Override
	public void cancel() {
	}
	
	/**
	 * Only clears the selection and always reports false; no geometry change is reverted here.
	 */
	@Override
	public boolean undo() {
		unSelect();
		return false;
	}

	/**
	 * Same as undo: clears the selection and always reports false.
	 */
	@Override
	public boolean redo() {
		unSelect();
		return false;
	}
	
	/**
	 * Holds a single listener; a new call replaces the previous one, and null turns notifications
	 * off.
	 */
	@Override
	public void setListener(IEditListener listener) {
		this.editListener = listener;
	}
	
	/**
	 * Holds the edited clone only while onUpdateFeature runs and is reset to null right after, so
	 * listeners should read it inside the callback.
	 */
	public IFeature newFeature;
}
