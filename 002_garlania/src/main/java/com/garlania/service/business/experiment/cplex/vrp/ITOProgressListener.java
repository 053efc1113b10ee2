package com.garlania.service.business.experiment.cplex.vrp;

/**
 * Simple listener of an experiment progress
 *
 */
public interface ITOProgressListener {

	/**
	 * This method is supposed to be invoked during experiment run to notify the listener
	 * @param text
	 */
	public void updateProgress(String text);
}
