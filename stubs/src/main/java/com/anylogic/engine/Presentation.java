// Stand-in for the outside simulation engine: what an experiment shows.
package com.anylogic.engine;

/**
 * The presentation of an experiment: the agent whose markup is on display.
 */
public class Presentation {

	private volatile Agent presentable;

	public void setPresentable(Agent presentable) {
		this.presentable = presentable;
	}

	public Agent getPresentable() {
		return presentable;
	}
}
