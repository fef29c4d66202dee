/*
 * Flashes one or more map geometries by redrawing them with symbol copies whose color alternates.
 * Each constructor copies the source symbols with color 0 and keeps their real colors aside. A
 * timer calls run, which picks mapControl.flashColor1 or flashColor2, flips normalState and asks
 * mapControl to repaint. The repaint is expected to call draw with a canvas; draw points the
 * shared Display at it, renders through drawGeometry and restores the previous canvas. run writes
 * the state that draw and drawGeometry read, so the three work as one cycle per tick.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.TimerTask;
import java.util.Vector;

final class BlinkTask extends TimerTask
{
	/**
	 * Drawn by the first and third constructors; in the list constructor it only ends up holding
	 * the last geometry of the loop.
	 */
	private IGeometry geometry;
	private Vector geometries;
	private ISymbol symbol;
	/**
	 * Used together by draw: geometryList at index i is drawn with symbolList and colorList at i;
	 * both lists are null except in the list constructor.
	 */
	private Vector geometryList;
	private Vector symbolList;
	private Vector colorList = new Vector();
	private int geometryType;
	/**
	 * Color read from the source symbol. The copies start at 0, and drawGeometry puts this value
	 * back on them only when currentColor is -1.
	 */
	private int color;
	/**
	 * Starts true here and false in the list constructor. run flips it before each repaint, and it
	 * selects the normal or reverse picture for picture markers.
	 */
	private boolean normalState = true;
	private int currentColor;  // -1 表示未闪烁时的颜色
	private IDisplay display;
	private MapControl mapControl;
	/**
	 * Starts at 10 and run decrements it; at 0 the task cancels and draw stops, so 10 ticks give 9
	 * drawn flash states.
	 */
	byte remainingBlinks;  // 剩余闪烁次数

	//使用单个geometry 和单个symbol时的闪烁
	BlinkTask(MapControl owner,IGeometry geometry, ISymbol sourceSymbol, MapControl mapControl)
	{
		this.mapControl = mapControl;
		display = mapControl.getDisplay();

		remainingBlinks = 10;
		this.geometry = geometry;
		geometryType = geometry.getGeometryType();

		geometryList = null;
		symbolList = null;

		// Type codes 1 and 8 need a marker symbol, 3, 4 and 12 a line symbol, and 5 and 10 a fill
		// symbol; another symbol type makes the cast throw ClassCastException, and other codes
		// leave symbol null.
		switch (geometryType)
		{
		case 1:
		case 8:
			// The copy is built with color 0 and the real color is kept in color, so setColor in
			// drawGeometry changes only the copy and never sourceSymbol.
			IMarkerSymbol markerSymbol = (IMarkerSymbol) sourceSymbol;
			if(sourceSymbol instanceof IPictureMarkerSymbol)
			{
				IPictureMarkerSymbol pictureSymbol = (IPictureMarkerSymbol)sourceSymbol;
				this.symbol = new PictureMarkerSymbol(
						markerSymbol.getSize(), markerSymbol.getAngle(),
						0, markerSymbol.getXOffset(),
						markerSymbol.getYOffset(), pictureSymbol.getPicture());
			}
			else
			{
				this.symbol = new MarkerSymbol(
						markerSymbol.getSize(), markerSymbol.getAngle(),
						0, markerSymbol.getXOffset(),
						markerSymbol.getYOffset());
			}
			color = markerSymbol.getColor();
			break;

		case 3:
		case 4:
		case 12:
			ILineSymbol lineSymbol = (ILineSymbol) sourceSymbol;
			if(sourceSymbol instanceof ISimpleLineSymbol)
			{
				ISimpleLineSymbol simpleLineSymbol = (ISimpleLineSymbol)sourceSymbol;
				// The simple line copy keeps its style and second color; only the main color
				// starts at 0.
				this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0,simpleLineSymbol.getStyle(),simpleLineSymbol.getColor2());
			}
			else
			{
				this.symbol = new LineSymbol(lineSymbol.getWidth(), 0);
			}
			color = lineSymbol.getColor();
			break;

		case 5:
		case 10:
			IFillSymbol fillSymbol = (IFillSymbol) sourceSymbol;
			// The fill copy keeps only the outline width; drawGeometry later sets the outline
			// color together with the fill color.
			this.symbol = new FillSymbol(0,new LineSymbol(fillSymbol.getOutline()
					.getWidth(), 0));
			color = fillSymbol.getColor();
			break;
		}
	}

	//使用某一图层几何实体列表和符号
	BlinkTask(MapControl owner,Vector geometryList, Vector sourceSymbols,MapControl mapControl)
	{
		// Starting false makes the first run pick flashColor2 here, where the other constructors
		// start with flashColor1.
		normalState = false;
		remainingBlinks = 10;
		geometries = null;
		this.geometryList = geometryList;
		symbolList = new Vector();

		int geometrySize = geometryList.size();
		this.mapControl = mapControl;
		display = mapControl.getDisplay();

		for (int i = 0; i < geometrySize; i++)
		{
			geometry = (IGeometry) (geometryList.get(i));
			geometryType = geometry.getGeometryType();
			// sourceSymbols is read at the same index as geometryList, so it needs at least as
			// many entries.
			symbol = (ISymbol) sourceSymbols.get(i);

			// Each entry is converted as in the single-geometry constructor, and its copy and
			// color are appended to symbolList and colorList together; a code outside the listed
			// ones appends nothing.
			switch (geometryType)
			{
			case 1:
			case 8:
				IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
				if(symbol instanceof IPictureMarkerSymbol)
				{
					IPictureMarkerSymbol pictureSymbol = (IPictureMarkerSymbol)symbol;
					symbol = new PictureMarkerSymbol(
							markerSymbol.getSize(), markerSymbol.getAngle(),
							0, markerSymbol.getXOffset(),
							markerSymbol.getYOffset(), pictureSymbol.getPicture());
				}
				else
				{
					symbol = new MarkerSymbol(
							markerSymbol.getSize(), markerSymbol.getAngle(),
							0, markerSymbol.getXOffset(),
							markerSymbol.getYOffset());
				}
				color = markerSymbol.getColor();

				colorList.add(Integer.valueOf(color));
				symbolList.add(symbol);
				break;

			case 3:
			case 4:
			case 12:
				ILineSymbol lineSymbol = (ILineSymbol) symbol;
				if(symbol instanceof ISimpleLineSymbol)
				{
					ISimpleLineSymbol simpleLineSymbol = (ISimpleLineSymbol)symbol;
					symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0,simpleLineSymbol.getStyle(),simpleLineSymbol.getColor2());
				}
				else
				{
					symbol = new LineSymbol(lineSymbol.getWidth(), 0);
				}
				color = lineSymbol.getColor();

				colorList.add(Integer.valueOf(color));
				symbolList.add(symbol);
				break;

			case 5:
			case 10:
				IFillSymbol fillSymbol = (IFillSymbol) symbol;
				symbol = new FillSymbol(0,	new LineSymbol(fillSymbol.getOutline().getWidth(), 0));
				color = fillSymbol.getColor();

				colorList.add(Integer.valueOf(color));
				symbolList.add(symbol);
				break;
			}
		}
	}

	//使用汇集图层，即多个几何体○符号
	BlinkTask(MapControl owner,Vector geometries, ISymbol sourceSymbol,MapControl mapControl)
	{
		this.mapControl = mapControl;
		display = mapControl.getDisplay();

		remainingBlinks = 10;
		this.geometries = geometries;
		geometryList = null;
		symbolList = null;

		// The first element's type picks the one symbol copy used for every element; an empty
		// vector makes elementAt throw ArrayIndexOutOfBoundsException.
		geometry = (IGeometry) geometries.elementAt(0);
		geometryType = geometry.getGeometryType();

		switch (geometryType)
		{
		case 1:
		case 8:
			IMarkerSymbol markerSymbol = (IMarkerSymbol) sourceSymbol;

			if(sourceSymbol instanceof IPictureMarkerSymbol)
			{
				IPictureMarkerSymbol pictureSymbol = (IPictureMarkerSymbol)sourceSymbol;
				this.symbol = new PictureMarkerSymbol(
						markerSymbol.getSize(), markerSymbol.getAngle(),
						0, markerSymbol.getXOffset(),
						markerSymbol.getYOffset(), pictureSymbol.getPicture());
			}
			else
			{
				this.symbol = new MarkerSymbol(
						markerSymbol.getSize(), markerSymbol.getAngle(),
						0, markerSymbol.getXOffset(),
						markerSymbol.getYOffset());
			}
			color = markerSymbol.getColor();
			break;
		case 3:
		case 4:
		case 12:
			ILineSymbol lineSymbol = (ILineSymbol) sourceSymbol;
			if(sourceSymbol instanceof ISimpleLineSymbol)
			{
				ISimpleLineSymbol simpleLineSymbol = (ISimpleLineSymbol)sourceSymbol;
				this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0,simpleLineSymbol.getStyle(),simpleLineSymbol.getColor2());
			}
			else
			{
				this.symbol = new LineSymbol(lineSymbol.getWidth(), 0);
			}
			color = lineSymbol.getColor();
			break;

		case 5:
		case 10:
			IFillSymbol fillSymbol = (IFillSymbol) sourceSymbol;
			this.symbol = new FillSymbol(0,	new LineSymbol(fillSymbol.getOutline().getWidth(), 0));
			color = fillSymbol.getColor();
			break;
		}
	}

	@Override
	public void run()

	{
		// Pre-decrement: the tenth call brings the count to 0 and cancels, but still repaints
		// once; draw then returns at once, so that repaint draws no flash.
		if (--remainingBlinks == 0)
		{
			cancel();
		}

		currentColor = 0;
		if (normalState)
		{
			currentColor = mapControl.flashColor1;
		}
		else
		{
			currentColor = mapControl.flashColor2;
		}

		// Toggled after the color is picked, so draw sees the opposite state. With normalState
		// true, flashColor1 is chosen and picture markers then show the reverse picture.
		normalState = !normalState;
        mapControl.repaint();
	}

	public void draw(Canvas canvas)
	{
		if (remainingBlinks == 0)
		{
			return;
		}

		// The Display is shared with normal map drawing, so its canvas is swapped for the given
		// one and restored afterward; the cast requires the concrete Display class.
		Canvas previousCanvas = mapControl.getDisplay().getCanvas();
		((Display) mapControl.getDisplay()).setCanvas(canvas);

		// Only the list constructor fills symbolList; each of its geometries is drawn with its own
		// copy and stored color.
		if (symbolList != null)
		{
			int size = symbolList.size();
			for (int i = 0; i < size; i++)
			{
				drawGeometry(currentColor, (IGeometry) (geometryList.get(i)),
						(ISymbol) (symbolList.get(i)), ((Integer) colorList
								.get(i)).intValue());
			}
		}
		else
		{
			drawGeometry(currentColor, geometry, symbol, color);
		}

		((Display) mapControl.getDisplay()).setCanvas(previousCanvas);
	}

	private void drawGeometry(int currentColor, IGeometry geometry,
			ISymbol symbol, int originalColor)
	{
		// current keeps the incoming value because the parameter is overwritten next. With -1, the
		// stored original color is put back on the copy and nothing is drawn, except for picture
		// markers.
		int current = currentColor;
		if (currentColor == -1)
		{
			currentColor = originalColor;
			// Resetting here makes picture markers draw their normal picture when current is -1.
			normalState = true;
		}

		// geometries is set only by the third constructor; there the geometry argument supplies
		// just the type, and every element of geometries is drawn with the one symbol.
		if (geometries == null)
		{
			switch (geometry.getGeometryType())
			{
			case 1: // 点
			case 8:
				IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
				// Picture markers ignore color: they switch between picture and reverse picture by
				// normalState and draw even when current is -1.
				if(markerSymbol instanceof PictureMarkerSymbol)
				{
					if(normalState)
					{
						display.DrawImagePoint(geometry, ((IPictureMarkerSymbol) symbol).getPicture());
					}
					else
					{
						display.DrawImagePoint(geometry, ((IPictureMarkerSymbol) symbol).getReversePicture());
					}
					return;
				}
				markerSymbol.setColor(currentColor);
				if (current != -1)
				{
					display.DrawPoint(geometry, markerSymbol);
				}

				break;
			case 3: // 折线
			case 4:
			case 12:
				ILineSymbol lineSymbol = (ILineSymbol) symbol;
				lineSymbol.setColor(currentColor);
				if (current != -1)
				{
					if(lineSymbol instanceof SimpleLineSymbol)
					{
						display.DrawSimpleline(geometry, (ISimpleLineSymbol)lineSymbol);
					}
					else
					{
						display.DrawPolyline(geometry, lineSymbol);
					}
				}

				break;
			case 5: // 面／多边形
			case 10:
				IFillSymbol fillSymbol = (IFillSymbol) symbol;
				fillSymbol.setColor(currentColor);
				// The outline of the fill copy is recolored too, so fill and outline flash in the
				// same color.
				fillSymbol.getOutline().setColor(currentColor);
				if (current != -1)
				{
					display.DrawPolygon(geometry, fillSymbol);
				}
				break;
			}
		}
		else
		{
			switch (geometry.getGeometryType())
			{
			case 1:
			case 8:
				IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
				if(markerSymbol instanceof PictureMarkerSymbol)
				{
					if(normalState)
					{
						for(int i = 0; i < geometries.size(); i++)
						{
							display.DrawImagePoint((IGeometry)geometries.elementAt(i), ((IPictureMarkerSymbol) symbol).getPicture());
						}
					}
					else
					{
						for(int i = 0; i < geometries.size(); i++)
						{
							display.DrawImagePoint((IGeometry)geometries.elementAt(i), ((IPictureMarkerSymbol) symbol).getReversePicture());
						}
					}

					return;
				}
				markerSymbol.setColor(currentColor);
				if (current != -1)
				{
					for(int i = 0; i < geometries.size(); i++)
					{
						display.DrawPoint((IGeometry)geometries.elementAt(i), markerSymbol);
					}
				}
				break;
			case 3:
			case 4:
			case 12:
				ILineSymbol lineSymbol = (ILineSymbol) symbol;
				lineSymbol.setColor(currentColor);
				if (current != -1)
				{
					if(lineSymbol instanceof SimpleLineSymbol)
					{
						for(int i = 0; i < geometries.size(); i++)
						{
							display.DrawSimpleline((IGeometry)geometries.elementAt(i), (ISimpleLineSymbol)lineSymbol);
						}
					}
					else
					{
						for(int i = 0; i < geometries.size(); i++)
						{
							display.DrawPolyline((IGeometry)geometries.elementAt(i), lineSymbol);
						}
					}
				}
				break;
			case 5:
			case 10:
				IFillSymbol fillSymbol = (IFillSymbol) symbol;
				fillSymbol.setColor(currentColor);
				fillSymbol.getOutline().setColor(currentColor);
				if (current != -1)
				{
					for(int i = 0; i < geometries.size(); i++)
					{
						display.DrawPolygon((IGeometry)geometries.elementAt(i), fillSymbol);
					}
				}
				break;
			}
		}
	}

	/**
	 * Delegates to TimerTask.cancel, which returns true when it prevents one or more scheduled
	 * runs.
	 */
	@Override
	public boolean cancel()
	{
		return super.cancel();
	}
}
