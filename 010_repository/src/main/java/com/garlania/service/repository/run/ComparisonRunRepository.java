package com.garlania.service.repository.run;

import com.garlania.data.experiment.variation.VariationRun;

import org.springframework.stereotype.Repository;

/**
 * ComparisonRunRepository is an interface responsible for managing data storage operations 
 * associated with VariationRun objects.
 * It extends the ExperimentRunRepository interface specialized for VariationRun.
 *
 * @see ExperimentRunRepository
 * @see VariationRun
 */
@Repository
public interface ComparisonRunRepository extends ExperimentRunRepository<VariationRun> {
}
