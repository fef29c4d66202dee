package cn.braverex.gridgis.indexing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * A regular grid of nodes read from a grid index file (little-endian): columns, rows (int);
 * xMin, yMin, cell width, cell height (double); layer count n (byte) and n layer ids (byte);
 * then one node per cell, row by row from yMin up, each row from xMin: offset, feature count,
 * length (int) and n per-layer feature counts (short). recCoverGrids keeps the cells it
 * returned as the cover and marks as edge those the rectangle does not wholly hold.
 */
public class GridIndex implements IGridIndex {
	private int columns;
	private int rows;
	private double xMin;
	private double yMin;
	private double cellWidth;
	private double cellHeight;
	private byte[] layerIds;
	private GridNode[] nodes;
	private short[][] layerLengths;
	// cells of the last cover: rows r0..r1 and columns c0..c1 (empty while r0 > r1)
	private int r0 = 0, r1 = -1, c0 = 0, c1 = -1;

	public GridIndex(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		columns = in.getInt();
		rows = in.getInt();
		xMin = in.getDouble();
		yMin = in.getDouble();
		cellWidth = in.getDouble();
		cellHeight = in.getDouble();
		layerIds = new byte[in.get()];
		in.get(layerIds);
		nodes = new GridNode[columns * rows];
		layerLengths = new short[nodes.length][layerIds.length];
		for (int i = 0; i < nodes.length; i++) {
			int offset = in.getInt();
			int featureCount = in.getInt();
			int length = in.getInt();
			for (int k = 0; k < layerIds.length; k++) {
				layerLengths[i][k] = in.getShort();
			}
			nodes[i] = new GridNode(offset, featureCount, length, layerLengths[i], this);
		}
	}

	public IGridNode[] getNodes() {
		return nodes;
	}

	public IGridNode pointInGrid(double x, double y) {
		int c = (int) Math.floor((x - xMin) / cellWidth);
		int r = (int) Math.floor((y - yMin) / cellHeight);
		if (c < 0 || c >= columns || r < 0 || r >= rows) {
			return null;
		}
		return nodes[r * columns + c];
	}

	/**
	 * The nodes outside the last cover and, when includeEdge is true, the edge nodes of the cover too.
	 */
	public IGridNode[] getOtherNodes(boolean includeEdge) {
		return otherNodes(-1, includeEdge);
	}

	/**
	 * As getOtherNodes, keeping only the nodes that hold features of the layer.
	 */
	public IGridNode[] getOutGridsByLayerId(short layerId, boolean includeEdge) {
		int inner = getLayerIndex(layerId);
		if (inner == -1) {
			return new IGridNode[0];
		}
		return otherNodes(inner, includeEdge);
	}

	private IGridNode[] otherNodes(int inner, boolean edge) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			int r = i / columns, c = i % columns;
			boolean covered = r >= r0 && r <= r1 && c >= c0 && c <= c1;
			if ((!covered || (edge && nodes[i].edge))
					&& (inner == -1 || layerLengths[i][inner] > 0)) {
				v.addElement(nodes[i]);
			}
		}
		IGridNode[] ns = new IGridNode[v.size()];
		v.copyInto(ns);
		return ns;
	}

	/**
	 * The nodes of the cells that the rectangle overlaps, which become the cover. A node is edge
	 * when its cell reaches outside the rectangle.
	 */
	public IGridNode[] recCoverGrids(double minX, double minY, double maxX,
			double maxY) {
		int cMin = Math.max(0, (int) Math.floor((minX - xMin) / cellWidth));
		int cMax = Math.min(columns - 1, (int) Math.floor((maxX - xMin) / cellWidth));
		int rMin = Math.max(0, (int) Math.floor((minY - yMin) / cellHeight));
		int rMax = Math.min(rows - 1, (int) Math.floor((maxY - yMin) / cellHeight));
		if (cMin > cMax || rMin > rMax) {
			rMin = 0;
			rMax = -1;
		}
		IGridNode[] ns = new IGridNode[rMax < rMin ? 0 : (rMax - rMin + 1) * (cMax - cMin + 1)];
		int n = 0;
		for (int r = rMin; r <= rMax; r++) {
			double y = yMin + r * cellHeight;
			for (int c = cMin; c <= cMax; c++) {
				double x = xMin + c * cellWidth;
				GridNode node = nodes[r * columns + c];
				node.edge = x < minX || x + cellWidth > maxX || y < minY
						|| y + cellHeight > maxY;
				ns[n++] = node;
			}
		}
		r0 = rMin;
		r1 = rMax;
		c0 = cMin;
		c1 = cMax;
		return ns;
	}

	public byte[] getLayerIds() {
		return layerIds;
	}

	public byte getLayerIndex(int layerId) {
		for (byte i = 0; i < layerIds.length; i++) {
			if (layerIds[i] == layerId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unloads every node and forgets the cover.
	 */
	public void clear() {
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].clearFeatures();
		}
		r0 = 0;
		r1 = -1;
	}
}
