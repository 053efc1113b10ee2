/*
 * Feeds a safety stock run's sourcing list into the base class generation, resolving facility
 * custom types first and keeping the default mapping, where missing path data means straight.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.service.business.CustomTypeManager;

public class ConnectionGeneratorResultSafetyStock extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultSafetyStock(SafetyStockRun safetyStockRun,
			CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = safetyStockRun.getSdsList();
		resolveCustomTypes(sdsList);
	}

}
