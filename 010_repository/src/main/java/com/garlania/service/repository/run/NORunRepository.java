/*
 * Spring Data repository for OptimizationRun entities with Integer ids, inherited from
 * ExperimentRunRepository.
 */
package com.garlania.service.repository.run;

import com.garlania.data.experiment.no.OptimizationRun;

import org.springframework.stereotype.Repository;

@Repository
public interface NORunRepository extends ExperimentRunRepository<OptimizationRun> {
}
