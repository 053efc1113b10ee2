/*
 * Keeps listeners in a copy-on-write list; add and remove are serialized on the instance lock and
 * compare by identity, while the reading methods go to the list without locking.
 */
package com.garlania.service.business.legacy.eclipse;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list of listeners. A listener already in the list (the same instance) is not added
 * again. Iteration works on a snapshot, so listeners may be added or removed while the list is
 * being notified.
 */
public class ListenerList<T> implements Iterable<T> {
	/**
	 * Every change copies the backing array, so reads are cheap and writes cost a copy.
	 */
	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

	public synchronized void add(T listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null");
		}
		// Identity, not equals: two equal but distinct listeners are both kept.
		for (T l : listeners) {
			if (l == listener) {
				return;
			}
		}
		listeners.add(listener);
	}

	public synchronized void remove(T listener) {
		for (T l : listeners) {
			if (l == listener) {
				listeners.remove(l);
				return;
			}
		}
	}

	public void clear() {
		listeners.clear();
	}

	public boolean isEmpty() {
		return listeners.isEmpty();
	}

	public int size() {
		return listeners.size();
	}

	@Override
	public Iterator<T> iterator() {
		return listeners.iterator();
	}
}
