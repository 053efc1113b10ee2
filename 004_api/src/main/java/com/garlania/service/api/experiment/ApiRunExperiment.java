/*
 * Built from experiment data and a 3D flag, it carries the experiment's id, its type and that
 * flag.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;

public class ApiRunExperiment {
    public long animationModelId;
    public ExperimentType experimentTypeId;
    public boolean is3dAnimation;

    public ApiRunExperiment(IExperimentData rc, boolean is3dAnimation) {
        // The experiment's own id is stored as animationModelId; rc must not be null, since both
        // getters are called on it.
        this.animationModelId = rc.getId();
        this.experimentTypeId = rc.getType();
        this.is3dAnimation = is3dAnimation;
    }
}
