package com.garlania.service.business.experiment;

/**
 * Updates via this call e.g. progress and others.
 */
public interface IExperimentListener {
    void onProgressUpdated();
}
