package com.garlania.data.simulation.path;

/** How vehicles on a path are loaded. */
public enum TransportationPolicy {
	/** full truck load: a vehicle leaves only when full */
	FTL,
	/** less than truck load: a vehicle may leave partly loaded */
	LTL
}
