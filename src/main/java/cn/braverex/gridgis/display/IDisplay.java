package cn.braverex.gridgis.display;

import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Image;

/** <p>Draws geometries, symbols and labels on a canvas through a display transformation.</p> */
public interface IDisplay
{
	public Canvas getCanvas();

	public void setLabelColor(int color);

	/** Reserves the label grid around the point features of the class. */
	public void fillGrid(IFeatureClass featureclass, int space);

	/** Clears the label grid. */
	public void clearGrid();

	/** Rebuilds the label grid after the view moved by xoff, yoff. */
	public void clearGrid(int xoff, int yoff, int w, int h);

	public void labelFeature(IFeature feature, int labelType);

	/** Labels the features of the class and records them under layerKey. */
	public void label(IFeatureClass featureclass, int fieldIndex, int repeat, int layerKey);

	/** Labels the features of the class. */
	public void label(IFeatureClass featureclass, int fieldIndex, int repeat);

	public void DrawCross(IPoint ptCenter);

	public void DrawImage(IPoint ptCenter, Image image);

	public void DrawImageNoTrans(int x, int y, Image image);

	public void DrawImagePoint(IGeometry ptCenters, Image marker);

	public void DrawImagePoint(IGeometry ptCenters, IPictureMarkerSymbol marker);

	public void DrawPoint(IGeometry ptCenters, IMarkerSymbol marker);

	public void DrawPolygon(IGeometry polygons, IFillSymbol shape);

	public void DrawSimpleline(IGeometry lines, ISimpleLineSymbol shape);

	public void DrawPolyline(IPoint[] pt, Canvas cs, float w, int color);

	public void DrawPolyline(IGeometry lines, ILineSymbol shape);

	public void DrawRectangle(IEnvelope env, ISymbol shape);

	public void DrawText(IGeometry geo, ITextSymbol textsymbol);

	public IDisplayTransformation getDisplayTransformation();

	public void setDisplayTransformation(IDisplayTransformation transformation);
}
