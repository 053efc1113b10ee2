package com.garlania.data.basic.facility;

/**
 * Order in which a site reserves stock for waiting orders.
 */
public enum OrderReservingPriorityType {
	/** All orders are served in arrival order. */
	EQUAL,
	/** Orders of higher-priority customers are served first. */
	CUSTOMER_PRIORITY;
}
