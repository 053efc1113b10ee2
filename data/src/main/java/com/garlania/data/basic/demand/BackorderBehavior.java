package com.garlania.data.basic.demand;

/**
 * How a customer treats orders that cannot be delivered in time.
 */
public enum BackorderBehavior {
	/** Late orders are dropped. */
	NotAllowed,
	/** The whole order waits and is delivered late. */
	AllowedTotal,
	/** Available quantity is delivered, the rest is backordered. */
	AllowedPartial;
}
