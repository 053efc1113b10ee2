/*
 * Enum of the two purposes operating hours can serve.
 */
package com.garlania.data.operating_hours;

/**
 * What a facility's operating hours are for: receiving deliveries or shipping.
 */
public enum OperatingType {
	Receiving,
	Shipping
}
