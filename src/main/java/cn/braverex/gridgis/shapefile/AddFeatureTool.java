/*
 * Interactive sketch tool that adds one new feature to a shapefile layer from touch, drag and
 * d-pad input. The first press fixes the layer's shape type. Releases then either place a single
 * point, optionally followed by a rotation drag, or append map-coordinate vertices to points,
 * which draw renders with a dashed rubber band and a snap marker. submit builds a line, polygon or
 * multi form, or a circle or rectangle from two vertices, and hands it to the listener. confirm
 * must follow submit, because it writes the pending feature into the layer.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Vector;

public class AddFeatureTool implements IMapTool, IMapTool2, IEditTool
{

	public AddFeatureTool(MapControl ctrl, ShapefileLayer targetLayer)
	{
		mapControl = ctrl;
		layer = targetLayer;
		points = new Vector<IPoint>();
		displayTransformation = (ctrl.getDisplay())
				.getDisplayTransformation();
		listener = null;
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1);
		// Dash pattern of 3 on and 2 off for the rubber band preview; the last argument is the
		// phase.
		dashEffect = new DashPathEffect(new float[] { 3, 2, 3, 2 }, 1);

		offsetX = 0;
		offsetY = 0;
		snapManager = null;
		rotating = false;
		rotateEnabled = false;
		
		openSourceLayer = null;
		drawType = 0;
		// Only layer 0 is checked; when it is an OpenSourceMapLayer, submit converts sketched
		// coordinates to lon/lat through it.
		if(mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer){
			openSourceLayer = (OpenSourceMapLayer) mapControl.getMap().getLayer(0);
		}
		
		// The zoom is read between beginZoomRate and endZoomRate on the display filter, when a
		// filter exists.
		if(((DisplayTransformation)mapControl.getDisplay().getDisplayTransformation()).getFilter() != null)
			((DisplayTransformation)mapControl.getDisplay().getDisplayTransformation()).getFilter().beginZoomRate();
		float zoom = mapControl.getDisplay().getDisplayTransformation().getZoom();
		// Warns without blocking when the layer is hidden or the zoom lies outside its scale
		// range; for example, minimum 1000, maximum 50000 and zoom 60000 shows the toast.
		if (layer.getMinimumScale() > zoom || zoom > layer.getMaximumScale() || !layer.getVisible()) {
			Toast.makeText(App.getInstance().getApplicationContext(),
					"注意：您选择的图层，当前未显示，您会看不到添加之后的要素", Toast.LENGTH_LONG).show();
		}
		if(((DisplayTransformation)mapControl.getDisplay().getDisplayTransformation()).getFilter() != null)
			((DisplayTransformation)mapControl.getDisplay().getDisplayTransformation()).getFilter().endZoomRate();
	}

	/**
	 * Values outside 0..2 are ignored and keep the previous type. Types 1 and 2 take only two
	 * vertices, and pointerReleased submits as soon as the second one is added.
	 */
	public void setType(int type) //type=0, LineString; type=1, circle; type=2, rect
	{
		if(type < 0 || type > 2) return;
		drawType = type;
	}
	
	/**
	 * Offsets are subtracted from each pointer coordinate before it is used as a screen position,
	 * and added back for the edge-pan test in pointerReleased.
	 */
	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	// 打开捕捉功能
	public void openSnap()
	{
		if (snapManager != null)
		{
			snapManager = null;
		}
		// Any existing manager is replaced by a new one initialised from the map control;
		// closeSnap drops it, which turns snapping off in drag, release, submit and draw.
		snapManager = new SnapManager();
		snapManager.init(mapControl);

		mapControl.repaint();
	}

	// 关闭捕捉功能
	public void closeSnap()
	{
		snapManager = null;
		mapControl.repaint();
	}

	public void setListener(IEditListener editListener)
	{
		listener = editListener;
	}

	public void action()
	{

	}

	/**
	 * Repaints the sketch in screen space from the map-coordinate vertices: red 10 px crosses at
	 * each vertex joined by black segments once vertices are committed, otherwise one cross at the
	 * cursor. The dashed preview, snap marker and rotation preview are drawn on top.
	 */
	public void draw(Canvas g)
	{
		Point a, b;
		if (pointsCommitted && points.size() > 0)
		{
			// draw line string
			b = new Point();
			displayTransformation.fromMapPoint((IPoint) points.elementAt(0), b);
			a = new Point();
			paint.setColor(Color.RED);
			g.drawLine((float) (b.getX() - 5), (float) b.getY(),
					(float) (b.getX() + 5), (float) b.getY(), paint);
			g.drawLine((float) b.getX(), (float) (b.getY() - 5),
					(float) b.getX(), (float) (b.getY() + 5), paint);
			// Walks consecutive pairs, with b holding the screen position of vertex i+1 and a the
			// previous one, so n vertices give n-1 segments; a single vertex draws only its cross.
			int size = points.size() - 1;
			for (int i = 0; i < size; i++)
			{
				a.setX(b.getX());
				a.setY(b.getY());
				displayTransformation.fromMapPoint(
						(IPoint) points.elementAt(i + 1), b);

				paint.setColor(Color.BLACK);
				g.drawLine((float) a.getX(), (float) a.getY(),
						(float) b.getX(), (float) b.getY(), paint);

				paint.setColor(Color.RED);
				g.drawLine((float) (b.getX() - 5), (float) b.getY(),
						(float) (b.getX() + 5), (float) b.getY(), paint);
				g.drawLine((float) b.getX(), (float) (b.getY() - 5),
						(float) b.getX(), (float) (b.getY() + 5), paint);
			}
			paint.setColor(Color.BLACK);
		}
		else
		{
			//draw cross
			paint.setColor(Color.RED);
			g.drawLine(cursorX - 5, cursorY, cursorX + 5, cursorY, paint);
			g.drawLine(cursorX, cursorY - 5, cursorX, cursorY + 5, paint);
		}

		if (dragging)
		{
			if (points.size() > 0)
			{
				if(drawType == 0){//line string
					a = new Point();
					displayTransformation.fromMapPoint(
							(IPoint) points.elementAt(points.size() - 1),a);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					g.drawLine((float) a.getX(), (float) a.getY(), rubberbandX,
							rubberbandY, paint);
					// The path effect is cleared after each preview because paint is shared with
					// the solid vertex and cursor drawing.
					paint.setPathEffect(null);
				}else if(drawType == 1){//circle
					a = new Point();
					displayTransformation.fromMapPoint((IPoint) points.elementAt(0),a);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					// For circles the first vertex is the centre and the radius comes from
					// Arithmetic.Distance between it and the finger.
					double r = Arithmetic.Distance(a, rubberbandX, rubberbandY);
					g.drawCircle((float)a.getX(), (float)a.getY(), (float)r,paint);
					paint.setPathEffect(null);
				}else if(drawType == 2){//rect
					a = new Point();
					displayTransformation.fromMapPoint((IPoint) points.elementAt(0),a);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					// The rectangle uses the first vertex and the finger as opposite corners.
					g.drawRect((float)a.getX(), (float)a.getY(), rubberbandX, rubberbandY, paint);
					paint.setPathEffect(null);
				}
			}

			paint.setColor(Color.RED);
			g.drawLine(rubberbandX - 5, rubberbandY, rubberbandX + 5, rubberbandY, paint);
			g.drawLine(rubberbandX, rubberbandY - 5, rubberbandX, rubberbandY + 5, paint);
		}

		if (snapManager != null)
		{
			if (snapFound)
			{
				snapManager.draw(g, paint);
				paint.setColor(Color.RED);
				g.drawCircle(snapX, snapY, 10, paint);
				g.drawLine(snapX - 5, snapY, snapX + 5, snapY, paint);
				g.drawLine(snapX, snapY - 5, snapX, snapY + 5, paint);
			}
		}

		if (rotating)
		{
			// While rotating, the picture symbol that the renderer picks for feature is drawn
			// centred on the cursor at the current angle.
			ISymbol symbol = layer.getRenderer()
					.getSymbolByFeature(feature);
			if (symbol instanceof PictureMarkerSymbol)
			{
				PictureMarkerSymbol ms = (PictureMarkerSymbol) symbol;
				ms.setAngle(rotationAngle);
				ms.getPicture().draw(g,
						cursorX - ms.getPicture().getWidth() / 2,
						cursorY - ms.getPicture().getHeight() / 2, null);
			}
		}
	}

	/**
	 * D-pad keys nudge the cursor by one pixel while keyboardActive is set; pointerReleased leaves
	 * that flag true for point layers and after a snapped vertex, and false after a plain vertex.
	 * Returns false when active and true otherwise.
	 */
	public boolean keyPressed(int keyCode)
	{
		if (keyboardActive)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
				cursorY--; mapControl.repaint(); break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				cursorY++; mapControl.repaint();  break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				cursorX--; mapControl.repaint();  break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				cursorX++; mapControl.repaint();  break;
			default:
				break;
			}

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * When not rotating, moves the cursor and the rubber band end to the finger and refreshes the
	 * snap marker, with snapX and snapY being the snapped map point mapped back to the screen.
	 */
	public void pointerDragged(int x, int y, int x2, int y2)
	{
		if(!rotating){
			x-= offsetX;
			y-= offsetY;
			if (snapManager != null)
			{
				Point p = snapManager.getSnap(x, y);
				if (p != null)
				{
					// snap
					Point q = new Point();
					displayTransformation.fromMapPoint(p, q);
					snapX = (float) q.getX();
					snapY = (float) q.getY();
					snapFound = true;
				}
				else
				{
					snapFound = false;
				}
			}

			dragging = true;
			cursorX = x;
			cursorY = y;
			rubberbandX = x;
			rubberbandY = y;
			mapControl.repaint();
		}
		else
		{
			// angle in degrees from the cursor to the touch point, screen y pointing down
			rotationAngle = (float)(Math.atan((float)(cursorY-y)/(x-cursorX))*180/Math.PI);
			// atan only covers -90..90, so the quadrant is fixed to give 0..360: cursor (100,100)
			// and touch (90,90) give -45 + 180 = 135, and touch (110,110) gives -45 + 360 = 315.
			// Straight above gives 90, and straight below gives -90 + 360 = 270.
			if(x<cursorX)
				rotationAngle = rotationAngle+180;
			else if(x>=cursorX && y>cursorY)
				rotationAngle = rotationAngle+360;
			
			mapControl.repaint();
		}
	}

	/**
	 * Ends the current gesture, builds feature from the collected input and passes it to the
	 * listener; the layer is not written until confirm.
	 */
	public void submit()
	{
		// submit pending action.
		dragging = false;
		snapFound = false;
		rotating = false;

		// Point layers use the snapped map point when snapping is on and finds one; otherwise the
		// cursor is converted to map coordinates.
		if (geometryType == 1) // point
		{
			keyboardActive = false;
			
			Point p = new Point();
			Point q = null;
			if (snapManager != null)
			{
				q = snapManager.getSnap(cursorX, cursorY);
			}
			if (q == null)
			{
				displayTransformation.toMapPoint(cursorX, cursorY, p);
			}
			else
			{
				p.setX(q.getX());
				p.setY(q.getY());
			}
			
			// An X outside -180..180 is taken as projected: it is converted to lon/lat, the
			// layer's offset there is subtracted from the projected point, and the result is
			// converted again. The int casts drop fractional parts.
			if(openSourceLayer != null){
				if(-180 > p.getX() ||  p.getX() > 180){
					IPoint dd =openSourceLayer.toLonLat((int)p.getX(), (int)p.getY());
					
					IPoint off = openSourceLayer.getOffset(dd.getX(),dd.getY());
					IPoint lonlat = openSourceLayer.toLonLat((int)(p.getX()-off.getX()), (int)(p.getY()-off.getY()));
					
					p.setX(lonlat.getX());
					p.setY(lonlat.getY());
				}
			}
			
			feature = new Feature(p, null, 0, 0, 0);
			// With rotation enabled, the feature gets one value per field, all empty except the
			// rotation field, which holds the angle with two decimals; for example, 135.0 becomes
			// "135.00".
			if(rotateEnabled){
				int len = layer.getFeatureClass().getFields().length;
				String values[] = new String[len];
				for(int i=0;i<len;i++){
					if(i==rotateFieldIndex){
						values[i] = String.format("%.2f", rotationAngle);
					}else{
						values[i] = "";
					}
				}
				feature.setValues(values);
			}
			if (listener != null)
			{
				listener.onAddFeature(feature, layer);
			}
		}

		// Point layers never add to points, so they stop here. Other types need at least two
		// vertices; with fewer, the sketch is kept for more input.
		if (points.size() < 2) return;
		
		pointsCommitted = false;
		
		// The same projected-to-lon/lat conversion as for points, applied in place to every vertex
		// before any geometry is built.
		if(openSourceLayer != null){
			int size = points.size();
			for(int i=0; i<size; ++i){
				IPoint p = (IPoint) points.get(i);
				if(-180 > p.getX() ||  p.getX() > 180){
					IPoint dd =openSourceLayer.toLonLat((int)p.getX(), (int)p.getY());
					
					IPoint off = openSourceLayer.getOffset(dd.getX(),dd.getY());
					IPoint lonlat = openSourceLayer.toLonLat((int)(p.getX()-off.getX()), (int)(p.getY()-off.getY()));
					
					p.setX(lonlat.getX());
					p.setY(lonlat.getY());
				}
			}
		}

		// Each branch uses all vertices for drawType 0, or only the first two (centre and edge
		// point, or opposite corners) for circle and rectangle. points is then cleared so the next
		// sketch starts empty.
		if (geometryType == 3) // line string
		{
			if(drawType == 0){//line string
				IPoint geo[] = new IPoint[points.size()];
				points.copyInto(geo);
				LineString line = new LineString(geo, geo.length, null);
				line.recalcEnvelope();
				feature = new Feature(line, null, 0, 0, 0);
			}else if(drawType == 1){//circle
				LineString line = Arithmetic.makeCircle((IPoint)points.elementAt(0), (IPoint)points.elementAt(1), 180);
				feature = new Feature(line, null, 0, 0, 0);
			}else if(drawType == 2){//rect
				LineString line = Arithmetic.makeRect((IPoint)points.elementAt(0), (IPoint)points.elementAt(1));
				feature = new Feature(line, null, 0, 0, 0);
			}
			points.clear();

			if (listener != null)
			{
				listener.onAddFeature(feature, layer);
			}
		}
		else if (geometryType == 12) // multi line string
		{
			IPoint geo[] = new IPoint[points.size()];
			points.copyInto(geo);
			points.clear();

			LineString line = new LineString(geo, geo.length, null);
			line.recalcEnvelope();
			// The plain line built above is replaced when drawing a circle or rectangle.
			if (drawType == 1) // circle
				line = Arithmetic.makeCircle(geo[0], geo[1], 180);
			else if (drawType == 2) // rect
				line = Arithmetic.makeRect(geo[0], geo[1]);
			MultiLineString strings = new MultiLineString(1, null);
			strings.setGeometry(0, line);
			feature = new Feature(strings, null, 0, 0, 0);

			if (listener != null)
			{
				listener.onAddFeature(feature, layer);
			}
		}
		else if (geometryType == 5) // polygon
		{
			if(drawType == 0){//line string
				// Add the first point at the last index to close the polygon
				int size = points.size();
				IPoint p1 = (IPoint) points.elementAt(0);
				IPoint p2 = (IPoint) points.elementAt(size - 1);
				// The ring is closed only when the last vertex differs from the first; taps A, B,
				// C give the four-point ring A, B, C, A.
				if (p1.getX() != p2.getX() || p1.getY() != p2.getY())
				{
					points.addElement(new Point(p1.getX(), p1.getY()));
					size++;
				}
	
				IPoint geo[] = new IPoint[size];
				points.copyInto(geo);
				
				LinearRing ring=new LinearRing(geo, geo.length);
				Polygon polygon = new Polygon(ring);
				polygon.recalcEnvelope();
				feature = new Feature(polygon, null, 0, 0, 0);
				
			}else if(drawType == 1){//circle
				LineString outline = Arithmetic.makeCircle((IPoint)points.elementAt(0), (IPoint)points.elementAt(1), 180);
				Polygon polygon = new Polygon(outline.toLinearRing());
				feature = new Feature(polygon, null, 0, 0, 0);
			}else if(drawType == 2){//rect
				LineString outline = Arithmetic.makeRect((IPoint)points.elementAt(0), (IPoint)points.elementAt(1));
				Polygon polygon = new Polygon(outline.toLinearRing());
				polygon.recalcEnvelope();
				feature = new Feature(polygon, null, 0, 0, 0);
			}
			
			points.clear();
			

			if (listener != null)
			{
				listener.onAddFeature(feature, layer);
			}
		}
		else if (geometryType == 10) // multi polygon
		{
			// Ring closing and draw types work as for polygons. The polygon is then wrapped as the
			// single part of a multi polygon.
			int size = points.size();
			IPoint p1 = (IPoint) points.elementAt(0);
			IPoint p2 = (IPoint) points.elementAt(size - 1);
			if (p1.getX() != p2.getX() || p1.getY() != p2.getY())
			{
				points.addElement(new Point(p1.getX(), p1.getY()));
				size++;
			}

			IPoint geo[] = new IPoint[size];
			points.copyInto(geo);
			points.clear();
			
			LinearRing ring=new LinearRing(geo, geo.length);
			Polygon polygon = new Polygon(ring);
			if (drawType == 1) // circle
				polygon = new Polygon(Arithmetic.makeCircle(geo[0], geo[1], 180).toLinearRing());
			else if (drawType == 2) // rect
				polygon = new Polygon(Arithmetic.makeRect(geo[0], geo[1]).toLinearRing());
			polygon.recalcEnvelope();

			MultiPolygon polygons = new MultiPolygon(1, null);
			polygons.setGeometry(0, polygon);
			feature = new Feature(polygons, null, 0, 0, 0);

			if (listener != null)
			{
				listener.onAddFeature(feature, layer);
			}
		}
	}

	/**
	 * Only the first press does any work: it stores the layer's shape type in geometryType, which
	 * nothing in the tool resets, so later presses are ignored. Point layers force drawType 0 and
	 * keep pointsCommitted false, so draw shows the cursor cross.
	 */
	public void pointerPressed(int x, int y, int x2, int y2)
	{
		y-= offsetY;
		x-= offsetX;
		if (geometryType == 0)
		{
			if(layer == null) return;
			geometryType = layer.getShapeType();
			if (geometryType == 1)
			{
				drawType = 0;
				cursorX = x;
				cursorY = y;
				// two steps, insert at release event.
				pointsCommitted = false;
			}
			else
			{
				pointsCommitted = true;
			}
		}
	}

	private boolean rotateEnabled;
	private int rotateFieldIndex;
	/**
	 * Makes point placement two-step: the first release starts rotating, a drag sets the angle,
	 * and the next release submits with the angle stored in field fieldIndex.
	 */
	public void needRotate(int fieldIndex){
		rotateEnabled = true;
		rotateFieldIndex = fieldIndex;
	}
	
	/**
	 * For point layers without rotation, submits at the release position at once. Otherwise the
	 * release may pan the map instead, or it adds a snapped or cursor vertex and auto-submits
	 * two-point shapes.
	 */
	public void pointerReleased(int x, int y, int x2, int y2)
	{
		y-= offsetY;
		x-= offsetX;
		dragging = false;
		snapFound = false;
		boolean isSnapped = false;
		if (geometryType == 0)
		{
			return;
		}
		else if (geometryType == 1)
		{
			if(!rotateEnabled)	{
				cursorX = x;
				cursorY = y;
				submit();
				return;
			}
			
			if(rotating){
				submit();
				rotating = false;
				return;
			}
			rotating = true;
		}

		// Releases in the outer tenth of the device frame pan the map instead: with XMax 1000, a
		// release at raw x 950 (> 900) recentres the map on that point and adds no vertex. Raw
		// coordinates are tested, hence the offsets are added back.
		if(x+offsetX>displayTransformation.getDeviceFrame().getXMax()*0.9 || x+offsetX<displayTransformation.getDeviceFrame().getXMax()*0.1 || y+offsetY>displayTransformation.getDeviceFrame().getYMax()*0.9 || y+offsetY<displayTransformation.getDeviceFrame().getYMax()*0.1){
			Point p=new Point();
			displayTransformation.toMapPoint(x+offsetX, y+offsetY, p);
			IEnvelope env=mapControl.getExtent();
			env.centerAt(p);
			mapControl.refresh(env);
			return;
		}
		
		// A snapped map point is appended as it is; for point layers snapping only matters in
		// submit.
		if (snapManager != null)
		{
			Point p = snapManager.getSnap(x, y);
			if (p != null)
			{
				// snap
				isSnapped = true;
				// commit points
				if (geometryType != 1)
				{
					pointsCommitted = true;
					points.addElement(new Point(p.getX(), p.getY()));
					keyboardActive = false;
				}
			}
			else
			{
				cursorX = x;
				cursorY = y;
			}
		}
		else
		{
			cursorX = x;
			cursorY = y;
		}

		keyboardActive = true;
		// Without a snap, the vertex is the cursor converted to map coordinates.
		if (!isSnapped && (geometryType != 1))
		{
			pointsCommitted = true;
			Point p = new Point();
			displayTransformation.toMapPoint(cursorX, cursorY, p);
			points.addElement(p);
			keyboardActive = false;
		}
		// Circle and rectangle need exactly two vertices, so the second one submits at once.
		if(drawType>0 && points.size()  == 2) 
		{
			submit();
			return;
		}
		mapControl.repaint();
		
	}

	/**
	 * Discards the sketch and any pending feature; geometryType keeps its value.
	 */
	public void cancel()
	{
		dragging = false;
		snapFound = false;
		keyboardActive = false;
		pointsCommitted = false;
		rotating = false;
		points.clear();
		feature = null;

		mapControl.repaint();
	}

	/**
	 * Requires an earlier submit to have set feature. The result of addFeature replaces it, the
	 * map refreshes only when the layer returns a feature, and feature is cleared either way.
	 */
	public void confirm()
	{
		feature = layer.addFeature(feature.getShape(), feature.getValues());
		if (feature != null)
		{
			mapControl.refresh();
		}
		feature = null;
	}

	public boolean redo()
	{
		return true;
	}

	/**
	 * Drops the most recent vertex, repaints and returns true; returns false for point layers or
	 * when no vertex is left.
	 */
	public boolean undo()
	{
		Point point = null;
		if (geometryType != 1)
		{
			if (points.size() > 0)
			{
				point = (Point) points.elementAt(points.size() - 1);
			}
			if (point != null)
			{
				points.remove(point);
				mapControl.repaint();
				return true;
			}
		}

		return false;
	}

	public void onRemove()
	{

	}

	private IDisplayTransformation displayTransformation;
	private MapControl mapControl;

	private IFeature feature;

	/**
	 * Sketch vertices in map coordinates, in tap order; the raw Vector is why the casts are
	 * needed.
	 */
	private Vector points; // empty vector

	private int cursorX;
	private int cursorY;
	private int rubberbandX;
	private int rubberbandY;

	private boolean dragging;
	private boolean keyboardActive;
	private boolean pointsCommitted;
	private boolean rotating;
	private float snapX;
	private float snapY;
	private float rotationAngle;

	private ShapefileLayer layer;
	/**
	 * 0 until the first press, then the layer's shape type, which submit handles as 1 point, 3
	 * line string, 5 polygon, 10 multi polygon and 12 multi line string.
	 */
	private int geometryType;
	private int offsetX;
	private int offsetY;
	/**
	 * 0 free vertices, 1 circle, 2 rectangle.
	 */
	private int drawType;

	private Paint paint;
	private PathEffect dashEffect;
	private SnapManager snapManager;
	private boolean snapFound;
	private OpenSourceMapLayer openSourceLayer;

	private IEditListener listener;

	@Override
	public int getLongPressTolerance() {
		return 5;
	}

	@Override
	public int getLongPressTime() {
		return 1000;
	}

	/**
	 * A long press ends the sketch through submit, which is how a line or polygon with more than
	 * two vertices is finished.
	 */
	@Override
	public void onLongPressed() {
		submit();
	}

}
