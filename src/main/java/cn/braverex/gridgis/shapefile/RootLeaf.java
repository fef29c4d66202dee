/*
 * Quadtree for an editable layer. Each feature lives in the deepest node whose bounds wholly
 * contain its bounding box, and features that straddle a midline stay in the parent. insertFeature
 * finds that node, loads the node's existing features if needed, adds the new one, and splits a
 * leaf that grows past CAPACITY. After a change the node is written back through the store
 * singleton. The window queries collect intersecting nodes depth-first, parents before children.
 * The box and lastIndex scratch state are shared between calls, so results must be read before the
 * next call.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.util.Vector;

/**
 * 编辑图层四叉树的根（编号0，层级0），范围为图层范围。
 * 要素放在能完全容纳其外包矩形的最深节点中；叶子超过CAPACITY个要素且层级小于MAX_LEVEL时分裂为四个子节点。
 * 修改过的节点立即写回idx_<图层>_node表（当前表由ShapeFileStore.currentTable给出）。
 */
final class RootLeaf extends IndexLeaf {
	/**
	 * A leaf splits when its 33rd feature arrives.
	 */
	static final int CAPACITY = 32;
	/**
	 * Leaves at this level never split, so they may grow past CAPACITY.
	 */
	static final int MAX_LEVEL = 8;

	/**
	 * Holds the position found by the last successful rowid search; a miss leaves it unchanged.
	 */
	private int lastIndex = -1;
	/**
	 * Scratch box reused by canInsertFeature, findLeafInEnvelope, findLeaf and insertFeature.
	 */
	private double[] box = new double[4];

	RootLeaf(float[] bounds, byte[] blob) {
		super(0, bounds, blob, (byte) 0);
	}

	/** 收集与bounds相交的全部节点 */
	void collectLeaves(IndexLeaf node, double[] bounds, Vector out) {
		// Children are quarters of their parent, so skipping a node that misses the query also
		// skips its whole subtree.
		if (node == null || !node.intersects(bounds)) {
			return;
		}
		out.addElement(node);
		collectLeaves(node.child0, bounds, out);
		collectLeaves(node.child1, bounds, out);
		collectLeaves(node.child2, bounds, out);
		collectLeaves(node.child3, bounds, out);
	}

	/**
	 * 收集与query相交的节点：完全在treeBounds（上次视图仍可见的部分）内的进入outOld，其余进入outNew
	 */
	void collectLeavesClipped(IndexLeaf node, double[] query, Vector outNew,
			double[] treeBounds, Vector outOld) {
		if (node == null || !node.intersects(query)) {
			return;
		}
		float[] b = node.bounds;
		// A node is put in exactly one list depending only on whether its bounds lie inside
		// treeBounds; its children are checked on their own either way.
		if (b[0] >= treeBounds[0] && b[1] >= treeBounds[1]
				&& b[2] <= treeBounds[2] && b[3] <= treeBounds[3]) {
			outOld.addElement(node);
		} else {
			outNew.addElement(node);
		}
		collectLeavesClipped(node.child0, query, outNew, treeBounds, outOld);
		collectLeavesClipped(node.child1, query, outNew, treeBounds, outOld);
		collectLeavesClipped(node.child2, query, outNew, treeBounds, outOld);
		collectLeavesClipped(node.child3, query, outNew, treeBounds, outOld);
	}

	/** 在已载入的要素中查找rowid，位置由getLastIndex给出 */
	IndexLeaf findLeafByRowid(int oid) {
		return findByRowid(this, oid);
	}

	private IndexLeaf findByRowid(IndexLeaf node, int oid) {
		if (node == null) {
			return null;
		}
		// Only loaded features are searched, so a node whose features are not loaded never
		// matches. The search is depth-first, trying child0 through child3 in order.
		for (int i = 0, n = node.features.size(); i < n; i++) {
			if (((IFeature) node.features.elementAt(i)).getOid() == oid) {
				lastIndex = i;
				return node;
			}
		}
		IndexLeaf leaf = findByRowid(node.child0, oid);
		if (leaf == null) {
			leaf = findByRowid(node.child1, oid);
		}
		if (leaf == null) {
			leaf = findByRowid(node.child2, oid);
		}
		if (leaf == null) {
			leaf = findByRowid(node.child3, oid);
		}
		return leaf;
	}

	int getLastIndex() {
		return lastIndex;
	}

	/** 要素外包矩形在图层范围内 */
	boolean canInsertFeature(IFeature f) {
		featureBounds(f, box);
		return contains(box);
	}

	/** 要素按旧外包矩形所在的节点；没有旧矩形（点）时按rowid查找 */
	IndexLeaf findLeafInEnvelope(IEnvelope oldEnvelope, int oid) {
		// A null envelope means the feature is a point, so there is no box to descend by and the
		// search falls back to the rowid.
		if (oldEnvelope == null) {
			return findLeafByRowid(oid);
		}
		box[0] = oldEnvelope.getXMin();
		box[1] = oldEnvelope.getYMin();
		box[2] = oldEnvelope.getXMax();
		box[3] = oldEnvelope.getYMax();
		// The result is the deepest node holding the box. If no child holds it, the result is the
		// root itself.
		return descend(box);
	}

	/** 要素按当前外包矩形所在的节点 */
	IndexLeaf findLeaf(IFeature f) {
		featureBounds(f, box);
		return descend(box);
	}

	/** 把要素加入能容纳它的最深节点，并写回索引表 */
	boolean insertFeature(IndexLeaf node, IFeature f) {
		featureBounds(f, box);
		// A box outside the start node is refused. For the root, this means a feature that reaches
		// past the layer extent.
		if (!node.contains(box)) {
			return false;
		}
		IndexLeaf leaf = node;
		IndexLeaf next;
		while ((next = childHolding(leaf, box)) != null) {
			leaf = next;
		}
		ShapeFileStore store = ShapeFileStore.instance;
		int[] ids = leaf.getIndexes();
		// The node has rowids but its features are not loaded yet.
		if (leaf.features.size() == 0 && ids != null && ids.length > 0) {
			// 先载入节点原有的要素，否则写回时会丢掉它们的rowid
			Vector v = new Vector();
			v.addElement(leaf);
			ShapeDatabase.loadNodes(store.currentTable,
					((LayerIndex) store.layers.get(store.currentTable)).nameField, v);
		}
		leaf.features.addElement(f);
		// Only childless nodes split. Once a node has children, features that straddle a midline
		// stay in it without limit.
		if (!leaf.hasChildren() && leaf.features.size() > CAPACITY
				&& leaf.getLevel() < MAX_LEVEL) {
			split(leaf);
			store.saveNode(leaf);
		} else {
			store.updateNode(leaf);
		}
		return true;
	}

	/** 分成左下、左上、右上、右下四块，能完全落入子节点的要素移入子节点 */
	private void split(IndexLeaf node) {
		float[] b = node.bounds;
		// Example: bounds (0,0,100,100) give mx=50 and my=50. Root 0 then gets child 1 at
		// (0,0,50,50), 2 at (0,50,50,100), 3 at (50,50,100,100) and 4 at (50,0,100,50).
		float mx = (b[0] + b[2]) / 2;
		float my = (b[1] + b[3]) / 2;
		byte level = (byte) (node.getLevel() + 1);
		int first = node.getFirstChildId();
		node.child0 = new IndexLeaf(first, new float[] { b[0], b[1], mx, my }, null, level);
		node.child1 = new IndexLeaf(first + 1, new float[] { b[0], my, mx, b[3] }, null, level);
		node.child2 = new IndexLeaf(first + 2, new float[] { mx, my, b[2], b[3] }, null, level);
		node.child3 = new IndexLeaf(first + 3, new float[] { mx, b[1], b[2], my }, null, level);
		Vector kept = new Vector();
		double[] fb = new double[4];
		for (int i = 0, n = node.features.size(); i < n; i++) {
			IFeature f = (IFeature) node.features.elementAt(i);
			featureBounds(f, fb);
			// A feature crossing mx or my fits no child and stays in this node.
			IndexLeaf child = childHolding(node, fb);
			if (child != null) {
				child.features.addElement(f);
			} else {
				kept.addElement(f);
			}
		}
		node.features.clear();
		node.features.addAll(kept);
		// Each child's rowid array is rebuilt from the features moved into it.
		setOids(node.child0);
		setOids(node.child1);
		setOids(node.child2);
		setOids(node.child3);
	}

	private static void setOids(IndexLeaf leaf) {
		int[] ids = new int[leaf.features.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((IFeature) leaf.features.elementAt(i)).getOid();
		}
		leaf.setIndexes(ids);
	}

	private IndexLeaf descend(double[] b) {
		IndexLeaf leaf = this;
		IndexLeaf next;
		while ((next = childHolding(leaf, b)) != null) {
			leaf = next;
		}
		return leaf;
	}

	/**
	 * Children share edges. The first child in the fixed order wins, so a point at (50,50) in the
	 * example above goes to child0.
	 */
	private static IndexLeaf childHolding(IndexLeaf node, double[] b) {
		if (!node.hasChildren()) {
			return null;
		}
		if (node.child0.contains(b)) {
			return node.child0;
		}
		if (node.child1.contains(b)) {
			return node.child1;
		}
		if (node.child2.contains(b)) {
			return node.child2;
		}
		if (node.child3.contains(b)) {
			return node.child3;
		}
		return null;
	}

	/** 要素外包矩形，点要素取其坐标 */
	static void featureBounds(IFeature f, double[] b) {
		// A null extent is read as a point shape, which gives a zero-size box at its coordinates.
		IEnvelope e = f.getExtent();
		if (e != null) {
			b[0] = e.getXMin();
			b[1] = e.getYMin();
			b[2] = e.getXMax();
			b[3] = e.getYMax();
		} else {
			IPoint p = (IPoint) f.getShape();
			b[0] = b[2] = p.getX();
			b[1] = b[3] = p.getY();
		}
	}
}
