/*
 * Contract for a run configuration. It covers identity, type, scenario and access, the statistics
 * and dashboard settings, the time window inputs and their resolved start and stop, in-memory
 * change and status flags, and lookups of the pre- and post-processor custom types. Cloning
 * completes through postClone after the fields are copied. Two default methods build checks on top
 * of the custom type lookup and on marker interfaces.
 */
package com.garlania.data.experiment;

import com.garlania.data.IModelObject;
import com.garlania.data.auth.AccessRule;
import com.garlania.data.auth.IAccessible;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.validation.IValidatable;

import java.time.LocalDateTime;

import jakarta.persistence.EntityManager;

/**
 * A run configuration ("RC"): the settings of one experiment type in a scenario.
 */
public interface IExperimentData extends IModelObject, IAccessible, IValidatable, IGenericMultiCustomizedObject {

	Long getId();

	String getName();

	/** Message code of the display name. */
	String getText();

	ExperimentType getType();

	Scenario getScenario();

	void setScenario(Scenario scenario);

	Long getScenarioId();

	Long getProjectId();

	void setAccessRule(AccessRule accessRule);

	Settings getStatisticsSettings();

	void setStatisticsSettings(Settings settings);

	DashboardData getDashboardData();

	void setDashboardData(DashboardData dashboardData);

	/**
	 * The change flag is not persisted, and postClone resets it.
	 */
	boolean isChanged();

	void setChanged(boolean changed);

	ExperimentTimeType getTimeTypeStart();

	ExperimentTimeType getTimeTypeEnd();

	LocalDateTime getStartDate();

	LocalDateTime getStopDate();

	TimePeriod getStartPeriod();

	TimePeriod getEndPeriod();

	InitialState getInitialState();

	/**
	 * The start resolved from the time type, which runs copy when their configuration is set.
	 */
	LocalDateTime getActualStartDate();

	LocalDateTime getActualStopDate();

	/**
	 * Status of the last run, kept only in memory.
	 */
	RunStatusDetails getProperty();

	void setProperty(RunStatusDetails property);

	CustomType<?> getPreProcessor();

	CustomType<?> getPostProcessor();

	String getPreProcessorClsName();

	String getPostProcessorClsName();

	<T> CustomType<T> getCustomType(Class<T> ctClass);

	<T> T getCustomTypeInstance(Class<T> ctClass);

	/**
	 * Looks up a custom type by property name, such as "preProcessor".
	 */
	CustomType<?> getCustomTypeInstance(String propertyName);

	/**
	 * Completes a clone after all its fields were copied from source.
	 *
	 * @param rcToRun whether the clone is made to be run (rather than edited)
	 */
	void postClone(IExperimentData source, boolean rcToRun, EntityManager entityManager);

	/** Whether a custom type for the interface is set and its class is found. */
	default boolean checkCustomType(Class<?> ctClass) {
		CustomType<?> ct = getCustomType(ctClass);
		// Passes only when the custom type exists, is not empty and has its class resolved. A null
		// type therefore fails without calling the other two checks.
		return ct != null && !ct.isEmpty() && ct.isResolved();
	}

	/** Whether the runs of this configuration have several results (options) to choose from. */
	default boolean hasOptions() {
		// Decided only by which marker interfaces the implementing class declares, not by any
		// stored data.
		return this instanceof IResultOptionsPreferences || this instanceof IResultComparePreferences;
	}
}
