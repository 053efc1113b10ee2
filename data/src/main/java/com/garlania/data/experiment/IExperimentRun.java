/*
 * Contract for a run: its name, configuration, scenario, statistics container, life-cycle state
 * and failure texts, plus the start and end of the time window copied from the configuration.
 */
package com.garlania.data.experiment;

import com.garlania.data.IModelObject;
import com.garlania.data.IPresentationDataSource;
import com.garlania.data.auth.IAccessible;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.IContainer;

import java.time.LocalDateTime;

/**
 * A run (result) of a run configuration.
 *
 * @param <T> the run configuration type
 */
public interface IExperimentRun<T extends IExperimentData> extends IModelObject, IAccessible, IPresentationDataSource {

	Long getId();

	String getName();

	void setName(String name);

	T getExperimentData();

	void setExperimentData(T experimentData);

	/** The scenario of the run configuration. */
	Scenario getScenario();

	/**
	 * Where the run's collected statistics are read.
	 */
	IContainer getStatisticsContainer();

	RunState getState();

	/**
	 * Moves the run through its life-cycle. New runs start as NEW in AExperimentRun.
	 */
	void setState(RunState state);

	/**
	 * The short message and the longer description are set separately.
	 */
	void setFailMessage(String failMessage);

	void setFailDescription(String failDescription);

	/** Start of the experiment's time window. */
	LocalDateTime getStart();

	/** End of the experiment's time window. */
	LocalDateTime getEnd();
}
