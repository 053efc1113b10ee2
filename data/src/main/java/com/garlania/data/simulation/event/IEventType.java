/*
 * The contract of what an event does when it fires: one argument-free action.
 */
package com.garlania.data.simulation.event;

/** Custom type of an {@link Event}: what happens in the running simulation when it fires. */
public interface IEventType {

	void action();
}
