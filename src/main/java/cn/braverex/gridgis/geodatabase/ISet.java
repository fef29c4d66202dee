package cn.braverex.gridgis.geodatabase;

/**
 * A collection read through one cursor. next walks it and reset rewinds without removing anything.
 */
public interface ISet {
	public void add(Object obj);

	public int getCount();

	public boolean find(Object obj);

	public Object next();

	// removes the object from the set
	public void remove(Object obj);

	public void removeAll();

	// adjust cursor , don't delete
	public void reset();
}
