/*
 * Undo/redo history for feature edits. record pushes each edit onto the undo stack and empties the
 * redo stack. move replays the last group in either direction through delete, insert or replace,
 * then pushes that group onto the opposite stack. An undo or redo always closes the open group.
 * Reinserting a feature can give it a new rowid; renumber then rewrites that rowid throughout both
 * stacks so later replays find the row.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.util.Vector;

/**
 * 撤销/重做日志。每次编辑记为{操作, 图层, 旧要素, 新要素}：0插入，1删除，2替换形状和属性，3只替换形状，4只替换属性。
 * flushEdits打开一组，clearEdits关闭；组外的编辑各成一组。撤销和重做经由不记录日志的存储方法完成。
 */
final class EditLog {
	private ShapeFileStore store;
	private Vector undoGroups = new Vector();
	private Vector redoGroups = new Vector();
	private Vector openGroup;

	EditLog(ShapeFileStore store) {
		this.store = store;
	}

	void record(int op, String layer, IFeature before, IFeature after) {
		Object[] edit = new Object[] { Integer.valueOf(op), layer, before, after };
		// Any new edit invalidates the redo history.
		redoGroups.clear();
		if (openGroup == null) {
			Vector group = new Vector();
			group.addElement(edit);
			undoGroups.addElement(group);
		} else {
			// An open group joins the undo stack only when its first edit arrives, so opening and
			// closing a group with no edits leaves no empty group. Later edits are appended to the
			// same Vector that is already on the stack.
			if (openGroup.isEmpty()) {
				undoGroups.addElement(openGroup);
			}
			openGroup.addElement(edit);
		}
	}

	/** 打开一组 */
	void flushEdits() {
		openGroup = new Vector();
	}

	/** 关闭当前组 */
	void clearEdits() {
		openGroup = null;
	}

	/** 撤销最后一组，返回撤销的操作数 */
	int countEdits() {
		return move(undoGroups, redoGroups, true);
	}

	/** 重做最后撤销的一组，返回重做的操作数 */
	int countAllEdits() {
		return move(redoGroups, undoGroups, false);
	}

	/** 撤销（倒序）或重做（顺序）from中的最后一组，再把它放进to */
	private int move(Vector from, Vector to, boolean undo) {
		// Undo or redo closes the open group, so a following record starts a fresh group.
		openGroup = null;
		if (from.isEmpty()) {
			return 0;
		}
		// A group is undone in reverse order and redone in forward order, so edits that build on
		// each other are unwound in the right sequence.
		Vector group = (Vector) from.remove(from.size() - 1);
		int n = group.size();
		for (int i = 0; i < n; i++) {
			Object[] edit = (Object[]) group.elementAt(undo ? n - 1 - i : i);
			String layer = (String) edit[1];
			// current: 存储中现在的样子；target: 要恢复成的样子
			IFeature current = (IFeature) edit[undo ? 3 : 2];
			// Example: an insert recorded as {0, layer, null, after}. Undo gives current=after and
			// target=null, which deletes. Redo gives current=null and target=after, which inserts.
			// A delete {1, layer, before, null} mirrors this. Ops 2 to 4 carry both features and
			// go to replace.
			IFeature target = (IFeature) edit[undo ? 2 : 3];
			if (target == null) {
				delete(layer, current);
			} else if (current == null) {
				insert(layer, target);
			} else {
				replace(layer, current, target, ((Integer) edit[0]).intValue());
			}
		}
		to.addElement(group);
		return n;
	}

	boolean hasEdits() {
		return !undoGroups.isEmpty();
	}

	boolean hasPendingChanges() {
		return !redoGroups.isEmpty();
	}

	private void delete(String layer, IFeature f) {
		// A null result is treated as the feature not being found. The feature's region is loaded
		// and the delete is retried once.
		if (store.deleteFeature(layer, f) == null) {
			// 节点要素未载入时先载入要素所在范围
			load(layer, f);
			store.deleteFeature(layer, f);
		}
	}

	/** 重新插入得到新的rowid，日志中同一要素的rowid随之更新 */
	private void insert(String layer, IFeature f) {
		// A copy is inserted so the feature object kept in the log does not become the stored one.
		IFeature copy = f.clone(true, true);
		IFeature inserted = store.insertFeatureRow(layer, copy.getShape(), copy.getValues());
		if (inserted == null || inserted.getOid() == f.getOid()) {
			return;
		}
		// The group being replayed has already been removed from its stack, so renumber cannot
		// reach it; f itself is renumbered directly afterwards.
		int oid = f.getOid();
		renumber(undoGroups, layer, oid, inserted.getOid());
		renumber(redoGroups, layer, oid, inserted.getOid());
		((Feature) f).setOid(inserted.getOid());
	}

	private void replace(String layer, IFeature from, IFeature to, int op) {
		// Op 4 replaces attributes only and op 3 replaces the shape only; op 2 passes true for
		// both.
		boolean position = op != 4;
		boolean allValues = op != 3;
		if (store.replaceFeatureRow(layer, from, to.clone(true, true), position, allValues) == null) {
			load(layer, from);
			store.replaceFeatureRow(layer, from, to.clone(true, true), position, allValues);
		}
	}

	private void load(String layer, IFeature f) {
		IEnvelope env = f.getShape().getEnvelope();
		// A point has no envelope, so a zero-size envelope at its coordinates is queried instead.
		if (env == null) {
			IPoint p = (IPoint) f.getShape();
			env = new Envelope(p.getX(), p.getX(), p.getY(), p.getY());
		}
		store.queryFixedFeatureClassFull(layer, env);
	}

	private static void renumber(Vector groups, String layer, int oid, int newOid) {
		for (int i = 0; i < groups.size(); i++) {
			Vector group = (Vector) groups.elementAt(i);
			for (int j = 0; j < group.size(); j++) {
				Object[] edit = (Object[]) group.elementAt(j);
				if (!layer.equals(edit[1])) {
					continue;
				}
				for (int k = 2; k < 4; k++) {
					if (edit[k] != null && ((IFeature) edit[k]).getOid() == oid) {
						((Feature) edit[k]).setOid(newOid);
					}
				}
			}
		}
	}
}
