package com.garlania.service.business.experiment.convert;

/**
 * Where the sourcing (or flow constraint) and inventory (or site constraint) data added by a
 * scenario conversion come from.
 */
public enum DataConversionOptions {
	/** Built from the objects of the scenario being converted. */
	SCENARIO_BASED
}
