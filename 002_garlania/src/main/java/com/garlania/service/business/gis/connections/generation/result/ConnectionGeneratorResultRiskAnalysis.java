/*
 * Feeds a risk analysis run's sourcing list into the base class generation, resolving facility
 * custom types first and keeping the default mapping, where missing path data means straight.
 */
package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.service.business.CustomTypeManager;

public class ConnectionGeneratorResultRiskAnalysis extends AConnectionGeneratorResult {

	public ConnectionGeneratorResultRiskAnalysis(RiskAnalysisRun riskAnalysisRun,
			CustomTypeManager customTypeManager) {
		super(customTypeManager);
		this.sdsList = riskAnalysisRun.getSdsList();
		resolveCustomTypes(sdsList);
	}

}
