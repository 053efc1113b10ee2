// Stand-in for the outside simulation engine: an event the engine schedules and fires.
package com.anylogic.engine;

/**
 * An event of an agent that the engine fires at its scheduled model time. Events scheduled for the
 * same time fire in the engine's selection order (by default the order they were scheduled in).
 */
public abstract class EngineEvent {

	private final Agent owner;

	/** Model time the event is scheduled for, valid while it is scheduled. */
	double scheduledTime;
	/** Scheduling order, assigned by the engine; breaks ties between equal times. */
	long sequence;
	/** True while the event is in the engine's queue. */
	boolean scheduled;

	protected EngineEvent(Agent owner) {
		this.owner = owner;
	}

	public Agent getOwner() {
		return owner;
	}

	/**
	 * True while the event is scheduled and has not yet fired.
	 */
	public boolean isActive() {
		return scheduled;
	}

	/**
	 * Model time left until the event fires; infinity when it is not scheduled.
	 */
	public double getRest() {
		return scheduled ? scheduledTime - owner.getEngine().time() : Double.POSITIVE_INFINITY;
	}

	/**
	 * The event's action, run by the engine when the event fires.
	 */
	@AnyLogicInternalCodegenAPI
	public abstract void execute();

	protected Engine engine() {
		Engine engine = owner == null ? null : owner.getEngine();
		if (engine == null) {
			throw new IllegalStateException("The event's owner " + owner + " is not started on an engine");
		}
		return engine;
	}
}
