package com.garlania.data.experiment;

/** How the start or end of an experiment's time window is chosen. */
public enum ExperimentTimeType {
	/** The whole horizon given by the scenario's periods. */
	AllPeriods,
	/** A chosen start or end period. */
	SelectedPeriods,
	/** An explicitly entered date. */
	SelectedDates,
	/** The date of a chosen initial state. */
	InitialState
}
