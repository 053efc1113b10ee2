package com.garlania.service.repository.run;

import com.garlania.data.experiment.simulation.ModelRun;

import org.springframework.stereotype.Repository;

/**
 * The SimulationRunRepository is an extension of the ExperimentRunRepository interface specifically designed to handle IExperimentRun objects of type ModelRun.
 * This interface allows for read, write, and delete operations on simulation run data stored in the database.
 * ModelRun is representative of the simulation run entities that this repository operates on.
 *
 * @see ExperimentRunRepository
 * @see IExperimentRun
 * @see ModelRun
 */

@Repository
public interface SimulationRunRepository extends ExperimentRunRepository<ModelRun> {
}
