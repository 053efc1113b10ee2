package com.garlania.service.repository.run;

import com.garlania.data.experiment.variation.VariationRun;

import org.springframework.stereotype.Repository;

/**
 * VariationRunRepository is an interface that allows for operations on VariationRun entities.
 *
 * This interface extends the ExperimentRunRepository interface, with VariationRun as the specific run type.
 * This repository should be used when there is a need to interact with the persistence layer for 
 * operations like creation, deletion, and retrieval of VariationRun instances.
 *
 * @see ExperimentRunRepository
 * @see VariationRun
 */
@Repository
public interface VariationRunRepository extends ExperimentRunRepository<VariationRun> {
}
