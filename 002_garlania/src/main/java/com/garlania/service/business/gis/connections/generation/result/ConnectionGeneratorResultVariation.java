/*
 * Feeds a VariationResult's sourcing list into the base class generation, resolving facility
 * custom types first and keeping the default mapping, where missing path data means straight.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.service.business.CustomTypeManager;

public class ConnectionGeneratorResultVariation extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultVariation(VariationResult variationResult,
			CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = variationResult.getSdsList();
		resolveCustomTypes(sdsList);
	}

}
