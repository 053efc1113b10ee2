/*
 * Checked exception, so IFacility.init with a date type declares it and its callers must handle
 * it.
 */
package com.garlania.data.simulation.model;

/** Thrown when a facility cannot take an order out of its stock. */
public class NotEnoughInventoryException extends Exception {

	public NotEnoughInventoryException(String message) {
		super(message);
	}
}
