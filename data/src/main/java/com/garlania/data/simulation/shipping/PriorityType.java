package com.garlania.data.simulation.shipping;

/** Order in which waiting orders or destinations are served. */
public enum PriorityType {
	/** first in, first out */
	FIFO,
	/** last in, first out */
	LIFO
}
