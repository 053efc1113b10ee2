package com.garlania.data.experiment;

/** An experiment that reports its progress while running. */
public interface IProgressable {

	/** Progress between 0 and 1. */
	double getProgress();

	/** The current model time as text. */
	String getModelTime();
}
