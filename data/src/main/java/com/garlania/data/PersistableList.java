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
}
