/*
 * Feeds the sourcing list of a VariationResult into the base class generation, resolving facility
 * custom types up front and keeping the default per-record mapping.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.service.business.CustomTypeManager;

public class ConnectionGeneratorResultComparison extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultComparison(VariationResult result, CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = result.getSdsList();
		resolveCustomTypes(sdsList);
	}

}
