/*
 * Base mapping for a result of a run with several results: each concrete subclass gets its own id,
 * index and owned flow list. Subclasses supply their run through getOptimizationRun, and the
 * configuration and scenario are derived from it on every call. valuesOf is the helper the runs
 * share to turn a statistics container into the value array each result keeps.
 */
package com.garlania.data.experiment.optimization;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.IOptimizationResultDataSource;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;

import jakarta.persistence.CascadeType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * One result (solution, iteration) of a run that has several: its index in the run, the flows
 * (sourcing) it found and the values of the run's collected statistics.
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
public abstract class AbstractOptimizationResult<T extends IExperimentData> implements IOptimizationResultDataSource, IPresentationDataSource {

	@Id
	@GeneratedValue
	private Long id;

	/** Position of the result in its run, from 0; -1 for the live status of a running optimization. */
	private int index;

	/**
	 * The flows are saved and deleted with the result, and removing one from the list deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	protected AbstractOptimizationResult() {
	}

	protected AbstractOptimizationResult(int index) {
		this.index = index;
	}

	/** The run the result belongs to. */
	public abstract IExperimentRun<?> getOptimizationRun();

	@SuppressWarnings("unchecked")
	public T getExperimentData() {
		IExperimentRun<?> run = getOptimizationRun();
		// Unchecked cast: if T differs from the run's configuration type, a ClassCastException
		// appears only where the value is used.
		return run == null ? null : (T) run.getExperimentData();
	}

	/** The scenario of the run configuration, or null without a run. */
	@Override
	public Scenario getScenario() {
		T experimentData = getExperimentData();
		return experimentData == null ? null : experimentData.getScenario();
	}

	public void setSdsList(List<SourceDestinationSourcing> sdsList) {
		this.sdsList = sdsList == null ? new ArrayList<>() : sdsList;
	}

	/** Name for display, a message code with the 1-based iteration number (e.g. "i18n-...Iteration 3"). */
	public String getReadabledName() {
		// A negative index gives the current-best message; otherwise the index plus one, e.g.
		// index 2 gives the iteration message followed by 3.
		return index < 0 ? Messages.StatusOptimizationRun_Current_best
				: Messages.NetworkOptimizationResult_Iteration + " " + (index + 1);
	}

	/**
	 * The last value of each named statistic in the container (null where there is none), in the order
	 * of the names.
	 */
	public static Double[] valuesOf(Container container, List<String> statisticsNames) {
		// One slot per name even when the container or its settings are missing, in which case two
		// names give [null, null].
		Double[] values = new Double[statisticsNames.size()];
		if (container == null || container.getSettings() == null) {
			return values;
		}
		for (int i = 0; i < values.length; i++) {
			// A name unknown to the settings, or a statistic with no value item, leaves its slot
			// null rather than failing.
			IStatistics statistics = container.getSettings().getStatistic(statisticsNames.get(i));
			IStatisticValue value = statistics == null ? null : container.getItem(statistics);
			values[i] = value == null ? null : value.getLastValue();
		}
		return values;
	}
}
