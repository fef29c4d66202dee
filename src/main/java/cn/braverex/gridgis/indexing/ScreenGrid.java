/*
 * Keeps a rows-by-columns boolean occupancy grid and turns points and polylines into grid cells,
 * truncating coordinates to integers with Y as the row and X as the column. plIndex walks each
 * segment with an integer line-stepping loop, and getPlIndexNodeCount runs the same walk to
 * predict how many cells plIndex returns. currentGrid and gridIds are reused across calls, so each
 * result is overwritten by the next call.
 */
package cn.braverex.gridgis.indexing;

import cn.braverex.gridgis.geometry.IPoint;

import java.util.Vector;

public final class ScreenGrid {
	/**
	 * Indexed [row][column]; emptyCells is never written, stays all false and is what clearGrid
	 * copies from.
	 */
	private boolean[][] cells;
	private boolean[][] emptyCells;
	private Vector gridIds = new Vector();
	private GridID currentGrid = new GridID();
	private GridID nextGrid = new GridID();
	private int columns;
	private int rows;

	public ScreenGrid(int columns, int rows) {
		this.rows = rows;
		this.columns = columns;
		this.cells = new boolean[this.rows][this.columns];
		this.emptyCells = new boolean[this.rows][this.columns];
	}

	/**
	 * Sets cells in rows y0 to y1 - 1 and columns x0 to x1 - 1, clipping the range to the grid; a
	 * range lying wholly outside returns without change.
	 */
	public final void setGrid(boolean value, int x0, int y0, int x1, int y1) {
		if ((y0 > rows) || (x0 > columns) || (y1 < 0) || (x1 < 0))
			return;
		if (y0 < 0)
			y0 = 0;
		if (x0 < 0)
			x0 = 0;
		if (y1 > rows)
			y1 = rows;
		if (x1 > columns)
			x1 = columns;
		for (int i = y0; i < y1; i++) {
			for (int j = x0; j < x1; j++) {
				cells[i][j] = value;
			}
		}
	}

	/**
	 * Any range reaching outside the grid counts as occupied and returns true.
	 */
	public final boolean getGrid(int x0, int y0, int x1, int y1) {
		if ((y0 > rows) || (x0 > columns) || (y1 < 0) || (x1 < 0) || (y0 < 0)
				|| (x0 < 0) || (y1 > rows) || (x1 > columns))
			return true;
		for (int i = y0; i < y1; i++)
			for (int j = x0; j < x1; j++)
				if (cells[i][j])
					return true;
		return false;
	}

	public final void clearGrid() {
		for (int i = 0; i < rows; i++) {
			System.arraycopy(emptyCells[i], 0, cells[i], 0, columns);
		}
	}

	private static int sign(int value) {
		if (value < 0)
			return -1;
		else {
			if (value == 0)
				return 0;
			else
				return 1;
		}
	}


	/* 格网索引的数量，用于生成新的网格索引的对象 */
	public final int getPlIndexNodeCount(Vector pnts) {
		int i, j, k, dx, dy, dx2, x2, stepx, stepy, xDraw, yDraw;
		int count = 1;
		/* y代表line */
		currentGrid.gridx = (int) ((IPoint) pnts.elementAt(0)).getY();
		/* x代表column */
		currentGrid.gridy = (int) ((IPoint) pnts.elementAt(0)).getX();
		for (i = 1; i < pnts.size(); i++) {
			nextGrid.gridx = (int) ((IPoint) pnts.elementAt(i)).getY();
			nextGrid.gridy = (int) ((IPoint) pnts.elementAt(i)).getX();
			if ((currentGrid.gridx != nextGrid.gridx)
					|| (currentGrid.gridy != nextGrid.gridy)) {
				yDraw = currentGrid.gridx;
				xDraw = currentGrid.gridy;
				dy = Math.abs(nextGrid.gridx - currentGrid.gridx);
				dx = Math.abs(nextGrid.gridy - currentGrid.gridy);
				stepy = sign(nextGrid.gridx - currentGrid.gridx);
				stepx = sign(nextGrid.gridy - currentGrid.gridy);
				
				if (dx > dy) {
					k = dx;
					dx = dy;
					dy = k;
					j = 1;
				} else
					j = 0;
				dx2 = 2 * dx;
				x2 = dx2 - dy;
				for (k = 0; k < dy; k++) {
					count++;
					while (x2 > 0) {
						if (j == 1)
							xDraw += stepx;
						else
							yDraw += stepy;
						x2 -= 2 * dy;
					}
					if (j == 1)
						yDraw += stepy;
					else
						xDraw += stepx;
					x2 += 2 * dx;
				}
				currentGrid.gridx = nextGrid.gridx;
				currentGrid.gridy = nextGrid.gridy;
			}
		}
		return count;
	}


	/*找出polygon 的GridId，储存在gridIDs中 */
	public final Vector plIndex(Vector pnts) {
		int i, j, k, dx, dy, dx2, x2, stepx, stepy, xDraw, yDraw;
		gridIds.clear();
		/* y代表line */
		currentGrid.gridx = (int) ((IPoint) pnts.elementAt(0)).getY();
		/* x代表column */
		currentGrid.gridy = (int) ((IPoint) pnts.elementAt(0)).getX();
		for (i = 1; i < pnts.size(); i++) {
			nextGrid.gridx = (int) ((IPoint) pnts.elementAt(i)).getY();
			nextGrid.gridy = (int) ((IPoint) pnts.elementAt(i)).getX();
			if ((currentGrid.gridx != nextGrid.gridx)
					|| (currentGrid.gridy != nextGrid.gridy)) {
				yDraw = currentGrid.gridx;
				xDraw = currentGrid.gridy;
				dy = Math.abs(nextGrid.gridy - currentGrid.gridy);
				dx = Math.abs(nextGrid.gridx - currentGrid.gridx);
				stepy = sign(nextGrid.gridx - currentGrid.gridx);
				stepx = sign(nextGrid.gridy - currentGrid.gridy);
				
				// After the swap dy is the larger change and drives the loop, and x2 is the error
				// term: each step moves one cell along the longer axis, and while x2 is positive
				// the other axis moves one cell. From row 0 column 0 to row 1 column 3 this yields
				// (0,0), (0,1), (1,2), then the end cell (1,3) added after the loop.
				if (dx > dy) {
					k = dx;
					dx = dy;
					dy = k;
					j = 1;
				} else
					j = 0;
				dx2 = 2 * dx;
				x2 = dx2 - dy;
				for (k = 0; k < dy; k++) {
					gridIds.addElement(new GridID(yDraw, xDraw));
					while (x2 > 0) {
						if (j == 1)
							xDraw += stepx;
						else
							yDraw += stepy;
						x2 -= 2 * dy;
					}
					if (j == 1)
						yDraw += stepy;
					else
						xDraw += stepx;
					x2 += 2 * dx;
				}
				currentGrid.gridx = nextGrid.gridx;
				currentGrid.gridy = nextGrid.gridy;
			}
		}
		// The last element is the shared currentGrid object itself, which a later ptIndex or
		// plIndex call changes.
		gridIds.addElement(currentGrid);

		return gridIds;
	}

	/* 找出point的GridID,储存在currentgrid里 */
	public final GridID ptIndex(IPoint pnt) {
		currentGrid.gridx = (int) pnt.getY();
		currentGrid.gridy = (int) pnt.getX();
		return currentGrid;
	}

	/*  网格的列数*/
	public final int getGridColumn() {
		return columns;
	}

	/* 网格的行数*/
	public final int getGridRow() {
		return rows;
	}
}
