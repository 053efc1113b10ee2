/*
 * Supplies map labels for a single model run, taking the scenario from the run itself. Every
 * facility named in the run's sourcing records gets a label, and connections are built from those
 * same records using their stored flags.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.CustomTypeManager;

import java.util.List;

/**
 * GISDataProvider implementation for the simulation results.
 */
public class GISDataProviderSimulationResult extends GISDataProviderSimResult<ModelRun> {
	private final CustomTypeManager customTypeManager;

	public GISDataProviderSimulationResult(final ModelRun src, final CustomTypeManager customTypeManager) {
		super(src);

		this.customTypeManager = customTypeManager;
	}

	@Override
	public boolean withVehiclesCombo() {
		return false;
	}

	@Override
	public void generateDataImpl() {
		resolveCustomTypes(customTypeManager, source.getSdsList());

		final List<SourceDestinationSourcing> additionalSimInfoList = source.getSdsList();
		for (final SourceDestinationSourcing additionalSimInfo : additionalSimInfoList) {
			// Each source and destination is cast to FacilityData, so a wrapper of another type
			// raises ClassCastException. A facility that appears in several records is passed to
			// addFacilityLabel once per record.
			addFacilityLabel((FacilityData) additionalSimInfo.getSourceWrapper());
			addFacilityLabel((FacilityData) additionalSimInfo.getDestinationWrapper());
		}

		generatePathsIncludeFilterInfoFromSds(additionalSimInfoList);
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
