/*
 * An ArrayList of scenario objects that can return a copy without the excluded ones.
 */
package com.garlania.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of scenario objects as returned by the scenario's lookups.
 */
public class PersistableList<T> extends ArrayList<T> {

	public PersistableList() {
		super();
	}

	public PersistableList(Collection<? extends T> items) {
		super(items);
	}

	/**
	 * @return a new list of the items that are not excluded from experiments, in order
	 */
	public PersistableList<T> filterExcluded() {
		PersistableList<T> result = new PersistableList<>();
		for (T item : this) {
			// Items that are not IPersistable are always kept, since only IPersistable items can
			// report exclusion; this list itself is left unchanged.
			if (!(item instanceof IPersistable p && p.isExcluded())) {
				result.add(item);
			}
		}
		return result;
	}
}
