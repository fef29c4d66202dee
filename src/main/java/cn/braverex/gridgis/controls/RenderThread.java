/*
 * Runs a map-drawing worker thread for MapControl and draws layers, labels and custom overlays
 * into MapControl's cached canvas. A caller stores the extent with setEnvelope and then calls
 * setPending(true), which wakes run(). While pending is set, run() keeps handing the stored
 * envelope to the control's refresh manager. drawMap does one full pass: it sets the new visible
 * bounds, prepares the canvas, draws layers from startLayerId, places labels in passes by shape
 * type, then runs custom drawers, repaints and reports the elapsed time.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Region;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.ListIterator;

final class RenderThread extends Thread {
	private MapControl mapControl;
	
	RenderThread(MapControl mapControl){
		this.mapControl = mapControl;
	}

	/**
	 * Layers draw through mapControl.display, so the transformation gets the new bounds before
	 * beginDraw and before any layer draws.
	 */
	final void drawMap(IEnvelope visibleBounds)
	{
		int layerNumber;
		long t=System.currentTimeMillis();
		
		if(mapControl.useFixedShapefile)
		{
			// This still sees the bounds from the previous draw, because setVisibleBounds runs
			// only on the next line.
			FixedShapefileLayer.prepareData(mapControl.display.getDisplayTransformation().getVisibleBounds());
		}
		
		mapControl.display.getDisplayTransformation().setVisibleBounds(visibleBounds);
		((Display)mapControl.display).beginDraw();
		mapControl.g.save();
		DisplayTransformation dt=(DisplayTransformation)mapControl.display.getDisplayTransformation();
		boolean oldSmoothMode=mapControl.smoothMode;//是否开启了平滑模式
		boolean smoothMode=dt.isSmoothMode();//如果开启了平滑模式,是释放前一次的绘制结果;否则绘制一张新图
		// A smooth-mode draw with a pending pan offset hands both cached images and the offset to
		// initRefresh0, and the background fill below is skipped for that case.
		if(smoothMode&&(mapControl.offsetX!=0||mapControl.offsetY!=0)){
			mapControl.initRefresh0(mapControl.g, mapControl.g2, mapControl.paint, MapControl.image, MapControl.image2,
					mapControl.offsetX,mapControl.offsetY,mapControl.width,mapControl.height,mapControl.backgroundColor,Region.Op.UNION);
		}
		// A false clearBack skips the fill for this one draw and is flipped back to true, so the
		// next draw clears again.
		if(mapControl.clearBack){
			if(!smoothMode||(smoothMode&&mapControl.offsetX==0&&mapControl.offsetY==0)){
				mapControl.paint.setColor(mapControl.backgroundColor);
				mapControl.g.drawPaint(mapControl.paint);
			}
		}else {
			mapControl.clearBack=!mapControl.clearBack;
		}

		// beginZoomRate here pairs with endZoomRate after the layer loop, so the filter brackets
		// exactly the layer drawing.
		if (((DisplayTransformation) mapControl.display
				.getDisplayTransformation()).getFilter() != null) {
			((DisplayTransformation) mapControl.display
					.getDisplayTransformation()).getFilter().beginZoomRate();
		}		
		float zoomRate = mapControl.display.getDisplayTransformation().getZoom();
		IDataProvider dp = DataProvider.getDataProvider();
		// Any outstanding task is cancelled before nodes are refreshed for the new bounds and
		// zoom.
		if(mapControl.pendingTask != null){
			mapControl.pendingTask.cancel();
			mapControl.pendingTask = null;
		}
		 if(dp.getDicPath() != null){
			 dp.refreshNodes(mapControl.display.getDisplayTransformation().getVisibleBounds(),
					 zoomRate);
		 }

		layerNumber = mapControl.map.getLayerCount();
		boolean isLabel=false;
		// Example: startLayerId 0, endLayerId 2, five layers. Layers 0 to 2 are drawn, then
		// layerNumber becomes 0, so the reverse label passes and the finalDraw loop do nothing;
		// the annotationList pass still runs if isLabel is set.
		for(int i = mapControl.refreshManager.startLayerId; i < layerNumber; i++)
		{
			//结构层的绘制
			ILayer layer = mapControl.map.getLayer(i);

			if (layer != null) {
				mapControl.map.getLayer(i).draw(mapControl.display);
			}
			// Labelling runs only if some drawn shapefile layer has a name field; a null layer is
			// skipped for drawing but is still tested here.
			if(layer instanceof IShapefileLayer)
			{
				if(((IShapefileLayer) layer).getNameField()!=null)
				{
					isLabel=true;
				}
			}
			if(mapControl.refreshManager.startLayerId == 0 && i == mapControl.refreshManager.endLayerId){
				layerNumber=0;
				break;
			}
		}
		if (((DisplayTransformation) mapControl.display
				.getDisplayTransformation()).getFilter() != null) {
			((DisplayTransformation) mapControl.display
					.getDisplayTransformation()).getFilter().endZoomRate();
		}
		mapControl.g.restore();
		Display display = (Display) mapControl.display;
		
		if(isLabel)//标注实际上在绘制完矢量要素之后才绘制
		{
			// Without per-layer styles, one default size, colour and location is set. Each
			// annotationList entry then overwrites it, and later passes keep whatever was set
			// last.
			if(!mapControl.useLayerLabelStyle)
			{
				display.setLabelSize(Display.DEFAULT_FONT_SIZE);
				display.setLabelColor(mapControl.map.getLabelColor());
				display.setLabelLocation(0);
			}
			// Only a draw that is still smooth clears just the region given by the offset and the
			// control size; every other case clears the whole grid.
			if(oldSmoothMode)//平滑
			{
				//清空标注网格
				if(dt.isSmoothMode())
				{
					mapControl.display.clearGrid(mapControl.offsetX,mapControl.offsetY, mapControl.width,mapControl.height);
				}else
				{
					mapControl.display.clearGrid();
				}
			}else
			{
				//清空标注网格
				mapControl.display.clearGrid();
			}
			// Each entry names its layer by layerIndex. Hidden layers and layers that are not
			// feature layers are skipped. Point layers (type 1) register their marker size in the
			// grid and get a label offset of size+6; other types use offset 0 and keep the
			// previous label location.
			int count=mapControl.annotationList.size();
			for(int i=0;i<count;i++)
			{
				AnnotationProperty annoProp=(AnnotationProperty)mapControl.annotationList.get(i);
				
				ILayer l=mapControl.map.getLayer(annoProp.layerIndex);
				if (l instanceof IFeatureLayer) {
					if(l.getVisible()==false)
						continue;
					IFeatureLayer featureLayer=(IFeatureLayer)l;
				if(featureLayer.getShapeType()==1)
				{
					ISymbol s=featureLayer.getRenderer().getSymbolByFeature(null);
					int markerSize=0;
					if(s instanceof IMarkerSymbol)
					{
						markerSize=(int) ((IMarkerSymbol)s).getSize();
					}
					mapControl.display.fillGrid(featureLayer.getFeatureClass(),markerSize);
					display.setLabelSize(annoProp.labelSize);
					display.setLabelColor(annoProp.labelColor);
					display.setLabelLocation(annoProp.labelLocation);
					if(oldSmoothMode)
						mapControl.display.label(featureLayer.getFeatureClass(), -1,markerSize+6,annoProp.layerIndex);
					else
						mapControl.display.label(featureLayer.getFeatureClass(), -1,markerSize+6);
				}else
				{
					display.setLabelSize(annoProp.labelSize);
					display.setLabelColor(annoProp.labelColor);
					if(oldSmoothMode)
						mapControl.display.label(featureLayer.getFeatureClass(), -1,0,annoProp.layerIndex);
					else
						mapControl.display.label(featureLayer.getFeatureClass(), -1,0);
				}
				}
				
			}
			// Point markers of every visible point layer go into the label grid before any line,
			// point or polygon label pass runs. The order is top layer down.
			for(int i=layerNumber-1;i>=0;i--)
			{//点图层标注网格填充
				ILayer l=mapControl.map.getLayer(i);
				if (l instanceof IFeatureLayer) {
					if(l.getVisible()==false)
						continue;
					IFeatureLayer featureLayer = (IFeatureLayer)l;
					if(featureLayer.getShapeType()==1)
					{
						ISymbol s=featureLayer.getRenderer().getSymbolByFeature(null);
						int markerSize=0;
						if(s instanceof IMarkerSymbol)
						{
							markerSize=(int) ((IMarkerSymbol)s).getSize();
						}
						mapControl.display.fillGrid(featureLayer.getFeatureClass(),markerSize);
					}
				}
				
			}
			for(int i=layerNumber-1;i>=0;i--)
			{//标注线的标注
				ILayer l=mapControl.map.getLayer(i);
				if (l instanceof IFeatureLayer) {
					if(l.getVisible()==false)
						continue;
					IFeatureLayer featureLayer=(IFeatureLayer)l;
					
					// Non-shapefile feature layers always pass this test; shapefile layers pass
					// only with a name field.
					if(!(featureLayer instanceof IShapefileLayer)||(featureLayer instanceof IShapefileLayer&&((IShapefileLayer) featureLayer).getNameField()!=null))
					if(featureLayer.getShapeType()==3)
					{
						AnnotationProperty annoProp=null;
						if(mapControl.useLayerLabelStyle)
						{
							// Per-layer styles are looked up by layer index. A missing entry falls
							// back to the default size and the map label colour. A suppressLevel
							// above zero skips the layer entirely.
							annoProp=(AnnotationProperty)mapControl.layerAnnotations.get(i);
							if(annoProp==null)
							{
								display.setLabelSize(Display.DEFAULT_FONT_SIZE);
								display.setLabelColor(mapControl.map.getLabelColor());
							}else
							{
								if(annoProp.suppressLevel>0)
								{
									continue;
								}
								display.setLabelSize(annoProp.labelSize);
								display.setLabelColor(annoProp.labelColor);
							}
						}
						if(oldSmoothMode)
							mapControl.display.label(featureLayer.getFeatureClass(), -1,0,i);
						else
							mapControl.display.label(featureLayer.getFeatureClass(), -1,0);
					}
				}
				
			}
			
			for(int i=layerNumber-1;i>=0;i--)
			{//标注点的标注
				ILayer l=mapControl.map.getLayer(i);
				if (l instanceof IFeatureLayer) {
					if(l.getVisible()==false)
						continue;
					IFeatureLayer featureLayer=(IFeatureLayer)l;
					
					if(!(featureLayer instanceof IShapefileLayer)||(featureLayer instanceof IShapefileLayer&&((IShapefileLayer) featureLayer).getNameField()!=null))
					if(featureLayer.getShapeType()==1)
					{
						ISymbol s=featureLayer.getRenderer().getSymbolByFeature(null);
						int markerSize=0;
						if(s instanceof IMarkerSymbol)
						{
							// Here the +6 gap is folded into markerSize itself, while the
							// annotationList pass adds it at the label call.
							markerSize=(int) ((IMarkerSymbol)s).getSize()+6;
						}
						
						AnnotationProperty annoProp=null;
						if(mapControl.useLayerLabelStyle)
						{
							annoProp=(AnnotationProperty)mapControl.layerAnnotations.get(i);
							if(annoProp==null)
							{//默认使用系统字号
								display.setLabelSize(Display.DEFAULT_FONT_SIZE);
								display.setLabelColor(mapControl.map.getLabelColor());
								display.setLabelLocation(0);
							}else
							{
								if(annoProp.suppressLevel>0)
								{
									continue;
								}
								display.setLabelSize(annoProp.labelSize);
								display.setLabelColor(annoProp.labelColor);
								display.setLabelLocation(annoProp.labelLocation);
							}
						}
						if(oldSmoothMode)
							mapControl.display.label(featureLayer.getFeatureClass(), -1,markerSize,i);
						else
							mapControl.display.label(featureLayer.getFeatureClass(), -1,markerSize);
					}
				}
				
			}
			for(int i=layerNumber-1;i>=0;i--)
			{//标注面的标注
				ILayer l=mapControl.map.getLayer(i);
				if (l instanceof IFeatureLayer) {
					if(l.getVisible()==false)
						continue;
					IFeatureLayer featureLayer=(IFeatureLayer)l;
					
					if(!(featureLayer instanceof IShapefileLayer)||(featureLayer instanceof IShapefileLayer&&((IShapefileLayer) featureLayer).getNameField()!=null))
					if(featureLayer.getShapeType()==5)
					{
						AnnotationProperty annoProp=null;
						if(mapControl.useLayerLabelStyle)
						{
							annoProp=(AnnotationProperty)mapControl.layerAnnotations.get(i);
							if(annoProp==null)
							{
								display.setLabelSize(Display.DEFAULT_FONT_SIZE);
								display.setLabelColor(mapControl.map.getLabelColor());
							}else
							{
								if(annoProp.suppressLevel>0)
								{
									continue;
								}
								display.setLabelSize(annoProp.labelSize);
								display.setLabelColor(annoProp.labelColor);
							}
						}
						if(oldSmoothMode)
							mapControl.display.label(featureLayer.getFeatureClass(), -1,0,i);
						else
							mapControl.display.label(featureLayer.getFeatureClass(), -1,0);
					}
				}
				
			}
		}
		
		// This covers the same start-to-layerNumber range as the draw loop, so a partial draw that
		// zeroed layerNumber calls finalDraw on no layer.
		if(smoothMode) for(int i=mapControl.refreshManager.startLayerId; i < layerNumber; i++){
			ILayer layer = mapControl.map.getLayer(i);
			if (layer instanceof IFeatureLayer)
				((IFeatureLayer) layer).finalDraw();
		}
		
		// The pan offset is used up by this draw; clearing it keeps the next draw from shifting
		// the image again.
		mapControl.offsetX=0;mapControl.offsetY=0;
		if(oldSmoothMode)
		dt.setSmoothMode(true);

		// 完成动态效果图层绘制

		if (!mapControl.noCustomDraw && mapControl.customDrawList != null) {
			// Custom drawers paint onto the cached canvas after the labels, so they sit on top and
			// reach the screen with the repaint below.
			for (ListIterator<ICustomDraw2> iter = mapControl.customDrawList.listIterator(); iter.hasNext();)
				iter.next()
						.drawOnMapCache(mapControl.g);
		}
		mapControl.repaint();
		mapControl.costTime = System.currentTimeMillis()-t;
		if(mapControl.displayListener!=null)
		{
			mapControl.displayListener.onDisplayNotify(mapControl.display.getDisplayTransformation(), mapControl.costTime);
		}
	}

	public final boolean getPending()
	{
		return pending;
	}

	/**
	 * Only a true value notifies, waking run() from wait(); a false value just stops further
	 * renders once the current one returns.
	 */
	public final void setPending(boolean pending)
	{
		this.pending = pending;
		if (pending)
			synchronized (this) {
				notify();
			}
	}

	public final void setEnvelope(IEnvelope envelope)
	{
		this.envelope = envelope;
	}

	/**
	 * The loop has no exit. An exception from wait() is printed and the loop goes on checking
	 * pending.
	 */
	@Override
	public void run()
	{
		while (true)
			if (!pending) {
				synchronized (this) {
					try {
						// checked again under the lock, so a request made just now is not missed
						if (!pending)
							wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// The manager draws the request (in two passes when endLayerId is set), then
				// clears the flag or hands over the request that came during the draw.
				mapControl.refreshManager.render(envelope);
			}
	}

	@Override
	public String toString()
	{
		// The thread's name serves as its text form.
		return getName();
	}
	
	/**
	 * run() reads this each time it renders. setEnvelope does not wake the thread, so it must be
	 * called before setPending(true).
	 */
	private IEnvelope envelope;
	private boolean pending;
}
