/*
 * Holds a connection's keys, its visibility and its pixel coordinates, which are computed lazily.
 * update records the zoom, getUICoords calls the subclass's updateUICoords only when no cached
 * array exists or the zoom has moved, and clearCache forces the next read to rebuild.
 */
package com.garlania.service.business.presentation;

import com.garlania.data.project.PresentationFilter;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.util.CollectionUtil;

import java.util.Set;

public abstract class ConnectionLabel {

	private final boolean straight;
	protected Set<ConnectionKey> keys;
	protected int[] uiCoords;
	protected int currentZoom;
	protected int cachedZoom;
	private boolean visible;

	public ConnectionLabel(boolean straight) {
		this.straight = straight;
	}

	public abstract void updateUICoords();

	public int[] getUICoords() {
		if (uiCoords == null || this.cachedZoom != this.currentZoom) {
			updateUICoords();
			// Recorded after the rebuild, because updateUICoords reads currentZoom itself.
			this.cachedZoom = currentZoom;
		}
		return uiCoords;
	}

	public boolean isStraight() {
		return straight;
	}

	public void update(int currentZoom) {
		this.currentZoom = currentZoom;
	}
	
	public void clearCache() {
		uiCoords = null;
	}

	public Set<ConnectionKey> getKeys() {
		return keys;
	}

	public void setKeys(Set<ConnectionKey> keys) {
		this.keys = keys;
	}
	
	public boolean match(PresentationFilter filter) {
		// An empty key set matches every filter; otherwise one matching key is enough.
		return CollectionUtil.isEmpty(keys) ? true : keys.stream().anyMatch(k -> filter.match(k));
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
