package com.garlania.service.repository.run;

import com.garlania.data.experiment.safetystock.SafetyStockRun;

import org.springframework.stereotype.Repository;

/**
 * The SafetyStockRunRepository interface serves as a data access layer for the
 * SafetyStockRun entity. This interface extends the ExperimentRunRepository,
 * signifying its responsibility in fostering operations concerning safety stock
 * runs.
 *
 * @see ExperimentRunRepository
 * @see SafetyStockRun
 */
@Repository
public interface SafetyStockRunRepository extends ExperimentRunRepository<SafetyStockRun> {
}
