/*
 * A node of an editable layer's quadtree. It stores its bounds, the decoded rowids from its data
 * blob, the loaded features and four children. Node ids follow full-quadtree numbering, so parent
 * and child ids are computed rather than stored.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.util.Converter;

import java.util.Vector;

/**
 * 编辑图层四叉树的节点。编号按满四叉树逐层排列：根为0，节点n的子节点为4n+1..4n+4。
 * data列保存节点内要素的rowid，每个4字节小端整数。
 */
class IndexLeaf {
	int id;
	/** xmin, ymin, xmax, ymax */
	float[] bounds;
	/** 已载入的要素，为空表示尚未载入 */
	Vector features = new Vector();
	IndexLeaf child0, child1, child2, child3;
	private byte level;
	private int[] indexes;

	IndexLeaf(int id, float[] bounds, byte[] blob, byte level) {
		this.id = id;
		this.bounds = bounds;
		this.level = level;
		setBlob(blob);
	}

	void setBounds(float[] bounds) {
		this.bounds = bounds;
	}

	/** 从data列解出rowid数组 */
	void setBlob(byte[] blob) {
		if (blob == null) {
			indexes = null;
			return;
		}
		// Each rowid takes four bytes, and a trailing partial group is ignored. Example: a 10-byte
		// blob yields 2 ids.
		int size = blob.length >> 2;
		indexes = new int[size];
		for (int i = 0; i < size; i++) {
			indexes[i] = Converter.bytesToIntLittleEndian(blob, i << 2);
		}
	}

	int getParentId() {
		// Example: node 6 has parent 1, whose children are 5 to 8. For the root, (0-1)/4 truncates
		// to 0.
		return (id - 1) / 4;
	}

	byte getLevel() {
		return level;
	}

	int getFirstChildId() {
		return 4 * id + 1;
	}

	int[] getIndexes() {
		return indexes;
	}

	void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}

	boolean hasChildren() {
		// Only child0 is tested because the children are created together.
		return child0 != null;
	}

	/** 节点范围与bounds(xmin, ymin, xmax, ymax)相交 */
	boolean intersects(double[] b) {
		// The test uses closed intervals, so boxes that only touch at an edge still count as
		// intersecting. A node without bounds matches nothing.
		return bounds != null && bounds[0] <= b[2] && bounds[2] >= b[0]
				&& bounds[1] <= b[3] && bounds[3] >= b[1];
	}

	/** 节点范围完全包含bounds */
	boolean contains(double[] b) {
		return bounds != null && bounds[0] <= b[0] && bounds[1] <= b[1]
				&& bounds[2] >= b[2] && bounds[3] >= b[3];
	}
}
