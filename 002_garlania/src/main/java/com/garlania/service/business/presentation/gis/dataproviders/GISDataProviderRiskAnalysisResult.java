/*
 * Builds map labels for a risk analysis run. It resolves custom types, adds a facility label for
 * each sourcing record's source and destination, and then hands the records to the inherited path
 * generation with filter info. Unlike the optimization result provider, it applies no scenario
 * modifications and does no unit converter setup.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.CustomTypeManager;

public class GISDataProviderRiskAnalysisResult extends GISDataProviderSimResult<RiskAnalysisRun> {

	private final CustomTypeManager customTypeManager;

	public GISDataProviderRiskAnalysisResult(final RiskAnalysisRun run, CustomTypeManager customTypeManager) {
		super(run);
		this.customTypeManager = customTypeManager;
	}

	@Override
	public boolean withVehiclesCombo() {
		return false;
	}

	@Override
	public void generateDataImpl() {
		resolveCustomTypes(customTypeManager, source.getSdsList());

        // The casts require both wrappers to be FacilityData instances.
        for(SourceDestinationSourcing sds:source.getSdsList()){
			addFacilityLabel((FacilityData) sds.getSourceWrapper());
			addFacilityLabel((FacilityData) sds.getDestinationWrapper());
        }
        generatePathsIncludeFilterInfoFromSds(source.getSdsList());
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public Scenario getScenario() {
		return source.getScenario();
	}
}
