/*
 * Stored run of a custom experiment. It uses the inherited multi-run container for statistics and
 * holds a log sink that is not persisted.
 */
package com.garlania.data.experiment.custom;

import com.garlania.data.experiment.IExperimentLogger;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.custom.CustomExperimentData;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a custom experiment, with the experiment's log.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class CustomExperimentRun extends MultiRun<CustomExperimentData> {

	/**
	 * Lives only in memory and is null after loading, which is why ACustomExperiment.log checks
	 * for null.
	 */
	@Transient
	private IExperimentLogger logger;

	public CustomExperimentRun(String name, CustomExperimentData experimentData) {
		super(name, experimentData);
	}

	public CustomExperimentRun(CustomExperimentData experimentData) {
		// Creates the run without a name.
		this(null, experimentData);
	}
}
