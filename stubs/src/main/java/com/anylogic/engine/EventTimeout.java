// Stand-in for the outside simulation engine: a restartable timeout event of an agent.
package com.anylogic.engine;

/**
 * An event that fires its action a given time after it is (re)started. Restarting an active event
 * moves it; reset cancels it. The action may restart the event to repeat it.
 */
public class EventTimeout extends EngineEvent {

	private final Runnable action;

	public EventTimeout(Agent owner, Runnable action) {
		super(owner);
		this.action = action;
	}

	/**
	 * Schedules the event to fire after the timeout, in model time units; 0 fires it at the current
	 * time, after the events already scheduled for that time.
	 */
	public void restart(double timeout) {
		Engine engine = engine();
		engine.schedule(this, engine.time() + timeout);
	}

	public void restart(double timeout, TimeUnits units) {
		restart(engine().toModelTime(timeout, units));
	}

	/**
	 * Cancels the event if it is scheduled.
	 */
	public void reset() {
		engine().unschedule(this);
	}

	@AnyLogicInternalCodegenAPI
	@Override
	public void execute() {
		action.run();
	}
}
