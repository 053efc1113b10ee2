/*
 * Spring Data repository for CustomExperimentRun entities, inheriting everything from
 * ExperimentRunRepository without extra queries.
 */
package com.garlania.service.repository.run;

import com.garlania.data.experiment.custom.CustomExperimentRun;

import org.springframework.stereotype.Repository;

@Repository
public interface CustomRunRepository extends ExperimentRunRepository<CustomExperimentRun> {
}
