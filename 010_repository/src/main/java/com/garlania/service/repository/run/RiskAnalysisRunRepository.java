/*
 * Spring Data repository for RiskAnalysisRun entities, adding nothing beyond
 * ExperimentRunRepository's Integer-keyed CRUD.
 */
package com.garlania.service.repository.run;

import com.garlania.data.experiment.risk.RiskAnalysisRun;

import org.springframework.stereotype.Repository;

@Repository
public interface RiskAnalysisRunRepository extends ExperimentRunRepository<RiskAnalysisRun> {
}
