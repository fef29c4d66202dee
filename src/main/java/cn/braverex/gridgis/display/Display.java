/*
 * Draws map features onto an Android Canvas and places text labels so they do not overlap. Single
 * points go through displayTransformation.fromMapPoint. Whole line strings and rings go through
 * newTransform.toScreenPoints, which returns the point count in slot 0 followed by x,y pairs;
 * beginDraw refreshes newTransform from displayTransformation. Before drawing a label, the code
 * asks a ScreenGrid whether the screen area is occupied with getGrid, then marks the drawn box
 * with setGrid; the layer-keyed label overload also records each label as a DrawElement, so
 * clearGrid with offsets can shift, keep, redraw or drop it after the view moves. screenGrid, the
 * device size and fontSize are set only by setDisplayTransformation, so it has to run before any
 * labelling or grid call, and one Paint is shared by every method, so its colour, style and width
 * carry over from call to call.
 */
package cn.braverex.gridgis.display;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.indexing.GridID;
import cn.braverex.gridgis.indexing.ScreenGrid;
import cn.braverex.gridgis.util.Image;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class Display implements IDisplay {
	/**
	 * Target of every draw call except the DrawPolyline overload that takes its own Canvas;
	 * setCanvas swaps it without touching the grid or the label tables.
	 */
	private Canvas canvas;
	/**
	 * Shared by all drawing and by measureText, so its text size decides label widths; clearGrid
	 * with offsets changes that size to each stored layer's font size.
	 */
	private Paint paint;
	/**
	 * Records which screen areas already hold labels or reserved point boxes, and stays null until
	 * setDisplayTransformation creates it. Its GridID values carry the screen x in gridy and the
	 * screen y in gridx, as the label code reads them.
	 */
	private ScreenGrid screenGrid;

	/**
	 * The value 2 puts point labels centred below the point; any other value puts them right of
	 * the point and, if that box is taken, left of it.
	 */
	private int labelLocation = 0;
	private int labelColor;
	/**
	 * Side of one character box in pixels, used for label heights, character spacing along lines
	 * and the inner and outer margins; set from a measured character width or from setLabelSize.
	 */
	private int fontSize;
	/**
	 * Taken from the device frame's maximum x and y; clipPolyline and the margin bounds use them.
	 */
	private int deviceWidth, deviceHeight;

	/**
	 * Device frame shrunk by half a font size on every side; clearGrid with offsets keeps labels
	 * wholly inside it before a pan without drawing them again.
	 */
	private int innerMinX, innerMinY, innerMaxX, innerMaxY;
	/**
	 * Device frame grown by half a font size on every side; after a pan, stored labels with no
	 * part inside it are dropped.
	 */
	private int outerMinX, outerMinY, outerMaxX, outerMaxY;
	public static final int DEFAULT_FONT_SIZE = 16;

	/**
	 * Overwritten for each feature in fillGrid, so one instance serves the whole loop.
	 */
	private IPoint scratchPoint = new Point();
	/**
	 * Maps a layer key, boxed to Integer, to a Hashtable from feature oid to the DrawElement
	 * placed for that feature.
	 */
	private Hashtable labelTables = new Hashtable();

	/**
	 * Paths queued by the batched polyline methods; they are merged into one Path and drawn when
	 * the 100th arrives or when flushBatch runs.
	 */
	private Path[] pathBuffer = new Path[100];
	private int pathCount = 0;

	/**
	 * x,y pairs of one-point lines from the batched methods; drawn as points once 2000 floats,
	 * that is 1000 points, are held or when flushBatch runs.
	 */
	private float[] pointBuffer = new float[2000];
	private int pointCount = 0;
	/**
	 * Distance in list positions between the cells picked for consecutive characters along a line;
	 * kept equal to fontSize.
	 */
	private int labelStep;
	private NewDisplayTransformation newTransform;
	/**
	 * Held as the concrete class, so handing any other IDisplayTransformation to the constructor
	 * or the setter throws ClassCastException.
	 */
	private DisplayTransformation displayTransformation;

	public void setLabelLocation(int location) {
	    this.labelLocation = location;
	}

	@Override
	public Canvas getCanvas() {
		return canvas;
	}

	public void setCanvas(Canvas c) {
		this.canvas = c;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Sets up only the paint and newTransform; screenGrid, the device size and fontSize stay unset
	 * until setDisplayTransformation runs.
	 */
	public Display(Canvas canvas, IDisplayTransformation trans) {
		this.canvas = canvas;
		displayTransformation = (DisplayTransformation)trans;

		// setFlags replaces the flags given to the constructor, leaving anti-aliasing as the only
		// flag.
		paint = new Paint(0);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(DEFAULT_FONT_SIZE);
		newTransform = new NewDisplayTransformation();
	}

	@Override
	public void setLabelColor(int color) {
		labelColor = color;
	}

	/**
	 * Reserves a square around every feature of a point layer so later labels avoid the point
	 * symbols; other shape types return at once. Each point is transformed to the screen, snapped
	 * to its grid cell, and a box reaching s pixels to each side of the cell is marked taken.
	 */
	@Override
	public final void fillGrid(IFeatureClass featureclass, int space) {
		if (featureclass.getShapeType() != 1)
			return;
		GridID grid = null;
		int featureCount = featureclass.getFeatureCount();
		// Integer halving: space 10 gives s 5 and a 10-pixel box, space 9 gives s 4 and an 8-pixel
		// box.
		int s = space / 2;
		for (int index = 0; index < featureCount; index++) {
			IFeature feature = featureclass.getFeature(index);
			displayTransformation.fromMapPoint((IPoint) feature.getShape(), scratchPoint);
			grid = screenGrid.ptIndex(scratchPoint);
			// gridy is the horizontal coordinate and gridx the vertical one, so the box runs from
			// (gridy - s, gridx - s) to (gridy + s, gridx + s).
			screenGrid.setGrid(true, grid.gridy - s, grid.gridx - s, grid.gridy + s,
					grid.gridx + s);
		}
	}

	/**
	 * Empties the grid and every layer table but keeps the tables themselves, so the next
	 * layer-keyed label pass places every feature afresh.
	 */
	@Override
	public final void clearGrid() {
		screenGrid.clearGrid();

		Enumeration e = labelTables.elements();
		while (e.hasMoreElements())
			((Hashtable) e.nextElement()).clear();
	}

	/**
	 * Moves stored labels by (xoff, yoff) after the view shifts and rebuilds the grid from them.
	 * The grid is emptied and two rectangles anchored at (xoff, yoff) are marked taken. Each
	 * stored label is then shifted in place: one wholly inside the inner bounds before the shift
	 * is only re-registered, one still reaching the outer bounds is redrawn with its halo and
	 * registered, and one outside the outer bounds is removed from its table.
	 */
	@Override
	public final void clearGrid(int xoff, int yoff, int w, int h) {
		screenGrid.clearGrid();
		screenGrid.setGrid(true, xoff, yoff, xoff + w, fontSize);
		screenGrid.setGrid(true, xoff, yoff, fontSize, yoff + h);

		paint.setStyle(Paint.Style.FILL);
		DrawElement element;
		Hashtable layerLabeltable;
		Iterator iter;
		Enumeration e = labelTables.elements();
		while (e.hasMoreElements()) {
			layerLabeltable = (Hashtable) e.nextElement();
			if (layerLabeltable.isEmpty())
				continue;
			// One table holds one text size, so the first element sets the paint size for the
			// whole layer.
			paint.setTextSize(((DrawElement) layerLabeltable.elements()
					.nextElement()).fontSize);
			// An explicit iterator is used because iter.remove is how an entry leaves the
			// Hashtable while it is being walked.
			iter = layerLabeltable.entrySet().iterator();
			while (iter.hasNext()) {
				element = (DrawElement) ((Map.Entry) iter.next()).getValue();
				// Line labels keep one screen x,y pair per character cell in pathPoints; point and
				// polygon labels keep one baseline-left point in x and y.
				if (element.hasPath) {
					int ptCount = element.pathPoints.size() / 2;
					boolean touchedEdge = false, needremove = true;
					int px, py;
					for (int i = 0; i < ptCount; i++) {
						px = ((Integer) element.pathPoints.elementAt(i << 1)).intValue();
						py = ((Integer) element.pathPoints.elementAt((i << 1) + 1)).intValue();
						// Tests the unshifted point against the inner bounds, treating the
						// character box as fontSize wide to the right and fontSize high above it.
						// Example with fontSize 16 on a 480-pixel-wide device: innerMaxX is 472,
						// so px 465 gives 481 > 472 and marks the label as touching the edge.
						if (px < innerMinX || py - element.fontSize < innerMinY
								|| px + element.fontSize > innerMaxX || py > innerMaxY) {
							touchedEdge = true;
						}
						// The shifted values are written back, so the element holds its new
						// position for the next pan; set autoboxes the int.
						px += xoff;
						py += yoff;
						element.pathPoints.set(i << 1, px);
						element.pathPoints.set((i << 1) + 1, py);
						// One character box overlapping the outer bounds after the shift is enough
						// to keep the whole label.
						if (px <= outerMaxX && py - element.fontSize <= outerMaxY
								&& px + element.fontSize >= outerMinX
								&& py >= outerMinY)
							needremove = false; //如果有一个可见就不去移除
					}
					if (needremove) {
						iter.remove();
						continue;
					}
					if (!touchedEdge) { // 如果所有点都在可见区域则加入标注索引
						// Registers each shifted box centred on its stored point, the same box the
						// first placement marked.
						for (int m = 0; m < ptCount; m++) {
							int idx = ((Integer) element.pathPoints.elementAt(m << 1)).intValue()
									- element.fontSize / 2;
							int idy = ((Integer) element.pathPoints.elementAt((m << 1) + 1)).intValue()
									+ element.fontSize / 2;
							screenGrid.setGrid(true, idx, idy - element.fontSize,
									idx + element.fontSize, idy);
						}
						continue;
					}
					for (int m = 0; m < ptCount; m++) { // 重画标注
						int idx = ((Integer) element.pathPoints.elementAt(m << 1)).intValue()
								- element.fontSize / 2;
						int idy = ((Integer) element.pathPoints.elementAt((m << 1) + 1)).intValue()
								+ element.fontSize / 2;
						// Per-character labels are rotated about each character's own point and
						// only the m-th character is drawn there; whole-string labels are drawn
						// once after this loop.
						if (element.perCharacter) {
							canvas.save();
							// The angle is in degrees.
							canvas.rotate((float) element.angle,
									((Integer) element.pathPoints.elementAt(m << 1))
											.intValue(), ((Integer) element.pathPoints
											.elementAt((m << 1) + 1)).intValue());
							// White copies shifted one pixel left, up, down and right form a halo,
							// and the label colour is drawn last on top; every label draw in this
							// class uses this five-pass pattern.
							paint.setColor(0xffffffff);
							canvas.drawText(element.text, m, m + 1, idx - 1,
									idy, paint);
							canvas.drawText(element.text, m, m + 1, idx,
									idy - 1, paint);
							canvas.drawText(element.text, m, m + 1, idx,
									idy + 1, paint);
							canvas.drawText(element.text, m, m + 1, idx + 1,
									idy, paint);
							paint.setColor(element.color);
							canvas.drawText(element.text, m, m + 1, idx, idy,
									paint);
							canvas.restore();
						}
						screenGrid.setGrid(true, idx, idy - element.fontSize,
								idx + element.fontSize, idy);
					}
					// A whole-string label is drawn once, rotated about its first stored point,
					// while all its character cells were registered in the loop above.
					if (!element.perCharacter) {
						int idx = ((Integer) element.pathPoints.elementAt(0)).intValue()
								- element.fontSize / 2;
						int idy = ((Integer) element.pathPoints.elementAt(1)).intValue()
								+ element.fontSize / 2;
						canvas.save();
						canvas.rotate((float) element.angle,
								((Integer) element.pathPoints.elementAt(0)).intValue(),
								((Integer) element.pathPoints.elementAt(1)).intValue());
						paint.setColor(0xffffffff);
						canvas.drawText(element.text, idx - 1, idy, paint);
						canvas.drawText(element.text, idx, idy - 1, paint);
						canvas.drawText(element.text, idx, idy + 1, paint);
						canvas.drawText(element.text, idx + 1, idy, paint);
						paint.setColor(element.color);
						canvas.drawText(element.text, idx, idy, paint);
						canvas.restore();
					}
				} else {
					// Measured at the size set from the table's first element, which is the size
					// all labels of this layer were placed with.
					int textWidth = (int) paint.measureText(element.text);

					// For point and polygon labels, x and y are the baseline-left corner, and the
					// box extends fontSize pixels above the baseline.
					if (element.x >= innerMinX
							&& element.y - element.fontSize >= innerMinY
							&& element.x + textWidth <= innerMaxX
							&& element.y <= innerMaxY) {
						// Fully inside the inner bounds before the pan: the label is shifted and
						// re-registered but not drawn again.
						element.x += xoff;
						element.y += yoff;
						screenGrid.setGrid(true, element.x, element.y - element.fontSize,
								element.x + textWidth, element.y);
						continue;
					}
					element.x += xoff;
					element.y += yoff;
					int x = element.x;
					int y = element.y;
					// Still overlapping the outer bounds: redrawn at the shifted spot and
					// registered.
					if (x <= outerMaxX && y - element.fontSize <= outerMaxY
							&& x+textWidth >= outerMinX
							&& y >= outerMinY) {
						paint.setColor(0xffffffff);
						canvas.drawText(element.text, x - 1, y, paint);
						canvas.drawText(element.text, x, y - 1, paint);
						canvas.drawText(element.text, x, y + 1, paint);
						canvas.drawText(element.text, x + 1, y, paint);
						paint.setColor(element.color);
						canvas.drawText(element.text, x, y, paint);
						screenGrid.setGrid(true, x, y - element.fontSize, x + textWidth, y);
						continue;
					}
					// Entirely outside the outer bounds: forgotten, so a later label pass may
					// place this feature again.
					iter.remove();
				}
			}
		}
	}

	/**
	 * Labels every part of a multi-line feature through labelLine; labelType -1 selects the
	 * feature name, any other value the field with that index, and missing or empty text draws
	 * nothing. Parts placed here are not recorded in any layer table.
	 */
	@Override
	public void labelFeature(IFeature feature, int labelType) {
		String text = labelType == -1 ? feature.getName() : feature.getValue(labelType);
		if (text == null || text.length() == 0)
			return;
		// Cast without a check; label calls this only when the geometry type is 12.
		MultiLineString mpl = (MultiLineString) feature.getShape();
		for (int i = 0; i < mpl.getNumGeometries(); i++)
			labelLine((LineString) mpl.getGeometry(i), text);
	}

	/**
	 * Labels all features of one layer and records each placed label in the table for layerKey,
	 * keyed by feature oid. Features already in that table are skipped, so after clearGrid with
	 * offsets only features whose labels were dropped or never placed are tried again. fieldIndex
	 * -1 selects the feature name; a null class or a fieldIndex past the field count returns
	 * without drawing. Any exception is printed and ends the pass, leaving the remaining features
	 * unlabelled.
	 */
	@Override
	public void label(IFeatureClass featureclass, int fieldIndex, int repeat,
			int layerKey) {
		if (featureclass == null
				|| (fieldIndex != -1 && (fieldIndex >= featureclass.getFields().length)))
			return;

		// The int key is autoboxed to Integer, matching the keys put here.
		Hashtable layerLabeltable = (Hashtable) labelTables.get(layerKey);
		if (layerLabeltable == null) {
			layerLabeltable = new Hashtable();
			labelTables.put(layerKey, layerLabeltable);
		}
		try {
			paint.setColor(labelColor);
			paint.setStyle(Paint.Style.FILL);
			switch (featureclass.getShapeType()) {
			// Shape type 1: the shape is cast to IPoint and the label is placed beside it.
			case 1: {
				int fcount = featureclass.getFeatureCount();
				IFeature feature;
				String text;
				IPoint screenPoint = new Point();
				for (int idx = 0; idx < fcount; idx++) {
					feature = featureclass.getFeature(idx);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;
					// Already placed in this layer, for example kept by clearGrid with offsets, so
					// it is not drawn a second time.
					if (layerLabeltable.get(feature.getOid()) != null)
						continue;
					displayTransformation.fromMapPoint((IPoint) feature.getShape(), screenPoint);
					int textWidth = (int) paint.measureText(text);
					// Below the point, centred: with the point at (100, 200), text width 40,
					// fontSize 16 and repeat 10, x is 80 and the baseline y is 221, so the box
					// spans 80..120 by 205..221.
					if (labelLocation == 2) {
						int x = (int) screenPoint.getX() - textWidth / 2;
						int y = (int) screenPoint.getY() + fontSize + repeat/2;
						// getGrid reports whether any part of the box is taken; the label is drawn
						// only when the box is free.
						if (!screenGrid.getGrid(x, y - fontSize, x + textWidth, y)) {
							paint.setColor(0xffffffff);
							canvas.drawText(text, x - 1, y, paint);
							canvas.drawText(text, x, y - 1, paint);
							canvas.drawText(text, x, y + 1, paint);
							canvas.drawText(text, x + 1, y, paint);
							paint.setColor(labelColor);
							canvas.drawText(text, x, y, paint);
							screenGrid.setGrid(true, x, y - fontSize, x + textWidth,
									y);
							// x and y are the baseline-left corner, the point clearGrid later
							// shifts and tests.
							layerLabeltable.put(feature.getOid(),
									new DrawElement(this, x, y, text, fontSize, labelColor));
						}
					} else {
						// Right of the point with the box centred vertically: point (100, 200),
						// repeat 10 and fontSize 16 give x 105 and baseline 208, so the box top is
						// 192.
						int x = (int) screenPoint.getX() + repeat/2;
						int y = (int) screenPoint.getY() + fontSize/2;
						if (!screenGrid.getGrid(x, y - fontSize, x + textWidth,
								y)) {
							paint.setColor(0xffffffff);
							canvas.drawText(text, x - 1, y, paint);
							canvas.drawText(text, x, y - 1, paint);
							canvas.drawText(text, x, y + 1, paint);
							canvas.drawText(text, x + 1, y, paint);
							paint.setColor(labelColor);
							canvas.drawText(text, x, y, paint);
							screenGrid.setGrid(true, x, y - fontSize, x + textWidth,
									y);
							layerLabeltable.put(feature.getOid(),
									new DrawElement(this, x, y, text, fontSize, labelColor));
						} else {
							// Right side taken: the box is moved so it ends repeat/2 pixels left
							// of the point, e.g. x 55 for width 40 at point x 100 with repeat 10.
							x = (int) screenPoint.getX() - repeat/2 - textWidth;
							y = (int) screenPoint.getY() + fontSize/2;
							if (!screenGrid.getGrid(x, y - fontSize,
									x + textWidth, y)) {
								paint.setColor(0xffffffff);
								canvas.drawText(text, x - 1, y, paint);
								canvas.drawText(text, x, y - 1, paint);
								canvas.drawText(text, x, y + 1, paint);
								canvas.drawText(text, x + 1, y, paint);
								paint.setColor(labelColor);
								canvas.drawText(text, x, y, paint);
								screenGrid.setGrid(true, x, y - fontSize, x
										+ textWidth, y);
								layerLabeltable.put(feature.getOid(),
										new DrawElement(this, x, y, text, fontSize, labelColor));
							}
						}
					}
				}
			}
				break;

			// Shape type 3: each line is labelled along its own screen path, one character cell at
			// a time.
			case 3:
				int fcount = featureclass.getFeatureCount();
				IFeature feature;
				String text;
				IGeometry shape;
				LineString pl;
				for (int idx = 0; idx < fcount; idx++) {
					feature = featureclass.getFeature(idx);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;
					shape = feature.getShape();
					// Geometry type 12 is a multi-line; it is labelled part by part through
					// labelFeature and not recorded in this table.
					if (shape.getGeometryType() == 12) {
						labelFeature(feature, fieldIndex);
						continue;
					}
					if (layerLabeltable.get(feature.getOid()) != null)
						continue;

					pl = (LineString) shape;

					// Slot 0 holds the point count; fewer than two points cannot carry a label.
					float[] screenCoords = newTransform.toScreenPoints(pl);
					int count = (int) screenCoords[0];
					if (count < 2)
						continue;

					int textlen = text.length();

					// Each element is a run of IPoints inside the device frame; every run is tried
					// on its own, and since all runs share the feature oid, the table keeps only
					// the element of the last run placed.
					Vector plotLines = clipPolyline(screenCoords);
					for (int pc = 0; pc < plotLines.size(); pc++) {
						// each piece starts from the whole text; a blocked piece leaves it counted down
						textlen = text.length();
						Vector cellIDs = (Vector) plotLines.elementAt(pc);
						// A quick cell count before the cell list is built: with 3 characters and
						// labelStep 16, the run needs more than 48 cells.
						if (screenGrid.getPlIndexNodeCount(cellIDs) <= textlen
								* labelStep)
							continue;
						// Builds the list of GridIDs along the run; the size test is repeated on
						// the real list, and a null list skips the run.
						cellIDs = screenGrid.plIndex(cellIDs);
						if (cellIDs == null
								|| cellIDs.size() <= text.length() * labelStep)
							continue;
						// latin letters or digits are drawn as one rotated string instead of per character
						boolean wholeString = false;
						char chars[] = text.toCharArray();
						for (int i = 0; i < textlen; i++) {
							if (('a' <= chars[i] && chars[i] <= 'z')
									|| ('A' <= chars[i] && chars[i] <= 'Z')
									|| ('0' <= chars[i] && chars[i] <= '9')) {
								wholeString = true;
								break;
							}
						}

						// Cells picked for the characters, in walk order.
						Vector charCells = new Vector(text.length());
						boolean blocked = false;
						int id = 0, ix = 0, iy = 0;
						GridID gid, gid2;
						gid = (GridID) cellIDs.elementAt(id);
						gid2 = (GridID) cellIDs.elementAt(cellIDs.size() - 1);
						// The axis with the larger spread between the first and last cell decides
						// the walk direction, and the text is centred on the middle of the list.
						// With 200 cells, 3 characters and labelStep 16, a forward walk starts at
						// 100 - 16 = 84 and takes 84, 100, 116, while a backward walk starts at
						// 116 and takes 116, 100, 84.
						if (Math.abs(gid2.gridy - gid.gridy) > Math.abs(gid2.gridx
								- gid.gridx)) {
							// The run goes from right to left on screen, so the walk steps
							// backward through the list.
							if (gid.gridy > gid2.gridy) {
								id = (cellIDs.size() / 2)
										+ (int) ((textlen - 1) / 2.0F * labelStep);
								// textlen counts down the characters still to place and is reset
								// from charCells afterwards. The walk stops early if the cell
								// list runs out. If any character box is already taken, blocked
								// is set and the whole piece is skipped.
								while (id >= 0 && --textlen >= 0) {
									gid = (GridID) cellIDs.elementAt(id);
									ix = gid.gridy - fontSize/2;
									iy = gid.gridx + fontSize/2;
									if (blocked = screenGrid.getGrid(ix, iy
											- fontSize, ix + fontSize, iy))
										break;
									charCells.addElement(gid);
									id -= labelStep;
								}
							} else {
								id = (cellIDs.size() / 2)
										- (int) ((text.length() - 1) / 2.0F * labelStep);
								while (id < cellIDs.size() && --textlen >= 0) {
									gid = (GridID) cellIDs.elementAt(id);
									ix = gid.gridy - fontSize/2;
									iy = gid.gridx + fontSize/2;
									if (blocked = screenGrid.getGrid(ix, iy
											- fontSize, ix + fontSize, iy))
										break;
									charCells.addElement(gid);
									id += labelStep;
								}
							}
						} else {
							// The run goes upward on screen, so the walk steps backward through
							// the list.
							if (gid.gridx > gid2.gridx) {
								id = (cellIDs.size() / 2)
										+ (int) ((text.length() - 1) / 2.0F * labelStep);
								while (id >= 0 && --textlen >= 0) {
									gid = (GridID) cellIDs.elementAt(id);
									ix = gid.gridy - fontSize/2;
									iy = gid.gridx + fontSize/2;
									if (blocked = screenGrid.getGrid(ix, iy
											- fontSize, ix + fontSize, iy))
										break;
									charCells.addElement(gid);
									id -= labelStep;
								}
							} else {
								id = (cellIDs.size() / 2)
										- (int) ((text.length() - 1) / 2.0F * labelStep);
								while (id < cellIDs.size() && --textlen >= 0) {
									gid = (GridID) cellIDs.elementAt(id);
									ix = gid.gridy - fontSize/2;
									iy = gid.gridx + fontSize/2;
									if (blocked = screenGrid.getGrid(ix, iy
											- fontSize, ix + fontSize, iy))
										break;
									charCells.addElement(gid);
									id += labelStep;
								}
							}
						}
						// Drawn only when no character box was taken. A walk cut short by the list
						// end still draws the cells it collected, and the walk's first cell is
						// always collected unless blocked, so charCells is not empty here.
						if (!blocked) {
							// From here textlen is the number of picked cells, which can be
							// smaller than the text length.
							textlen = charCells.size();
							gid = (GridID) charCells.get(0);
							gid2 = (GridID) charCells.get(textlen - 1);
							// Slope from the first to the last position, in degrees, with gridy as
							// x and gridx as y. atan keeps it within -90..90 so text is never
							// upside down. A vertical run gives plus or minus 90 because the
							// double division yields infinity. Example: dx 10, dy 10 gives 45.
							// A single position has no slope and gives 0.
							double angle = textlen < 2 ? 0 : Math.atan((double) (gid2.gridx - gid.gridx)
									/ (gid2.gridy - gid.gridy))
									/ Math.PI * 180;
							// When the first cell lies right of and above the last, the order is
							// reversed so characters run from the other end; reversing flips the
							// sign of both differences, so the angle computed above still holds.
							if ((gid.gridy > gid2.gridy)
									&& (gid.gridx < gid2.gridx)) {
								Collections.reverse(charCells);
							}

							// Collects the picked cell centres as boxed x,y pairs for the
							// DrawElement.
							Vector paths = new Vector();
							for (int m = 0; m < textlen; m++) {
								gid = (GridID) charCells.elementAt(m);
								ix = gid.gridy - fontSize/2;
								iy = gid.gridx + fontSize/2;
								paint.setColor(0xffffffff);
								// The m-th character goes to the m-th cell; m never passes the
								// text length because textlen is at most that length.
								String ch = text.substring(m, m + 1);
								// Per-character drawing: each character is rotated about its own
								// cell centre, and with angle 0 the save and rotate are skipped.
								if (!wholeString) {
									if (angle != 0) {
										canvas.save();
										canvas.rotate((float) angle,
												gid.gridy, gid.gridx);
									}
									canvas.drawText(ch, ix - 1, iy, paint);
									canvas.drawText(ch, ix, iy - 1, paint);
									canvas.drawText(ch, ix, iy + 1, paint);
									canvas.drawText(ch, ix + 1, iy, paint);
									paint.setColor(labelColor);
									canvas.drawText(ch, ix, iy, paint);
									if (angle != 0)
										canvas.restore();
								}
								// Every picked cell is reserved, also for whole-string labels,
								// which are drawn once further down.
								screenGrid.setGrid(true, ix, iy - fontSize,
										ix + fontSize, iy);
								paths.addElement(new Integer(gid.gridy));
								paths.addElement(new Integer(gid.gridx));
							}
							// perCharacter is the opposite of wholeString; clearGrid uses it to
							// choose between redrawing characters one by one or the string once.
							layerLabeltable.put(feature.getOid(),
									new DrawElement(this, paths, !wholeString, angle,
											text, fontSize, labelColor));
							// The whole string starts at the first cell's box and is rotated about
							// that cell's centre, so its drawn length follows the text width
							// rather than the reserved cells.
							if (wholeString) {
								gid = (GridID) charCells.elementAt(0);
								ix = gid.gridy - fontSize/2;
								iy = gid.gridx + fontSize/2;
								paint.setColor(0xffffffff);
								if (angle != 0) {
									canvas.save();
									canvas
											.rotate((float) angle,
													gid.gridy, gid.gridx);
								}
								canvas.drawText(text, ix - 1, iy, paint);
								canvas.drawText(text, ix, iy - 1, paint);
								canvas.drawText(text, ix, iy + 1, paint);
								canvas.drawText(text, ix + 1, iy, paint);
								paint.setColor(labelColor);
								canvas.drawText(text, ix, iy, paint);
								if (angle != 0)
									canvas.restore();
							}
							charCells.removeAllElements();
						}
					}
				}
				break;
			// Shape type 5: the label is centred on the centre of the feature's extent. fcount,
			// feature and text are the variables declared under case 3, since all cases of the
			// switch share one scope.
			case 5: {
				fcount = featureclass.getFeatureCount();
				feature = null;
				text = null;
				IPoint center;
				GridID gridid;
				int px, py;

				for (int fi = 0; fi < fcount; fi++) {
					feature = featureclass.getFeature(fi);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;

					if (layerLabeltable.get(feature.getOid()) != null)
						continue;

					IEnvelope env = feature.getExtent();
					center = new Point();
					// The midpoint of the extent in map units is transformed to the screen.
					displayTransformation.fromMapPoint((env.getXMin() + env
							.getXMax())
							/ 2, (env.getYMin() + env.getYMax()) / 2, center);

					// Snapped to its grid cell; the box is centred horizontally on the cell's x
					// and vertically around its y.
					gridid = screenGrid.ptIndex(center);
					px = gridid.gridy - (int) paint.measureText(text) / 2;
					py = gridid.gridx + fontSize/2;

					if (screenGrid.getGrid(px, py - fontSize, px
							+ (int) paint.measureText(text), py)) {
						continue;
					}

					paint.setColor(0xffffffff);
					canvas.drawText(text, px - 1, py, paint);
					canvas.drawText(text, px, py - 1, paint);
					canvas.drawText(text, px, py + 1, paint);
					canvas.drawText(text, px + 1, py, paint);
					paint.setColor(labelColor);
					canvas.drawText(text, px, py, paint);

					screenGrid.setGrid(true, px, py - fontSize, px
							+ (int) paint.measureText(text), py);

					layerLabeltable.put(feature.getOid(),
							new DrawElement(this, px, py, text, fontSize, labelColor));
				}
			}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places labels exactly as the layer-keyed overload does but records nothing, so clearGrid
	 * with offsets cannot carry these labels and features are never skipped for having been
	 * labelled before. Line features go through labelLine.
	 */
	@Override
	public void label(IFeatureClass featureclass, int fieldIndex, int repeat) {
		if (featureclass == null
				|| (fieldIndex != -1 && (fieldIndex >= featureclass.getFields().length)))
			return;

		try {
			paint.setColor(labelColor);
			paint.setStyle(Paint.Style.FILL);
			switch (featureclass.getShapeType()) {
			case 1: {
				int fcount = featureclass.getFeatureCount();
				IFeature feature;
				String text;
				IPoint screenPoint = new Point();
				for (int idx = 0; idx < fcount; idx++) {
					feature = featureclass.getFeature(idx);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;
					displayTransformation.fromMapPoint((IPoint) feature.getShape(), screenPoint);
					screenGrid.ptIndex(screenPoint);

					int textWidth = (int) paint.measureText(text);
					if (labelLocation == 2) {
						int x = (int) screenPoint.getX() - textWidth/2;
						int y = (int) screenPoint.getY() + fontSize+ repeat/2;
						if (!screenGrid.getGrid(x, y - fontSize, x + textWidth, y)) {
							paint.setColor(0xffffffff);
							canvas.drawText(text, x - 1, y, paint);
							canvas.drawText(text, x, y - 1, paint);
							canvas.drawText(text, x, y + 1, paint);
							canvas.drawText(text, x + 1, y, paint);
							paint.setColor(labelColor);
							canvas.drawText(text, x, y, paint);
							screenGrid.setGrid(true, x, y - fontSize, x + textWidth,
									y);
						}
					} else {
						int x = (int) screenPoint.getX() + repeat/2;
						int y = (int) screenPoint.getY() + fontSize/2;
						if (!screenGrid.getGrid(x, y - fontSize, x + textWidth,
								y)) {
							paint.setColor(0xffffffff);
							canvas.drawText(text, x - 1, y, paint);
							canvas.drawText(text, x, y - 1, paint);
							canvas.drawText(text, x, y + 1, paint);
							canvas.drawText(text, x + 1, y, paint);
							paint.setColor(labelColor);
							canvas.drawText(text, x, y, paint);
							screenGrid.setGrid(true, x, y - fontSize, x + textWidth,
									y);
						} else {
							x = (int) screenPoint.getX() - repeat/2 - textWidth;
							y = (int) screenPoint.getY() + fontSize/2;
							if (!screenGrid.getGrid(x, y - fontSize,
									x + textWidth, y)) {
								paint.setColor(0xffffffff);
								canvas.drawText(text, x - 1, y, paint);
								canvas.drawText(text, x, y - 1, paint);
								canvas.drawText(text, x, y + 1, paint);
								canvas.drawText(text, x + 1, y, paint);
								paint.setColor(labelColor);
								canvas.drawText(text, x, y, paint);
								screenGrid.setGrid(true, x, y - fontSize, x
										+ textWidth, y);
							}
						}
					}
				}
			}
				break;

			case 3:
				int fcount = featureclass.getFeatureCount();
				IFeature feature;
				String text;
				IGeometry shape;
				LineString pl;
				for (int idx = 0; idx < fcount; idx++) {
					feature = featureclass.getFeature(idx);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;
					shape = feature.getShape();
					if (shape.getGeometryType() == 12) {
						labelFeature(feature, fieldIndex);
						continue;
					}

					pl = (LineString) shape;

					labelLine(pl, text);
				}
				break;
			// Polygon labels are centred on the extent's centre, as in the layer-keyed overload.
			case 5: {
				fcount = featureclass.getFeatureCount();
				feature = null;
				text = null;
				IPoint center;
				GridID gridid;
				int px, py;

				for (int fi = 0; fi < fcount; fi++) {
					feature = featureclass.getFeature(fi);
					if (fieldIndex == -1)
						text = feature.getName();
					else
						text = feature.getValue(fieldIndex);
					if (text == null || text.length() == 0)
						continue;
					IEnvelope env = feature.getExtent();
					center = new Point();
					displayTransformation.fromMapPoint((env.getXMin() + env
							.getXMax())
							/ 2, (env.getYMin() + env.getYMax()) / 2, center);

					gridid = screenGrid.ptIndex(center);
					px = gridid.gridy - (int) paint.measureText(text) / 2;
					py = gridid.gridx + fontSize/2;
					if (screenGrid.getGrid(px, py - fontSize, px + (int) paint.measureText(text),
							py)) {
						continue;
					}
					paint.setColor(0xffffffff);
					canvas.drawText(text, px - 1, py, paint);
					canvas.drawText(text, px, py - 1, paint);
					canvas.drawText(text, px, py + 1, paint);
					canvas.drawText(text, px + 1, py, paint);
					paint.setColor(labelColor);
					canvas.drawText(text, px, py, paint);
					screenGrid.setGrid(true, px, py - fontSize, px
							+ (int) paint.measureText(text), py);
				}
			}
				break;
			} 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Labels one line along its screen path, in the cells of the screen grid that are still free.
	 */
	private void labelLine(LineString pl, String text) {
		// Runs the same cell walk as the line case of the layer-keyed label, drawing and marking
		// the grid without storing a DrawElement.
		float[] screenCoords = newTransform.toScreenPoints(pl);
		int count = (int) screenCoords[0];
		if (count < 2)
			return;
		
		int textlen = text.length();

		// Every clipped run is tried separately, so a line crossing the frame several times can
		// get several labels.
		Vector plotLines = clipPolyline(screenCoords);
		for (int pc = 0; pc < plotLines.size(); pc++) {
			textlen = text.length();
			Vector cellIDs = (Vector) plotLines.elementAt(pc);
			if (screenGrid.getPlIndexNodeCount(cellIDs) <= textlen
					* labelStep)
				continue;
			cellIDs = screenGrid.plIndex(cellIDs);
			if (cellIDs == null
					|| cellIDs.size() <= text.length() * labelStep)
				continue;
			// latin letters or digits are drawn as one rotated string instead of per character
			boolean wholeString = false;
			char chars[] = text.toCharArray();
			for (int i = 0; i < textlen; i++) {
				if (('a' <= chars[i] && chars[i] <= 'z')
						|| ('A' <= chars[i] && chars[i] <= 'Z')
						|| ('0' <= chars[i] && chars[i] <= '9')) {
					wholeString = true;
					break;
				}
			}

			Vector charCells = new Vector(text.length());
			boolean blocked = false;
			int id = 0, ix = 0, iy = 0;
			GridID gid, gid2;
			gid = (GridID) cellIDs.elementAt(id);
			gid2 = (GridID) cellIDs.elementAt(cellIDs.size() - 1);
			if (Math.abs(gid2.gridy - gid.gridy) > Math.abs(gid2.gridx
					- gid.gridx)) {
				// Right-to-left run: the walk starts past the middle of the list and steps
				// backward so the text stays centred.
				if (gid.gridy > gid2.gridy) {
					id = (cellIDs.size() / 2)
							+ (int) ((textlen - 1) / 2.0F * labelStep);
					while (id >= 0 && --textlen >= 0) {
						gid = (GridID) cellIDs.elementAt(id);
						ix = gid.gridy - fontSize/2;
						iy = gid.gridx + fontSize/2;
						if (blocked = screenGrid.getGrid(ix, iy
								- fontSize, ix + fontSize, iy))
							break;
						charCells.addElement(gid);
						id -= labelStep;
					}
				} else {
					id = (cellIDs.size() / 2)
							- (int) ((text.length() - 1) / 2.0F * labelStep);
					while (id < cellIDs.size() && --textlen >= 0) {
						gid = (GridID) cellIDs.elementAt(id);
						ix = gid.gridy - fontSize/2;
						iy = gid.gridx + fontSize/2;
						if (blocked = screenGrid.getGrid(ix, iy
								- fontSize, ix + fontSize, iy))
							break;
						charCells.addElement(gid);
						id += labelStep;
					}
				}
			} else {
				if (gid.gridx > gid2.gridx) {
					id = (cellIDs.size() / 2)
							+ (int) ((text.length() - 1) / 2.0F * labelStep);
					while (id >= 0 && --textlen >= 0) {
						gid = (GridID) cellIDs.elementAt(id);
						ix = gid.gridy - fontSize/2;
						iy = gid.gridx + fontSize/2;
						if (blocked = screenGrid.getGrid(ix, iy
								- fontSize, ix + fontSize, iy))
							break;
						charCells.addElement(gid);
						id -= labelStep;
					}
				} else {
					id = (cellIDs.size() / 2)
							- (int) ((text.length() - 1) / 2.0F * labelStep);
					while (id < cellIDs.size() && --textlen >= 0) {
						gid = (GridID) cellIDs.elementAt(id);
						ix = gid.gridy - fontSize/2;
						iy = gid.gridx + fontSize/2;
						if (blocked = screenGrid.getGrid(ix, iy
								- fontSize, ix + fontSize, iy))
							break;
						charCells.addElement(gid);
						id += labelStep;
					}
				}
			}
			// Skipped entirely when any character box was already taken.
			if (!blocked) {
				textlen = charCells.size();
				gid = (GridID) charCells.get(0);
				gid2 = (GridID) charCells.get(textlen - 1);
				double angle = textlen < 2 ? 0 : Math.atan((double) (gid2.gridx - gid.gridx)
						/ (gid2.gridy - gid.gridy))
						/ Math.PI * 180;
				if ((gid.gridy > gid2.gridy)
						&& (gid.gridx < gid2.gridx)) {
					Collections.reverse(charCells);
				}
				// m indexes both the picked cell and the character drawn in it.
				for (int m = 0; m < textlen; m++) {
					gid = (GridID) charCells.elementAt(m);
					ix = gid.gridy - fontSize/2;
					iy = gid.gridx + fontSize/2;
					paint.setColor(0xffffffff);
					String ch = text.substring(m, m + 1);
					if (!wholeString) {
						if (angle != 0) {
							canvas.save();
							canvas.rotate((float) angle,
									gid.gridy, gid.gridx);
						}
						canvas.drawText(ch, ix - 1, iy, paint);
						canvas.drawText(ch, ix, iy - 1, paint);
						canvas.drawText(ch, ix, iy + 1, paint);
						canvas.drawText(ch, ix + 1, iy, paint);
						paint.setColor(labelColor);
						canvas.drawText(ch, ix, iy, paint);
						if (angle != 0)
							canvas.restore();
					}
					screenGrid.setGrid(true, ix, iy - fontSize,
							ix + fontSize, iy);
				}
				if (wholeString) {
					gid = (GridID) charCells.elementAt(0);
					ix = gid.gridy - fontSize/2;
					iy = gid.gridx + fontSize/2;
					paint.setColor(0xffffffff);
					if (angle != 0) {
						canvas.save();
						canvas
								.rotate((float) angle,
										gid.gridy, gid.gridx);
					}
					canvas.drawText(text, ix - 1, iy, paint);
					canvas.drawText(text, ix, iy - 1, paint);
					canvas.drawText(text, ix, iy + 1, paint);
					canvas.drawText(text, ix + 1, iy, paint);
					paint.setColor(labelColor);
					canvas.drawText(text, ix, iy, paint);
					if (angle != 0)
						canvas.restore();
				}
				charCells.removeAllElements();
			}
		}
	}

	// splits a screen polyline into the parts inside the device frame, using outcodes
	// (1 left, 2 right, 4 top, 8 bottom)
	private Vector clipPolyline(float[] screenCoords) {
		// screenCoords holds the point count in slot 0 followed by x,y pairs, so point i sits at
		// [2i+1] and [2i+2]. Here count is the number of segments; 3 points need at least 7
		// floats.
		int count = (int) screenCoords[0] - 1;
		// Finished runs, each a Vector of IPoints inside the frame.
		Vector plotLines = new Vector();
		int startCode, endCode;
		// The run being built; it is closed whenever the line leaves the frame.
		Vector run = new Vector();
		float xx1, yy1, xx2, yy2;
		xx2 = 0;
		yy2 = 0;
		xx1 = screenCoords[1];
		yy1 = screenCoords[2];
		startCode = 0;
		endCode = 0;
		// Outcode of the first point: x below 0 adds 1, y below 0 adds 4, x past deviceWidth adds
		// 2, y past deviceHeight adds 8.
		if (xx1 < 0)
			startCode = 1;
		if (yy1 < 0)
			startCode += 4;
		if (xx1 > deviceWidth)
			startCode += 2;
		if (yy1 > deviceHeight)
			startCode += 8;
		for (int i = 0; i < count; i++) {
			xx2 = screenCoords[((i + 1) << 1 )+ 1];
			yy2 = screenCoords[((i + 1) << 1 )+ 2];
			endCode = 0;
			if (xx2 < 0)
				endCode = 1;
			if (yy2 < 0)
				endCode += 4;
			if (xx2 > deviceWidth)
				endCode += 2;
			if (yy2 > deviceHeight)
				endCode += 8;
			// Both ends share an outside side, so the segment cannot cross the frame; any open run
			// is closed and the segment skipped.
			if ((startCode & endCode) != 0) {
				if (run.size() != 0) {
					plotLines.addElement(run);
					run = new Vector();
				}
				startCode = endCode;
				xx1 = xx2;
				yy1 = yy2;
				continue;
			}
			// A start point inside the frame belongs to the current run; the end point is added
			// when it becomes the next start, or after the loop.
			if (startCode == 0) {
				run.addElement(new Point(xx1, yy1));
			}
			// The union of both outcodes tells which edges the segment can cross. For a single
			// crossing, the edge point either closes the run when the start is inside and the line
			// leaves, or opens it when the line enters. Example for code 1: start (10, 50) inside
			// and end (-10, 70) give the crossing (0, 60), so the run ends with (10, 50), (0, 60).
			switch (startCode | endCode) {
			case 0:
				break;
			case 1: {
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 2: {
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			// One end left and the other right of the frame: both side crossings form a two-point
			// run, left edge first.
			case 3:
				run.addElement(intersectVertical(xx1, yy1, xx2, yy2, 0));
				run.addElement(intersectVertical(xx1, yy1, xx2, yy2, deviceWidth));
				plotLines.addElement(run);
				run = new Vector(2);
				break;
			case 4: {
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 5: {
				// Both ends outside, one left and one above: the segment passes through the frame
				// only if it meets the left edge below y 0, and then the left and top crossings
				// form a run.
				if (startCode != 0 && endCode != 0) {
					IPoint p1;
					p1 = intersectVertical(xx1, yy1, xx2, yy2, 0);
					if (p1.getY() > 0) {
						run.addElement(p1);
						run.addElement(intersectHorizontal(xx1, yy1, xx2, yy2, 0));
						plotLines.addElement(run);
						run = new Vector(2);
					}
					break;
				}
				// One end inside and the other beyond the top-left corner: the left edge crossing
				// is used unless it lies above the frame, in which case the top crossing is used.
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				if (p1.getY() < 0) {
					p1 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
				}
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 6: {
				// Right-and-top version of the two cases above, with the right edge at
				// deviceWidth.
				if (startCode != 0 && endCode != 0) {
					IPoint p1;
					p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
					if (p1.getY() > 0) {
						run.addElement(p1);
						run.addElement(intersectHorizontal(xx1, yy1, xx2, yy2, 0));
						plotLines.addElement(run);
						run = new Vector(2);
					}
					break;
				}
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				if (p1.getY() < 0) {
					p1 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
				}
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 7: {
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
				IPoint p0 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				IPoint p2 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				// Codes 7, 11, 13 and 14 mean one end lies in a corner region and the other past
				// the opposite side; of the three candidate crossings, the first pair that lies
				// within the frame's edges forms the run, and nothing is added when no pair
				// qualifies.
				boolean b1 = (p1.getX() > 0 && p1.getX() < deviceWidth);
				boolean b2 = (p0.getY() > 0 && p0.getY() < deviceHeight);
				boolean b3 = (p2.getY() > 0 && p2.getY() < deviceHeight);
				if (b1 && b2) {
					run.addElement(p1);
					run.addElement(p0);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b1 && b3) {
					run.addElement(p1);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b2 && b3) {
					run.addElement(p0);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				break;
			}
			case 8: {
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2,
						deviceHeight);
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 9: {
				// Left-and-bottom version: the left crossing must lie above deviceHeight for the
				// segment to pass through.
				if (startCode != 0 && endCode != 0) {
					IPoint p1;
					p1 = intersectVertical(xx1, yy1, xx2, yy2, 0);
					if (p1.getY() < deviceHeight) {
						run.addElement(p1);
						run
								.addElement(intersectHorizontal(xx1, yy1, xx2,
										yy2, deviceHeight));
						plotLines.addElement(run);
						run = new Vector(2);
					}
					break;
				}
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				if (p1.getY() >= deviceHeight) {
					p1 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
				}
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 10: {
				// Right-and-bottom version: the right crossing must lie above deviceHeight for the
				// segment to pass through.
				if (startCode != 0 && endCode != 0) {
					IPoint p1;
					p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
					if (p1.getY() < deviceHeight) {
						run.addElement(p1);
						run
								.addElement(intersectHorizontal(xx1, yy1, xx2,
										yy2, deviceHeight));
						plotLines.addElement(run);
						run = new Vector(2);
					}
					break;
				}
				IPoint p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				if (p1.getY() >= deviceHeight) {
					p1 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
				}
				if (startCode == 0) {
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
					break;
				}
				run.addElement(p1);
				break;
			}
			case 11: {
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2,
						deviceHeight);
				IPoint p0 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				IPoint p2 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				boolean b1 = (p1.getX() > 0 && p1.getX() < deviceWidth);
				boolean b2 = (p0.getY() > 0 && p0.getY() < deviceHeight);
				boolean b3 = (p2.getY() > 0 && p2.getY() < deviceHeight);
				if (b1 && b2) {
					run.addElement(p1);
					run.addElement(p0);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b1 && b3) {
					run.addElement(p1);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b2 && b3) {
					run.addElement(p0);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				break;
			}
			// One end above and one below the frame: the bottom crossing then the top crossing
			// form the run.
			case 12: {
				run
						.addElement(intersectHorizontal(xx1, yy1, xx2, yy2,
								deviceHeight));
				run.addElement(intersectHorizontal(xx1, yy1, xx2, yy2, 0));
				plotLines.addElement(run);
				run = new Vector(2);
				break;
			}
			case 13: {
				IPoint p0 = intersectVertical(xx1, yy1, xx2, yy2, 0);
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
				IPoint p2 = intersectHorizontal(xx1, yy1, xx2, yy2,0);
				boolean b1 = (p0.getY() > 0 && p0.getY() < deviceHeight);
				boolean b2 = (p1.getX() > 0 && p1.getX() < deviceWidth);
				boolean b3 = (p2.getX() > 0 && p2.getX() < deviceWidth);
				if (b1 && b2) {
					run.addElement(p0);
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b1 && b3) {
					run.addElement(p0);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b2 && b3) {
					run.addElement(p1);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				break;
			}
			case 14: {
				IPoint p0 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
				IPoint p1 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
				IPoint p2 = intersectHorizontal(xx1, yy1, xx2, yy2,0);
				boolean b1 = (p0.getY() > 0 && p0.getY() < deviceHeight);
				boolean b2 = (p1.getX() > 0 && p1.getX() < deviceWidth);
				boolean b3 = (p2.getX() > 0 && p2.getX() < deviceWidth);
				if (b1 && b2) {
					run.addElement(p0);
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b1 && b3) {
					run.addElement(p0);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				} else if (b2 && b3) {
					run.addElement(p1);
					run.addElement(p2);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				break;
			}

			case 15: {
				IPoint p0,p1;
				// Code 15 comes from opposite corner regions, 5 with 10 or 6 with 9. For 5 and 10,
				// the left crossing pairs with the bottom one, or else the top crossing pairs with
				// the right one. For 6 and 9, the left crossing pairs with the top one, or else
				// the bottom crossing pairs with the right one. When the fallback crossing lies
				// outside the frame's width, the segment is skipped.
				if(startCode != 9 && endCode != 9)
				{
					p0 = intersectVertical(xx1, yy1, xx2, yy2, 0);
					if (p0.getY() > 0 && p0.getY() < deviceHeight) {
						p1 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
					} else {
						p0 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
						if (p0.getX() < 0 || p0.getX() > deviceWidth)
							break;
						p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
					}
					run.addElement(p0);
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				else {
					p0 = intersectVertical(xx1, yy1, xx2, yy2, 0);
					if (p0.getY() > 0 && p0.getY() < deviceHeight) {
						p1 = intersectHorizontal(xx1, yy1, xx2, yy2, 0);
					} else {
						p0 = intersectHorizontal(xx1, yy1, xx2, yy2, deviceHeight);
						if (p0.getX() < 0 || p0.getX() > deviceWidth)
							break;
						p1 = intersectVertical(xx1, yy1, xx2, yy2, deviceWidth);
					}
					run.addElement(p0);
					run.addElement(p1);
					plotLines.addElement(run);
					run = new Vector(2);
				}
				break;
			}
			}
			// The end point becomes the next segment's start, and its outcode is reused.
			startCode = endCode;
			xx1 = xx2;
			yy1 = yy2;
		}
		// endCode holds the last point's outcode, so the final point closes the last run only when it
		// is inside.
		if (endCode == 0) {
			run.addElement(new Point(xx2, yy2));
		}
		// The last open run is kept even when it holds a single point.
		if (run.size() > 0)
			plotLines.addElement(run);
		return plotLines;
	}

	/**
	 * Returns the point at the given x on the line through (x1,y1)-(x2,y2). A horizontal segment
	 * keeps its y without dividing. Example: (-10,0)-(10,20) at x 0 gives y 10.
	 */
	private static IPoint intersectVertical(float x1, float y1, float x2,
			float y2, float x) {
		IPoint ip = new Point();
		ip.setX(x);
		if (y1 == y2)
			ip.setY(y1);
		else
			ip.setY((x - x1) / (x2 - x1) * (y2 - y1) + y1);
		return ip;
	}

	/**
	 * Returns the point at the given y on the line through (x1,y1)-(x2,y2). A vertical segment
	 * keeps its x without dividing. Example: (0,-10)-(20,10) at y 0 gives x 10.
	 */
	private static IPoint intersectHorizontal(float x1, float y1, float x2,
			float y2, float y) {
		IPoint ip = new Point();
		ip.setY(y);
		if (x1 == x2)
			ip.setX(x1);
		else
			ip.setX((y - y1) / (y2 - y1) * (x2 - x1) + x1);
		return ip;
	}

	/**
	 * Draws a red cross with 5-pixel arms; the point is used as screen coordinates, without
	 * transformation.
	 */
	@Override
	public final void DrawCross(IPoint ptCenter) {
		paint.setColor(0xffff0000);
		canvas.drawLine((int) ptCenter.getX() - 5, (int) ptCenter.getY(),
				(int) ptCenter.getX() + 5, (int) ptCenter.getY(), paint);
		canvas.drawLine((int) ptCenter.getX(), (int) ptCenter.getY() - 5,
				(int) ptCenter.getX(), (int) ptCenter.getY() + 5, paint);
	}

	/**
	 * The image's bottom-left corner is placed at the transformed point.
	 */
	@Override
	public final void DrawImage(IPoint ptCenter, Image image) {
		IPoint screenPoint = new Point();
		displayTransformation.fromMapPoint(ptCenter, screenPoint);
		image.draw(canvas, (int) screenPoint.getX(), (int) screenPoint.getY() - image.getHeight(),
				paint);
	}

	/**
	 * Same placement as DrawImage, with x and y already in screen pixels.
	 */
	@Override
	public final void DrawImageNoTrans(int x, int y, Image image) {
		image.draw(canvas, x, y - image.getHeight(), paint);
	}

	/**
	 * Geometry type 8 is a multi-point and is drawn point by point; any type other than 1 is
	 * ignored. Each marker is centred on its transformed point.
	 */
	@Override
	public final void DrawImagePoint(IGeometry ptCenters, Image marker) {
		if (ptCenters.getGeometryType() == 8) {
			MultiPoint multiPoint = (MultiPoint) ptCenters;
			for (int i = 0; i < multiPoint.getNumGeometries(); i++)
				DrawImagePoint(multiPoint.getGeometry(i), marker);
			return;
		}
		if (ptCenters.getGeometryType() != 1)
			return;
		IPoint screenPoint = new Point();
		displayTransformation.fromMapPoint((IPoint) ptCenters, screenPoint);
		marker.draw(canvas, (int) screenPoint.getX() - marker.getWidth() / 2, (int) screenPoint
				.getY()
				- marker.getHeight() / 2, paint);
	}

	@Override
	public final void DrawImagePoint(IGeometry ptCenters,
			IPictureMarkerSymbol marker) {
		if (ptCenters.getGeometryType() == 8) {
			MultiPoint multiPoint = (MultiPoint) ptCenters;
			for (int i = 0; i < multiPoint.getNumGeometries(); i++)
				DrawImagePoint(multiPoint.getGeometry(i), marker);
			return;
		}
		if (ptCenters.getGeometryType() != 1)
			return;
		IPoint screenPoint = new Point();
		displayTransformation.fromMapPoint((IPoint) ptCenters, screenPoint);
		marker.getPicture().draw(canvas,
				(int) screenPoint.getX() - marker.getPicture().getWidth() / 2,
				(int) screenPoint.getY() - marker.getPicture().getHeight() / 2, paint);
	}

	/**
	 * Draws a filled circle in the marker colour with a 1-pixel purple outline, centred on the
	 * transformed point. Geometry type 8 recurses over its parts; every other type is cast to
	 * IPoint.
	 */
	@Override
	public final void DrawPoint(IGeometry ptCenters, IMarkerSymbol marker) {
		if (ptCenters.getGeometryType() == 8) {
			MultiPoint multiPoint = (MultiPoint) ptCenters;
			for (int i = 0; i < multiPoint.getNumGeometries(); i++)
				DrawPoint(multiPoint.getGeometry(i), marker);
			return;
		}
		IPoint screenPoint = new Point();
		displayTransformation.fromMapPoint((IPoint) ptCenters, screenPoint);
		paint.setColor(marker.getColor());
		// The marker size is a diameter: size 10 gives radius 5.
		float size = marker.getSize() / 2.0F;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), size, paint);
		paint.setColor(0xff800080);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle((float) screenPoint.getX(), (float) screenPoint.getY(), size, paint);
		// Leaves the paint in fill style for later callers.
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Fills a polygon; geometry type 10 is a multi-polygon drawn part by part. The exterior ring
	 * starts the path and interior rings are added as closed subpaths with even-odd fill, so they
	 * show as holes. An exterior ring of at most two points is drawn as a single point.
	 */
	@Override
	public final void DrawPolygon(IGeometry polygons, IFillSymbol shape) {
		if (polygons.getGeometryType() == 10) {
			MultiPolygon mpg = (MultiPolygon) polygons;
			for (int i = 0; i < mpg.getNumGeometries(); i++)
				DrawPolygon(mpg.getGeometry(i), shape);
			return;
		}
		IPolygon polygon = (IPolygon) polygons;
		LineString pl = (LineString) polygon.getExteriorRing();

		paint.setColor(shape.getColor());
		paint.setStyle(Paint.Style.FILL);
		
		float[] screenCoords = newTransform.toScreenPoints(pl);
		int count = (int) screenCoords[0];
		if (count > 2) {
			int i = 1;
			Path area = new Path();
			area.moveTo(screenCoords[1], screenCoords[2]);
			while (i < count) {
				area.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
				i++;
			}
			area.close();
			if (polygon.getNumInteriorRing() > 0) {
				area.setFillType(Path.FillType.EVEN_ODD);
				for (int ip = 0; ip < polygon.getNumInteriorRing(); ip++) {
					LineString pli = (LineString) polygon.getInteriorRing(ip);
					
					screenCoords = newTransform.toScreenPoints(pli);
					count = (int) screenCoords[0];
					// Interior rings of a single point are left out of the path.
					if (count > 1) {
						i = 1;
						area.moveTo(screenCoords[1], screenCoords[2]);
						while (i < count) {
							area.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
							i++;
						}
						area.close();
					}
				}
			}
			canvas.drawPath(area, paint);
		} else {
			canvas.drawPoint(screenCoords[1], screenCoords[2],paint);
		}
		// The outline is drawn afterwards through DrawPolyline for each ring, which transforms the
		// rings again and leaves the paint in stroke style.
		if (shape.getOutline() != null && shape.getOutline().getWidth() > 0) {
			DrawPolyline((LineString) polygon.getExteriorRing(), shape.getOutline());
			for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
				DrawPolyline((LineString) polygon
				.getInteriorRing(i), shape.getOutline());
			}
		}
	}

	// offsets the screen polyline by 2 pixels to both sides
	private static void computeOffsetCurves(float[] ptsin, int num, float[] leftpts, float[] rightpts,int alignZ) {
		// Writes num points into each of leftpts and rightpts as plain x,y pairs, while ptsin uses
		// the count-prefixed layout, and needs num of at least 2. For each point, the sign of the
		// cross product between the offset and the segment direction decides which array gets
		// which of the two offset points, so each array stays on one side of the line.
		int li_index = 0;
		int ri_index = 0;
		int pts_num = num -1;
		for (int i = 0; i < pts_num; i++) {
			// First point: offset 2 pixels along the unit normal of the first segment. Example:
			// the segment (0,0) to (10,0) gives L 10, normal (0, 1) and offsets (0, 2) and (0,
			// -2).
			if (i == 0) {
				float x0 = ptsin[2 * i +1];
				float y0 = ptsin[2 * i + 2];
				float x1 = ptsin[2 * (i + 1) + 1];
				float y1 = ptsin[2 * (i + 1) + 2];

				double L = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1)
						* (y0 - y1));
				double ax = (y0 - y1) / L;
				double ay = (x1 - x0) / L;
				float cx = (float) (x0 + ax * 2.0);
				float cy = (float) (y0 + ay * 2.0);
				float cx_ = (float) (x0 - ax * 2.0);
				float cy_ = (float) (y0 - ay * 2.0);

				double side = (cx - x0) * (y1 - y0) - (cy - y0) * (x1 - x0);
				if (side > 0) {
					leftpts[2 * li_index] = cx;
					leftpts[2 * li_index + 1] = cy;
					li_index++;
					rightpts[2 * ri_index] = cx_;
					rightpts[2 * ri_index + 1] = cy_;
					ri_index++;
				} else {
					leftpts[2 * li_index] = cx_;
					leftpts[2 * li_index + 1] = cy_;
					li_index++;
					rightpts[2 * ri_index] = cx;
					rightpts[2 * ri_index + 1] = cy;
					ri_index++;
				}
			} else {
				float x_ = ptsin[2 * (i-1) + 1];
				float y_ = ptsin[2 * (i-1) + 2];
				float x = ptsin[2 * i + 1];
				float y = ptsin[2 * i + 2];
				float x1 = ptsin[2 * (i + 1) + 1];
				float y1 = ptsin[2 * (i + 1) + 2];
				// Inner point: offset along the bisector of the two adjacent segments. For a
				// straight run with x_ < x < x1 at one y, both slopes are 0 and the ends lie on
				// opposite sides, so the else branches give angle pi/2 and B = 2/cos(0) = 2, i.e.
				// (x, y + 2) and (x, y - 2).
				double anglez = Math.atan((double) (y1 - y) / (x1 - x));
				double angled = Math.atan((double) (y_ - y) / (x_ - x));
				double angle = 0.0;
				if ((x1 - x) * (x_ - x) > 0) {
					angle = (anglez + angled) / 2.0;
				} else {
					angle = (anglez + angled + Math.PI) / 2.0;
				}
				double B = 0;
				if ((x1 - x) * (x_ - x) > 0) {
					B = Math.abs(2.0 / Math.sin((anglez - angled) / 2.0));
				} else {
					B = (2.0 / Math.cos((anglez - angled) / 2.0));
				}
				float cx = (float) (x + B * Math.cos(angle));
				float cy = (float) (y + B * Math.sin(angle));
				float cx_ = (float) (x - B * Math.cos(angle));
				float cy_ = (float) (y - B * Math.sin(angle));

				double side = (cx - x) * (y1 - y) - (cy - y) * (x1 - x);
				if (side > 0) {
					leftpts[2 * li_index] = cx;
					leftpts[2 * li_index + 1] = cy;
					li_index++;
					rightpts[2 * ri_index] = cx_;
					rightpts[2 * ri_index + 1] = cy_;
					ri_index++;
				} else {
					leftpts[2 * li_index] = cx_;
					leftpts[2 * li_index + 1] = cy_;
					li_index++;
					rightpts[2 * ri_index] = cx;
					rightpts[2 * ri_index + 1] = cy;
					ri_index++;
				}
			}
			
			// The last segment also emits its end point, offset along that segment's normal like
			// the first point, so both arrays reach num points.
			if (i == pts_num -1) {
				float x0 = ptsin[2 * i + 1];
				float y0 = ptsin[2 * i + 2];
				float x1 = ptsin[2 * (i + 1) + 1];
				float y1 = ptsin[2 * (i + 1) + 2];

				double L = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1)
						* (y0 - y1));
				double ax = (y0 - y1) / L;
				double ay = (x1 - x0) / L;
				float px0 = ptsin[2 * i + 1];
				float py0 = ptsin[2 * i + 2];
				float px1 = ptsin[2 * (i + 1) + 1];
				float py1 = ptsin[2 * (i + 1) + 2];
				float cx = (float) (px1 + ax * 2.0);
				float cy = (float) (py1 + ay * 2.0);
				float cx_ = (float) (px1 - ax * 2.0);
				float cy_ = (float) (py1 - ay * 2.0);

				double side = (cx - px1) * (py1 - py0) - (cy - py1) * (px1 - px0);
				if (side > 0) {
					leftpts[2 * li_index] = cx;
					leftpts[2 * li_index + 1] = cy;
					li_index++;
					rightpts[2 * ri_index] = cx_;
					rightpts[2 * ri_index + 1] = cy_;
					ri_index++;
				} else {
					leftpts[2 * li_index] = cx_;
					leftpts[2 * li_index + 1] = cy_;
					li_index++;
					rightpts[2 * ri_index] = cx;
					rightpts[2 * ri_index + 1] = cy;
					ri_index++;
				}
			}
		}
	}
	
	/**
	 * Draws a line in one of the SimpleLineStyle styles; geometry type 12 recurses over its parts,
	 * and types other than 3 and 4 are ignored. Styles without a case draw nothing.
	 */
	@Override
	public final void DrawSimpleline(IGeometry lines, ISimpleLineSymbol shape) {
		if (lines.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString) lines;
			for (int i = 0; i < mpl.getNumGeometries(); i++)
				DrawSimpleline(mpl.getGeometry(i), shape);
			return;
		}
		if (lines.getGeometryType() != 3
				&& lines.getGeometryType() != 4)
			return;

		switch (shape.getStyle()) {
		// The line is stroked w + 2 wide in the second colour, then w wide in the main colour on
		// top, leaving a one-pixel border on each side. A one-point line becomes a single point in
		// the second colour.
		case SimpleLineStyle.Road: {
			int w = (int) shape.getWidth();
			LineString pl = (LineString) lines;
			
			Path p = null;
			float[] screenCoords = newTransform.toScreenPoints(pl);
			int count = (int) screenCoords[0];
			if (count > 1) {
				int i = 1;
				p = new Path();
				p.moveTo(screenCoords[1], screenCoords[2]);
				while (i < count) {
					p.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
					i++;
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(w + 2);
				paint.setColor(shape.getColor2());
				canvas.drawPath(p, paint);
				paint.setStrokeWidth(w);
				paint.setColor(shape.getColor());
				canvas.drawPath(p, paint);
			} else {
				paint.setColor(shape.getColor2());
				canvas.drawPoint(screenCoords[1], screenCoords[2], paint);
			}
		}
			return;

		case SimpleLineStyle.Railway: {
			int w = (int) shape.getWidth();
			// Widths under 3 draw nothing, since the white dashes are w - 2 wide; they run 12
			// pixels on and 12 off over a solid stroke.
			if (w < 3)
				return;
			LineString pl = (LineString) lines;
			if (pl.getNumPoints() - 1 <= 0)
				return;
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(shape.getColor());
			paint.setStrokeWidth(w);
			drawLineString(pl);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(w - 2);
			paint.setPathEffect(new DashPathEffect(new float[] { 12, 12 }, 1));
			drawLineString(pl);
			paint.setPathEffect(null);
		}
			return;

		// The dash pattern is set on the shared paint for DrawPolyline and cleared afterwards, so
		// later draws are solid again.
		case SimpleLineStyle.DashDot:
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 6, 2, 6 },
					1));
			DrawPolyline(lines, (LineSymbol) shape);
			paint.setPathEffect(null);
			return;

		case SimpleLineStyle.Dash:
			paint.setPathEffect(new DashPathEffect(new float[] { 8, 6, 8, 6 }, 1));
			DrawPolyline(lines, (LineSymbol) shape);
			paint.setPathEffect(null);
			return;

		// Draws a dotted pass 5 wide, then the line at its own width; the symbol's width is
		// changed for the first pass and restored before the second.
		case SimpleLineStyle.CarStorageBracket:
			paint.setColor(((LineSymbol) shape).getColor());
			paint.setPathEffect(new DashPathEffect(new float[] { 1, 1.5f, 1,
					15 }, 1));

			float ww = shape.getWidth();
			shape.setWidth(5);
			DrawPolyline(lines, shape);

			paint.setPathEffect(null);
			shape.setWidth(ww);
			DrawPolyline(lines, shape);
			return;

		// Same two passes as above with a sparser dot pattern: 1 pixel on, 9 off.
		case SimpleLineStyle.TrafficBarrier:
			paint.setColor(((LineSymbol) shape).getColor());
			paint.setPathEffect(new DashPathEffect(new float[] { 1, 9 }, 1));

			float www = shape.getWidth();
			shape.setWidth(5);
			DrawPolyline(lines, shape);

			paint.setPathEffect(null);
			shape.setWidth(www);
			DrawPolyline(lines, shape);
			return;

		// Draws a dotted offset line and a dashed offset line two pixels to either side at width
		// 4, then the line itself one pixel wide. computeOffsetCurves fills both arrays with count
		// points each.
		case SimpleLineStyle.FloodControlWall:
			LineString pl = (LineString) lines;

			float[] screenCoords = newTransform.toScreenPoints(pl);
			int count = (int) screenCoords[0];
			if (count > 1) {
				int len = count << 1;
				float[] leftpts = new float[len];
				float[] rightpts = new float[len];
				computeOffsetCurves(screenCoords, len / 2, leftpts, rightpts, 2);

				paint.setColor(((LineSymbol) shape).getColor());

				paint.setStyle(Paint.Style.STROKE);
				
				paint.setPathEffect(new DashPathEffect(new float[] { 1, 5 }, 1));
				paint.setStrokeWidth(4);
				drawPointArrayPath(leftpts);

				paint.setPathEffect(new DashPathEffect(new float[] { 7,
						11 }, 1));
				drawPointArrayPath(rightpts);

				paint.setPathEffect(null);
				paint.setStrokeWidth(1);
				drawPolylinePath(screenCoords);
			} else {
				// A one-point line is drawn as a point with whatever colour and style the paint
				// holds.
				canvas.drawPoint(screenCoords[1], screenCoords[2], paint);
			}
		}
	}

	/**
	 * Draws a count-prefixed array, with the count in slot 0 followed by x,y pairs, as one path
	 * with the current paint.
	 */
	private void drawPolylinePath(float[] ptsin) {
		int count = (int) ptsin[0];
		Path path = new Path();
		path.moveTo(ptsin[1], ptsin[2]);
		int i = 1;
		while (i < count) {
			path.lineTo(ptsin[(i << 1) + 1], ptsin[(i << 1) + 2]);
			i++;
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Takes plain x,y pairs without a count slot, the layout computeOffsetCurves writes.
	 */
	private void drawPointArrayPath(float[] ptsin) {
		int count = ptsin.length / 2;
		Path path = new Path();
		path.moveTo(ptsin[0], ptsin[1]);
		int i = 1;
		while (i < count) {
			path.lineTo(ptsin[(i << 1)], ptsin[(i << 1) + 1]);
			i++;
		}
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Draws map points segment by segment onto the given canvas with the given colour and width,
	 * reusing start as the previous end. Fewer than two points draw nothing, and the stroke width
	 * is reset to 1 afterwards.
	 */
	@Override
	public final void DrawPolyline(IPoint[] pt, Canvas cs, float w, int color) {
		int ptn = 0;
		int count = pt.length - 1;
		if (count <= 0)
			return;

		
		paint.setColor(color);
		IPoint start = new Point();
		IPoint end = new Point();
		displayTransformation.fromMapPoint(pt[ptn], start);
		
		int i = 0;
		while (i < count) {
			paint.setStrokeWidth(w);
			displayTransformation.fromMapPoint(pt[ptn + 1], end);
			cs.drawLine((int) start.getX(), (int) start.getY(), (int) end.getX(),
					(int)end.getY(), paint);
			ptn++;
			start.setX(end.getX());
			start.setY(end.getY());
			i++;
		}
		paint.setStrokeWidth(1);
	}

	/**
	 * Copies colour, stroke style and width from a line symbol onto the paint; any other symbol,
	 * including null, leaves the paint unchanged.
	 */
	void applyLineSymbol(ISymbol lineSymbol) {
		if (lineSymbol != null && lineSymbol instanceof ILineSymbol) {
			ILineSymbol theLineSymbol = (ILineSymbol) lineSymbol;
			paint.setColor(theLineSymbol.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(theLineSymbol.getWidth());
		}

	}

	/**
	 * Call after the display transformation changes and before drawing lines, polygons or line
	 * labels, since those read screen coordinates from newTransform.
	 */
	public void beginDraw() {
		newTransform.update(displayTransformation);
	}

	/**
	 * Draws whatever the batched methods still hold using the paint as it is now, so changing the
	 * paint before this call changes how the queued items look.
	 */
	void flushBatch() {
		if (pathCount > 0) {
			Path p = new Path();
			for (int i = 0; i < pathCount; i++) {
				p.addPath(pathBuffer[i]);
				pathBuffer[i] = null;
			}
			canvas.drawPath(p, paint);
			pathCount = 0;
		}

		if (pointCount > 0) {
			canvas.drawPoints(pointBuffer, 0, pointCount, paint);
			pointCount = 0;
		}
	}

	/**
	 * Draws a line string as one stroked path in the symbol's colour and width; geometry type 12
	 * recurses over its parts, and a one-point line is drawn as a point.
	 */
	@Override
	public final void DrawPolyline(IGeometry lines, ILineSymbol shape) {
		if (lines.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString) lines;
			for (int i = 0; i < mpl.getNumGeometries(); i++)
				DrawPolyline(mpl.getGeometry(i), shape);
			return;
		}

		LineString pl = (LineString) lines;

		paint.setColor(shape.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(shape.getWidth());
		float[] screenCoords = newTransform.toScreenPoints(pl);
		int count = (int) screenCoords[0];
		if (count > 1) {
			int i = 1;
			Path p = new Path();
			p.moveTo(screenCoords[1], screenCoords[2]);
			while (i < count) {
				p.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
				i++;
			}
			canvas.drawPath(p, paint);
		} else {
			canvas.drawPoint(screenCoords[1], screenCoords[2], paint);
		}
	}

	/**
	 * Uses the paint exactly as the caller set it.
	 */
	private final void drawLineString(LineString pl) {
		int i = 1;
		
		float[] screenCoords = newTransform.toScreenPoints(pl);
		int count = (int) screenCoords[0];

		if (count > 1) {
			Path p = new Path();
			p.moveTo(screenCoords[1], screenCoords[2]);
			while (i < count) {
				p.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
				i++;
			}
			canvas.drawPath(p, paint);
		} else {
			canvas.drawPoint(screenCoords[1], screenCoords[2], paint);
		}
	}

	/**
	 * Queues a line into pathBuffer or pointBuffer instead of drawing at once, using the
	 * non-rotating transform. The paint is not set here, so queued items are drawn with the paint
	 * current at flush time.
	 */
	final void drawBatchedPolyline(IGeometry lines, ILineSymbol shape) {
		if (lines.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString) lines;
			for (int i = 0; i < mpl.getNumGeometries(); i++)
				drawBatchedPolyline(mpl.getGeometry(i), shape);
			return;
		}

		LineString pl = (LineString) lines;

		float[] screenCoords = newTransform.toScreenPointsNoRotate(pl);
		int count = (int) screenCoords[0];
		if (count > 1) {
			int i = 1;
			Path p = new Path();
			p.moveTo(screenCoords[1], screenCoords[2]);
			while (i < count) {
				p.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
				i++;
			}
			pathBuffer[pathCount++] = p;
			// The buffer holds 100 paths: after the 100th, pathCount is 100, all are merged into
			// one path and drawn, and the count restarts at 0.
			if (pathCount > 99) {
				Path p2 = new Path();
				for (i = 0; i < pathCount; i++) {
					p2.addPath(pathBuffer[i]);
					pathBuffer[i] = null;
				}
				canvas.drawPath(p2, paint);
				pathCount = 0;
			}

		} else {

			pointBuffer[pointCount++] = screenCoords[1];
			pointBuffer[pointCount++] = screenCoords[2];
			// Each point adds two floats, so pointCount stays even and the flush happens at
			// exactly 2000 floats, the array's size, after the 1000th point.
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}
	}

	/**
	 * Same batching as drawBatchedPolyline, with coordinates from toScreenPointsRotated and the
	 * same shared buffers.
	 */
	final void drawBatchedPolylineAlt(IGeometry lines, ILineSymbol shape) {
		if (lines.getGeometryType() == 12) {
			MultiLineString mpl = (MultiLineString) lines;
			for (int i = 0; i < mpl.getNumGeometries(); i++)
				drawBatchedPolylineAlt(mpl.getGeometry(i), shape);
			return;
		}

		LineString pl = (LineString) lines;

		float[] screenCoords = newTransform.toScreenPointsRotated(pl);
		int count = (int) screenCoords[0];
		if (count > 1) {
			int i = 1;
			Path p = new Path();
			p.moveTo(screenCoords[1], screenCoords[2]);
			while (i < count) {
				p.lineTo(screenCoords[(i << 1) + 1], screenCoords[(i << 1) + 2]);
				i++;
			}
			pathBuffer[pathCount++] = p;
			if (pathCount > 99) {
				Path p2 = new Path();
				for (i = 0; i < pathCount; i++) {
					p2.addPath(pathBuffer[i]);
					pathBuffer[i] = null;
				}
				canvas.drawPath(p2, paint);
				pathCount = 0;
			}

		}

		else {
			pointBuffer[pointCount++] = screenCoords[1];
			pointBuffer[pointCount++] = screenCoords[2];
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}

	}

	/**
	 * Draws an envelope as a rectangle: a line symbol gives an outline in its colour and width and
	 * then sets fill style, a fill symbol fills it with its colour, and any other symbol draws
	 * nothing.
	 */
	@Override
	public final void DrawRectangle(IEnvelope env, ISymbol shape) {
		if (shape instanceof ILineSymbol) {
			ILineSymbol linesymbol = (ILineSymbol) shape;
			paint.setColor(linesymbol.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(linesymbol.getWidth());

			IEnvelope newEnvelope = new Envelope();
			displayTransformation.TransformRect(env, newEnvelope, false);
			canvas.drawRect((int) newEnvelope.getXMin(),
					(int) newEnvelope.getYMin(),
					(int) newEnvelope.getXMax(),
					(int) newEnvelope.getYMax(), paint);
			paint.setStyle(Paint.Style.FILL);

		} else if (shape instanceof IFillSymbol) {
			IFillSymbol fillsymbol = (IFillSymbol) shape;
			paint.setColor(fillsymbol.getColor());
			IEnvelope newEnvelope = new Envelope();
			displayTransformation.TransformRect(env, newEnvelope, false);
			canvas.drawRect((int) newEnvelope.getXMin(),
					(int) newEnvelope.getYMin(),
					(int) newEnvelope.getXMax(),
					(int) newEnvelope.getYMax(), paint);

		}
	}

	/**
	 * Only point geometries are drawn. Font metrics top is negative, so subtracting bottom + top
	 * moves the baseline down: with top -15 and bottom 4 the text sits at y + 11, below the point.
	 */
	@Override
	public final void DrawText(IGeometry geo, ITextSymbol textsymbol) {
		if (geo instanceof IPoint) {
			IPoint sp = (IPoint) geo;
			IPoint newP = new Point();
			displayTransformation.fromMapPoint(sp, newP);

			paint.setColor(textsymbol.getColor());
			canvas.drawText(textsymbol.getText(), (int) newP.getX(),
					(int) newP.getY() - paint.getFontMetrics().bottom - paint
							.getFontMetrics().top, paint);
		}
	}

	@Override
	public final IDisplayTransformation getDisplayTransformation() {
		return displayTransformation;
	}

	/**
	 * Sets the label text size and derives fontSize, labelStep and the inner and outer bounds from
	 * it and the current device size. Example: size 20 on a 480 by 800 device gives half 10, inner
	 * 10..470 by 10..790, outer -10..490 by -10..810. A later setDisplayTransformation overwrites
	 * fontSize with a measured width at this text size.
	 */
	public void setLabelSize(float size) {
		paint.setTextSize(size);
		// The cast truncates: size 15.8 gives fontSize 15.
		fontSize = (int) size;
		labelStep = fontSize;
		int diff =fontSize/2;
		innerMinX = diff;
		innerMinY = diff;
		innerMaxX = deviceWidth - diff;
		innerMaxY = deviceHeight - diff;
		outerMinX = -diff;
		outerMinY = -diff;
		outerMaxX = deviceWidth + diff;
		outerMaxY = deviceHeight + diff;
	}

	public float getLabelSize() {
		return paint.getTextSize();
	}

	/**
	 * Takes the new transformation's device frame and rebuilds everything that depends on it:
	 * fontSize as the measured width of one CJK character at the current text size, the device
	 * size, the inner and outer bounds, labelStep, and a new empty screenGrid sized to the frame.
	 * The label tables are kept.
	 */
	@Override
	public final void setDisplayTransformation(
			IDisplayTransformation transformation) {
		displayTransformation = (DisplayTransformation) transformation;
		fontSize = (int) paint.measureText("国");
		deviceWidth = (int) transformation.getDeviceFrame().getXMax();
		deviceHeight = (int) transformation.getDeviceFrame().getYMax();
		
		int diff =fontSize/2;
		innerMinX = diff;
		innerMinY = diff;
		innerMaxX = deviceWidth - diff;
		innerMaxY = deviceHeight - diff;
		outerMinX = -diff;
		outerMinY = -diff;
		outerMaxX = deviceWidth + diff;
		outerMaxY = deviceHeight + diff;
		
		labelStep = fontSize;
		// A new grid drops all earlier reservations, so the grid is empty until labels or fillGrid
		// mark it again.
		screenGrid = new ScreenGrid((int) transformation.getDeviceFrame()
				.getWidth(), (int) transformation.getDeviceFrame().getHeight());
	}

	/**
	 * Collects, for each grid row, the column positions where a ring of grid cells crosses that
	 * row, for scan filling. cellIds is walked as a ring: element size-2 is taken as the cell
	 * before element 0, which fits a list whose last cell repeats the first. ClipLines is indexed
	 * by gridx - yoffset, so row 37 with yoffset 30 goes to ClipLines[7], and it needs an entry
	 * for every row the ring touches.
	 */
	public final void scanPolygon(Vector[] ClipLines, Vector cellIds, int yoffset) {
		// Fewer than two cells form no edge.
		if (cellIds.size() < 2)
			return;
		GridID ppGrid = (GridID) cellIds.elementAt(cellIds.size() - 2);
		GridID pGrid = (GridID) cellIds.elementAt(0);
		GridID cGrid = (GridID) cellIds.elementAt(1);
		int gridx = pGrid.gridx;
		if (cGrid.gridx != gridx) {
			gridx = cGrid.gridx;
			ClipLines[cGrid.gridx - yoffset].addElement(new Integer(
					cGrid.gridy));
		}

		// special process in 3 continuative point
		if ((cGrid.gridx != pGrid.gridx) && (pGrid.gridx != ppGrid.gridx)
				&& (cGrid.gridx > pGrid.gridx) == (!(pGrid.gridx > ppGrid.gridx))) {
			ClipLines[pGrid.gridx - yoffset].addElement(new Integer(
					pGrid.gridy));
			ClipLines[pGrid.gridx - yoffset].addElement(new Integer(
					pGrid.gridy));
		}

		// rising tracks whether the walk currently moves to higher rows.
		boolean rising = (cGrid.gridx > pGrid.gridx);
		pGrid = cGrid;
		int psize = cellIds.size(), last = psize - 1;

		for (int i = 2; i < psize; i++) {
			cGrid = (GridID) cellIds.elementAt(i);
			// The direction flipped at pGrid, so its column is added an extra time on its row.
			if ((cGrid.gridx > pGrid.gridx) == !rising) {
				rising = (cGrid.gridx > pGrid.gridx);
				ClipLines[pGrid.gridx - yoffset].addElement(new Integer(
						pGrid.gridy));
			}
			// Each time the walk enters a new row, the cell's column is recorded once. At the last
			// cell, the entry is skipped when it lies on a smaller row than the previous cell or
			// in another column.
			if (cGrid.gridx != gridx) {
				if ((i == last) && ((pGrid.gridx > cGrid.gridx)
						|| (pGrid.gridy != cGrid.gridy))) {
					pGrid = cGrid;
					continue;
				}
				gridx = cGrid.gridx;
				ClipLines[cGrid.gridx - yoffset].addElement(new Integer(
						cGrid.gridy));
			}
			pGrid = cGrid;
		}
	}
}
