/*
 * Gathers a custom experiment's log text, returns it as a whole through getLog, and notifies
 * registered listeners of new entries.
 */
package com.garlania.data.experiment;

import com.garlania.data.experiment.custom.IExperimentLogListener;

/** Collects the log text of a custom experiment and forwards new lines to listeners. */
public interface IExperimentLogger {

	void log(String text);

	String getLog();

	void addListener(IExperimentLogListener listener);

	void removeListener(IExperimentLogListener listener);
}
