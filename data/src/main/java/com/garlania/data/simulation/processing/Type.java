package com.garlania.data.simulation.processing;

/** The operation a processing entry is for. */
public enum Type {
	/** handling an incoming order */
	InOrderProc,
	/** handling an outgoing order */
	OutOrderProc,
	/** receiving and unloading an incoming shipment */
	InShipmProc,
	/** loading and dispatching an outgoing shipment */
	OutShipmProc;
}
