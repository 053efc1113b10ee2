/*
 * Each step carries a number that follows its declaration order and a flag for restarting at a
 * chosen date. Only Created, Waiting, Reserved and ProcessingAtDestination have the flag set.
 */
package com.garlania.data.simulation.model;

/**
 * Steps of an order's life in the simulation, in the order they are reached. Dropped ends an
 * order that cannot be served.
 */
public enum OrderStatus {
	Created(0, true),
	Waiting(1, true),
	Reserved(2, true),
	Sent(3, false),
	InDelivery(4, false),
	Unloaded(5, false),
	ProcessingAtDestination(6, true),
	Delivered(7, false),
	/**
	 * Dropped has the highest number even though it ends an order early, so a step comparison
	 * ranks it after Delivered.
	 */
	Dropped(8, false);

	/** position in the order life cycle; a later step has a greater number */
	public final int stepNumber;
	/**
	 * Read only through canChangeTime.
	 */
	private final boolean timeChangeable;

	OrderStatus(int stepNumber, boolean timeChangeable) {
		this.stepNumber = stepNumber;
		this.timeChangeable = timeChangeable;
	}

	/**
	 * @return true when an order saved in this status may be restarted at a chosen date, i.e. the
	 * order is held at a facility rather than on the way
	 */
	public boolean canChangeTime() {
		return timeChangeable;
	}
}
