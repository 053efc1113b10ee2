/*
 * Shared read view over one optimization solution, used by both network-optimization and
 * cost-to-serve results. Implementers supply the site states, the sourcing, the configuration and
 * the run. The default methods derive the scenario and the set of open facilities from these.
 */
package com.garlania.data.experiment;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.scenario.Scenario;

import java.util.List;
import java.util.Objects;

/**
 * What network-optimization and cost-to-serve results share: the site states and sourcing of one
 * solution.
 */
public interface OptimizationResultCommon extends IOptimizationResultDataSource {

	List<SiteChangeState> getSiteChangeStateList();

	List<SourceDestinationSourcing> getSdsList();

	IExperimentData getExperimentData();

	IExperimentRun<?> getOptimizationRun();

	String getReadabledName();

	default Scenario getScenario() {
		// Returns null when no configuration is set, rather than throwing.
		return getExperimentData() == null ? null : getExperimentData().getScenario();
	}

	/** The facilities the solution keeps open. */
	default List<FacilityData<?>> getFacilityData() {
		// Keeps open site states and takes each one's facility or wrapper. It then drops nulls and
		// anything that is not FacilityData, casts the rest and removes duplicates, so a facility
		// referenced by several open states appears once. For example, states A-open, A-open and
		// B-closed give [A]. The result of toList is unmodifiable.
		return getSiteChangeStateList().stream()
				.filter(SiteChangeState::isOpen)
				.map(SiteChangeState::getFacilityDataOrWrapper)
				.filter(Objects::nonNull)
				.filter(FacilityData.class::isInstance)
				.<FacilityData<?>>map(f -> (FacilityData<?>) f)
				.distinct()
				.toList();
	}
}
