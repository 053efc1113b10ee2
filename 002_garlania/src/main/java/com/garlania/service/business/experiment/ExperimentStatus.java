package com.garlania.service.business.experiment;

/**
 * Different stages of experiment solving.
 */
public enum ExperimentStatus {
    POSTPROCESSOR_STARTED,
    TEXT_STATUS_CHANGED,
    STATUS_RESULT_CHANGED,
    INFEASIBLE
}
