/*
 * Does no work on the run beyond a debug log of its name; its whole effect is the fixed true
 * answer of isSaveToDashboard, which marks every run it handles for saving.
 */
package com.garlania.service.business.experiment.processor;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default post-processor of simulation runs: it keeps the run, so that its statistics are
 * saved to the run's dashboard by the executor once the processor has run.
 */
@CustomTypeClass(name = "Save to dashboard")
public class SaveToDashboardPostprocessor implements IExperimentPostProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SaveToDashboardPostprocessor.class);

	@Override
	public void run(IExperimentRun<?> run) {
		LOGGER.debug("Run {} is kept for the dashboard", run.getName());
	}

	@Override
	public boolean isSaveToDashboard() {
		// Fixed for every instance; there is no field to change it.
		return true;
	}
}
