// Stand-in for the outside simulation engine: an element drawn on a map.
package com.anylogic.engine.markup;

import com.anylogic.engine.presentation.ShapeGISMap;

/**
 * Markup that belongs to a map and can be shown or hidden.
 */
public abstract class GISMarkupElement {

	private final ShapeGISMap map;
	private volatile boolean visible;

	protected GISMarkupElement(ShapeGISMap map, boolean visible) {
		this.map = map;
		this.visible = visible;
	}

	public ShapeGISMap getMap() {
		return map;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
