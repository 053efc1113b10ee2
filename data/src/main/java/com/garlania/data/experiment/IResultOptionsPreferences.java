/*
 * Lets code read and replace the result-option preferences kept on a run configuration through one
 * shared pair of accessors.
 */
package com.garlania.data.experiment;

import com.garlania.data.options.ResultOptionsPreferences;

/** A run configuration that stores preferences for its result options. */
public interface IResultOptionsPreferences {

	ResultOptionsPreferences getPreferences();

	void setPreferences(ResultOptionsPreferences preferences);
}
