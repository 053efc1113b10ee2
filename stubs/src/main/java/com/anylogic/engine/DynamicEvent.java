// Stand-in for the outside simulation engine: a one-time event created while the model runs.
package com.anylogic.engine;

/**
 * An event scheduled once, when it is created, to fire after a delay. The owner lists it among its
 * pending dynamic events until it fires. Subclasses give the action by overriding execute and
 * calling super.execute().
 */
public abstract class DynamicEvent extends EngineEvent {

	private static final System.Logger LOG = System.getLogger(DynamicEvent.class.getName());

	private final boolean traced;

	/**
	 * @param owner  agent the event belongs to; it must be started on an engine
	 * @param delay  time until the event fires, not negative
	 * @param units  unit of the delay
	 * @param traced whether the engine's log notes the event when it fires
	 */
	protected DynamicEvent(Agent owner, double delay, TimeUnits units, boolean traced) {
		super(owner);
		this.traced = traced;
		Engine engine = engine();
		engine.schedule(this, engine.time() + engine.toModelTime(delay, units));
		owner.addDynamicEvent(this);
	}

	/**
	 * Takes the event off its owner's pending list; subclasses call this before their own action.
	 */
	@AnyLogicInternalCodegenAPI
	@Override
	public void execute() {
		getOwner().removeDynamicEvent(this);
		if (traced) {
			LOG.log(System.Logger.Level.DEBUG, "{0} fired at model time {1}", getClass().getName(), engine().time());
		}
	}

	/**
	 * Cancels the event if it has not fired yet.
	 */
	public void cancel() {
		engine().unschedule(this);
		getOwner().removeDynamicEvent(this);
	}
}
