/*
 * Marks a run configuration that keeps result comparison preferences, and
 * IExperimentData.hasOptions counts such a configuration as having several results.
 */
package com.garlania.data.experiment;

import com.garlania.data.options.ResultComparePreferences;

/** A run configuration that stores preferences for comparing its results. */
public interface IResultComparePreferences {

	/**
	 * The stored preferences for comparing this configuration's results.
	 */
	ResultComparePreferences getComparePreferences();

	void setComparePreferences(ResultComparePreferences preferences);
}
