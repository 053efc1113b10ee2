/*
 * Callback that receives each piece of text as it is appended to an experiment log.
 */
package com.garlania.data.experiment.custom;

/** Receives text appended to an experiment log. */
public interface IExperimentLogListener {

	void append(String text);
}
