/*
 * The constants are declared in the order a shipment passes through them on its trip.
 */
package com.garlania.data.simulation.model;

/** Where a shipment is in its trip, from loading at the source to its return. */
public enum ShipmentStatus {
	PROCESSING_AT_SOURCE,
	LOADING_AT_GATES,
	IN_DELIVERY,
	UNLOADING_AT_GATES,
	PROCESSING_AT_DESTINATION,
	RETURNING
}
