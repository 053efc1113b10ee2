package com.garlania.service.api.run;

import com.garlania.data.experiment.ExperimentType;

/**
 * Used for basic run operations, e.g. getting list of runs, updating and deleting
 */
public class ApiBasicRun {
    /**
     * Public fields with no constructor; unset numbers default to 0 and booleans to false.
     */
    public long id;
    public String name;
    public long rcId;
    public ExperimentType type;
    public long scenarioId;
    public boolean hasOptions;
    public boolean removing;
}
