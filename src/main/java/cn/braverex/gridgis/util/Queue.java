package cn.braverex.gridgis.util;

import java.util.Vector;

/**
 * First-in first-out queue that grows beyond its initial capacity.
 */
public class Queue {

	private Vector items;

	public Queue(int capacity) {
		items = new Vector(capacity);
	}

	/**
	 * Appends o; null is not stored, since remove gives null for an empty queue.
	 */
	public synchronized void insert(Object o) {
		if (o != null) {
			items.addElement(o);
		}
	}

	/**
	 * Removes and returns the oldest element, or null when empty.
	 */
	public synchronized Object remove() {
		if (items.isEmpty()) {
			return null;
		}
		Object o = items.elementAt(0);
		items.removeElementAt(0);
		return o;
	}

	public synchronized int getSize() {
		return items.size();
	}

	public synchronized void clear() {
		items.removeAllElements();
	}
}
