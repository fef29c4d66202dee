/*
 * Wraps a Vector with a forward cursor: next returns items in insertion order, then null once
 * exhausted, and reset or removeAll rewinds it. Duplicates are allowed, and find compares with
 * equals.
 */
package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

public class Set implements ISet {
	private Vector items;
	private int cursor;

	public Set() {
		items = new Vector();
	}

	public Set(int initCapacity) {
		items = new Vector(initCapacity);
	}

	public void add(Object obj) {
		items.addElement(obj);
	}

	public boolean find(Object obj) {
		if (items.indexOf(obj) != -1)
			return true;
		return false;
	}

	public int getCount() {
		return items.size();
	}

	public Object next() {
		if (cursor >= items.size())
			return null;
		return items.elementAt(cursor++);
	}

	public void remove(Object obj) {
		items.removeElement(obj);
	}

	public void removeAll() {
		items.removeAllElements();
		cursor = 0;
	}

	public void reset() {
		cursor = 0;
	}
}
