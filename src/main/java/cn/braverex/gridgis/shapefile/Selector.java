/*
 * Turns touch gestures on a MapControl into feature selection. A press records the start point. In
 * single mode it also opens a magnifier over the control's cached bitmap, and the magnifier
 * follows the finger; in multiple mode draw paints a rectangle from the press point to the finger
 * instead. On release the magnifier is discarded. Then either every feature of the eligible layers
 * that the dragged rectangle touches is gathered into two parallel vectors, or one feature under
 * the release point is searched for in three passes by shape type. mode decides which layers
 * qualify, and callers read the results through the getters after pointerReleased.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.so.SpatialOperator;

import java.util.Vector;

public class Selector implements IMapTool {
	protected int x;
	protected int y;
	protected int x2;
	protected int y2;
	protected int xoffset;
	protected int yoffset;
	protected boolean dragged;
	protected MapControl mapControl;
	protected Paint  paint;
	protected int mode; // 0: ShapefileLayer only, 1: no selection, 2: any IShapefileLayer
	protected IFeature ft;
	protected IFeatureLayer layer;
	/**
	 * Switches between single-feature hit testing and rectangle selection; draw, pointerPressed,
	 * pointerDragged and pointerReleased all branch on it.
	 */
	protected boolean isMulti; 
	/**
	 * Parallel to layers: entry i of layers is the layer that supplied entry i of fts; only
	 * rectangle selection fills them.
	 */
	protected Vector fts;
	protected Vector layers;
	protected int multiType; //0: rectangle
	/**
	 * Non-null only between a single-mode press and the following release or reset.
	 */
	protected Magnifier magnifierView;
	private float magnifierFactor = 1.0f, magnifierLineWidth;
	public Selector(MapControl mapControl){
		this.mapControl=mapControl;
		dragged=false;
		xoffset=0;
		yoffset=0;
		paint=new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		mode=0;
		fts=new Vector();
		layers=new Vector();
		isMulti=false;
		multiType=0;
		magnifierView=null;
	}
    /**
     * Only multiType 0 draws and queries a rectangle; any other value draws nothing and selects
     * nothing.
     */
    public void openMultipleSelection(int multiType){
    	isMulti=true;
    	this.multiType=multiType;
    }
    public void closeMultipleSelection(){
    	isMulti=false;
    }
    public boolean isMultipleSelection(){
    	return isMulti;
    }
    /**
     * The press point: during a drag x and y follow the finger while x2 and y2 stay put, so the
     * two pairs span the rectangle.
     */
    public int getX2(){
    	return x2;
    }
    public int getY2(){
    	return y2;
    }
    public Vector getSelectedFeatures(){
    	return fts;
    }
    public Vector getSelectedLayers(){
    	return layers;
    }
	/**
	 * Negative coordinates put the stored point off the canvas; dropping the magnifier lets the
	 * next press build a fresh one.
	 */
	public void reset() {
		x=-100;
		y=-100;
		dragged=false;
        if(magnifierView!=null){
        	if(magnifierView!=null){
        		magnifierView.getBitmap().recycle();
        		magnifierView=null;
        		mapControl.repaint();
        	}
        }
	}
    public void setMode(int mode){
    	this.mode=mode;
    }
	/**
	 * Only handed to the magnifier as its translation when one is created, so a change applies
	 * from the next press.
	 */
	public void setOffset(int x, int y) {
		xoffset=x;
		yoffset=y;
	}
	public void setSelectedFeature(IFeature ft){
		this.ft=ft;
	}
	public void setSelectedLayer(IFeatureLayer layer){
		this.layer=layer;
	}
	public IFeature getSelectedFeature(){
		return ft;
	}
	public IFeatureLayer getSelectedLayer(){
		return layer;
	}
	public int getX(){
		return x;
	}
	public int getY(){
		return y;
	}	
	@Override
	public void action() {
		
	}

	@Override
	public void draw(Canvas g) {
		// dragged is true only between a press and the release or reset, so nothing is drawn once
		// the finger lifts.
		if(dragged==true){
			if(!isMulti){
				if(magnifierView!=null)
    				magnifierView.draw(g);
			}else{
				switch(multiType){
			      case 0:
				    g.drawRect(x,y,x2,y2,paint);	
				    break;
				}
			}
		}
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int secondX, int secondY) {
		this.x=x;
		this.y=y;
		// The magnifier recentres on the finger; in multiple mode the repaint alone redraws the
		// growing rectangle.
		if(!isMulti&&magnifierView!=null)
			magnifierView.setOffset(x, y);
		mapControl.repaint();		
	}
    public void setMagnifierFactor(float factor) {
		magnifierFactor = factor;
	}
    public void setMagnifierLineWidth(float width) {
		magnifierLineWidth = width;
	}
	@Override
	public void pointerPressed(int x, int y, int secondX, int secondY) {
		this.x=x;
		this.y=y;
		x2=x;
		y2=y;
		dragged=true;
		// The null check keeps a second press from replacing a live magnifier; factor and line
		// width are read now, so setters called later apply from the next press.
		if(!isMulti&&magnifierView==null){
			magnifierView = new Magnifier(magnifierFactor);
			magnifierView.setCrossWidth(magnifierLineWidth);
    		magnifierView.setBitmap(mapControl.getCache());
    		magnifierView.setTranslation(xoffset, yoffset);
    		magnifierView.setOffset(x,y);
    		mapControl.repaint();
    	}
	}

	@Override
	public void pointerReleased(int x, int y, int secondX, int secondY) {
		this.x=x;
		this.y=y;
    	// The magnifier is torn down before the mode check, so mode 1 still ends the gesture.
    	dragged=false;
    	if(magnifierView!=null){
        	if(magnifierView!=null){
        		magnifierView.getBitmap().recycle();
        		magnifierView=null;
        		mapControl.repaint();
        	}
        }
    	// Returning here leaves ft, the layer field, fts and layers as the previous selection left
    	// them.
    	if(mode==1)
    		return;
    	IDisplayTransformation dt=mapControl.getDisplay().getDisplayTransformation();
		Point pt1,pt2;
		int layerCount=mapControl.getMap().getLayerCount();
		// Clearing both the single result and the vectors means each selecting release reports
		// only its own outcome.
		ft=null;
		this.layer=null;
		fts.clear();
		layers.clear();
		// candidate layer; the selected layer field is only set on a hit
		IFeatureLayer layer=null;

		if(isMulti){
			pt1=new Point(x,y);
			pt2=new Point(x2,y2);
			Point mapPt1=new Point();
			Point mapPt2=new Point();
			dt.toMapPoint(pt1,mapPt1);
			dt.toMapPoint(pt2,mapPt2);
			// Five vertices, with the first repeated to close the ring: for map corners (0,0) and
			// (10,5) the ring runs (0,0),(0,5),(10,5),(10,0),(0,0).
			double[] coords=new double[10];
			coords[0]=mapPt1.getX();
			coords[1]=mapPt1.getY();
			coords[2]=mapPt1.getX();
			coords[3]=mapPt2.getY();
			coords[4]=mapPt2.getX();
			coords[5]=mapPt2.getY();
			coords[6]=mapPt2.getX();
			coords[7]=mapPt1.getY();
			coords[8]=mapPt1.getX();
			coords[9]=mapPt1.getY();
			Polygon polygon=new Polygon(new LinearRing(coords));
			polygon.recalcEnvelope();
			// The envelope is a coarse filter for selectFeature; each candidate is then tested
			// exactly against the polygon.
			IEnvelope env=polygon.getEnvelope();
			SpatialOperator operator=new SpatialOperator();
			switch(multiType){
			  case 0:
				  for(int i=0;i<layerCount;i++){
					    ILayer mapLayer=mapControl.getMap().getLayer(i);
					    IShapefileLayer shapefileLayer=null;
					    // mode 0 requires the concrete ShapefileLayer class while mode 2 accepts
					    // any IShapefileLayer; other modes leave shapefileLayer null and skip the
					    // layer.
					    if((mode==0)&&(mapLayer instanceof ShapefileLayer)){
					    	shapefileLayer=(IShapefileLayer)mapLayer;
					    	layer=(IFeatureLayer)mapLayer;
					    }else if((mode==2)&&(mapLayer instanceof IShapefileLayer)){
					    	shapefileLayer=(IShapefileLayer)mapLayer;
					    	layer=(IFeatureLayer)mapLayer;
					    }
						if(shapefileLayer==null)
							continue;
						if(layer.getSelectable()==false)
							continue;
						Vector candidates=shapefileLayer.selectFeature(env);
					    int candidateCount=candidates.size();
					    // The type comes from the layer itself here, while the single-point passes
					    // ask its feature class; types other than 1, 3 and 5 select nothing.
					    switch(layer.getShapeType()){
					    case 1: // point
					    	for(int j=0;j<candidateCount;j++){
					    		IFeature ft=(IFeature)candidates.get(j);
					    		// A point counts only when it lies inside the rectangle.
					    		if(operator.contains(polygon, ft.getShape())){
					    			fts.add(ft);
						            layers.add(layer);
					    		}
					    	}
					    	break;
					    case 3: // polyline
					    	for(int j=0;j<candidateCount;j++){
					    		IFeature ft=(IFeature)candidates.get(j);
					    		if(operator.contains(polygon, ft.getShape())||operator.intersects(polygon, ft.getShape())){
					    	      fts.add(ft);
					              layers.add(layer);
					    		}
					    	}
					    	break;
					    case 5: // polygon
					    	for(int j=0;j<candidateCount;j++){
					    		IFeature ft=(IFeature)candidates.get(j);
					    		if(operator.contains(polygon, ft.getShape())||operator.intersects(polygon, ft.getShape()))
					    		{
					    	      fts.add(ft);
					              layers.add(layer);
					    		}
					    		else if(operator.contains(ft.getShape(), polygon)){
					    		  fts.add(ft);
					              layers.add(layer);	
					    		}
					    	}
					    	break;
					    default:
					    	break;
					    }
				    }
				    break;
			}
			// Rectangle selection leaves ft and the layer field null; its results live only in fts
			// and layers.
			return;
		}
		
		IFeature hit;
		// point layers first, then line layers, then polygon layers
		for(int i=layerCount-1;i>=0;i--){
    		// Within each pass layers are tried from the highest index down, and the first hit
    		// ends the pass.
    		ILayer mapLayer=mapControl.getMap().getLayer(i);
    		IShapefileLayer shapefileLayer=null;
    		if((mode==0)&&(mapLayer instanceof ShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}else if((mode==2)&&(mapLayer instanceof IShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}
			if(shapefileLayer==null)
				continue;
			if(layer.getSelectable()==false)
				continue;
			// Only shape types 1 or 8 take part in this pass.
			if((layer.getFeatureClass().getShapeType()!=1)&&(layer.getFeatureClass().getShapeType()!=8))
				continue;
    		int span=0;
    		// The renderer's symbol for a null feature sets the pick tolerance: a marker of size
    		// 12 gives span 12, and any other symbol kind leaves span 0.
    		ISymbol symbol=layer.getRenderer().getSymbolByFeature(null);
    		if(symbol instanceof IMarkerSymbol){
    			span=(int)(((IMarkerSymbol)symbol).getSize());
    		}
    		hit = shapefileLayer.selectFeature(dt, x, y, span);
			if(hit!=null){
				this.layer=layer;
				ft=hit;
				break;
			}
		}
		// A hit in an earlier pass returns at once, so a point under the finger wins over a line
		// or polygon beneath it.
		if(ft!=null)
			return;
		
		for(int i=layerCount-1;i>=0;i--){
    		ILayer mapLayer=mapControl.getMap().getLayer(i);
    		IShapefileLayer shapefileLayer=null;
    		if((mode==0)&&(mapLayer instanceof ShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}else if((mode==2)&&(mapLayer instanceof IShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}
			if(shapefileLayer==null)
				continue;
			if(layer.getSelectable()==false)
				continue;
			if((layer.getFeatureClass().getShapeType()!=3)&&(layer.getFeatureClass().getShapeType()!=12))
				continue;
    		// Lines get no extra tolerance, so a hit depends on selectFeature's own test at the
    		// release point.
    		hit = shapefileLayer.selectFeature(dt, x, y, 0);
			if(hit!=null){
				this.layer=layer;
				ft=hit;
				break;
			}
		}
		if(ft!=null)
			return;
		
		for(int i=layerCount-1;i>=0;i--){
    		ILayer mapLayer=mapControl.getMap().getLayer(i);
    		IShapefileLayer shapefileLayer=null;
    		if((mode==0)&&(mapLayer instanceof ShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}else if((mode==2)&&(mapLayer instanceof IShapefileLayer)){
    			shapefileLayer=(IShapefileLayer)mapLayer;
    			layer=(IFeatureLayer)mapLayer;
    		}
			if(shapefileLayer==null)
				continue;
			if(layer.getSelectable()==false)
				continue;
			// Last pass, for types 5 or 10; if it misses too, ft and the layer field stay null.
			if((layer.getFeatureClass().getShapeType()!=5)&&(layer.getFeatureClass().getShapeType()!=10))
				continue;
    		hit = shapefileLayer.selectFeature(dt, x, y, 0);
			if(hit!=null){
				this.layer=layer;
				ft=hit;
				break;
			}
		}
	}

}
