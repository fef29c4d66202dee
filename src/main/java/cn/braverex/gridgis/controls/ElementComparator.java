/*
 * Orders label settings by descending priority: priority 5 sorts before 2, and equal priorities
 * compare as 0.
 */
package cn.braverex.gridgis.controls;

import java.util.Comparator;

final class ElementComparator implements Comparator {

	ElementComparator(MapControl mapControl)
	{		
	}
	
	@Override
	public int compare(Object o1, Object o2) {

		LabelSetting setting1 = (LabelSetting) o1;
		LabelSetting setting2 = (LabelSetting) o2;

		if (setting1.priority == setting2.priority)
			return 0;
		return setting1.priority > setting2.priority ? -1 : 1;
	}
}
