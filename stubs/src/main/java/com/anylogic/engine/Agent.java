// Stand-in for the outside simulation engine: an agent of the model.
package com.anylogic.engine;

import com.anylogic.engine.markup.GISPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An agent: it lives on an engine, may have an owner agent, a space it moves in and a location on
 * the map. The root agent is started by Engine.start, every other one by createAndStart. Model
 * agents extend it and override start (calling super.start() first) to set themselves up.
 */
public class Agent {

	private Engine engine;
	private Agent owner;
	private Agent space;
	private GISPoint location;
	private boolean started;
	private final List<DynamicEvent> dynamicEvents = new ArrayList<>();

	public Agent() {
	}

	/**
	 * An agent bound to an engine from the start, e.g. a root agent; owner may be null.
	 */
	public Agent(Engine engine, Agent owner) {
		this.engine = engine;
		this.owner = owner;
	}

	/**
	 * The engine the agent runs on: its own, or else its owner's.
	 */
	public Engine getEngine() {
		if (engine != null) {
			return engine;
		}
		return owner != null ? owner.getEngine() : null;
	}

	void attach(Engine engine) {
		this.engine = engine;
	}

	public Agent getOwner() {
		return owner;
	}

	public Agent getSpace() {
		return space;
	}

	/**
	 * Places the agent in the space of the given agent (its environment).
	 */
	public void setSpace(Agent space) {
		this.space = space;
	}

	public GISPoint getGISLocation() {
		return location;
	}

	/**
	 * Places the agent at a point of a map.
	 */
	public void setLocation(GISPoint location) {
		this.location = location;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Sets the agent up on its engine; an agent starts once. Subclasses override this to schedule
	 * their events and call super.start() first.
	 */
	public void start() {
		if (started) {
			throw new IllegalStateException("Agent " + this + " is already started");
		}
		Engine engine = getEngine();
		if (engine == null) {
			throw new IllegalStateException("Agent " + this + " has no engine to start on");
		}
		this.engine = engine;
		this.started = true;
	}

	/**
	 * Makes the given agent this agent's owner, takes over its engine and starts this agent.
	 */
	public void createAndStart(Agent owner) {
		if (started) {
			throw new IllegalStateException("Agent " + this + " is already started");
		}
		if (owner == null) {
			throw new IllegalArgumentException("An owner agent is required");
		}
		this.owner = owner;
		this.engine = owner.getEngine();
		start();
	}

	/**
	 * Parameters can be set to their defaults only before the agent starts. The base agent has no
	 * parameters; subclasses with parameters override this, call super first and assign their
	 * defaults.
	 */
	public void setParametersToDefaultValues() {
		if (started) {
			throw new IllegalStateException("Parameters of the started agent " + this + " cannot be reset");
		}
	}

	/**
	 * Dynamic events of this agent that have not fired yet, in creation order.
	 */
	public List<DynamicEvent> getDynamicEvents() {
		return Collections.unmodifiableList(dynamicEvents);
	}

	void addDynamicEvent(DynamicEvent event) {
		dynamicEvents.add(event);
	}

	void removeDynamicEvent(DynamicEvent event) {
		dynamicEvents.remove(event);
	}

	public Experiment<?> getExperiment() {
		return requireEngine().getExperiment();
	}

	/** Current model time. */
	public double time() {
		return requireEngine().time();
	}

	/** Current model date. */
	public Date date() {
		return requireEngine().date();
	}

	public double dateToTime(Date date) {
		return requireEngine().dateToTime(date);
	}

	public Date timeToDate(double time) {
		return requireEngine().timeToDate(time);
	}

	/** Length of one day in model time units. */
	public double day() {
		return requireEngine().toModelTime(1, TimeUnits.DAY);
	}

	/**
	 * Reports a model error: it ends the current event with an exception, and the engine stops the
	 * run in state ERROR.
	 */
	public void error(String message) {
		throw new ModelException(message);
	}

	private Engine requireEngine() {
		Engine engine = getEngine();
		if (engine == null) {
			throw new IllegalStateException("Agent " + this + " is not on an engine");
		}
		return engine;
	}
}
