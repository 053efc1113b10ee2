/*
 * Gives each experiment type a companion accessible type for its results, so result runs can carry
 * access rules apart from their experiments.
 */
package com.garlania.service.business.auth;

import com.garlania.data.auth.IAccessibleType;
import com.garlania.data.experiment.ExperimentType;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class ExperimentResultAccessibleType implements IAccessibleType {

    private static final Map<ExperimentType, ExperimentResultAccessibleType> map =
            Arrays.stream(ExperimentType.values()).collect(Collectors.toMap(t -> t, t -> new ExperimentResultAccessibleType(t)));
    private final ExperimentType t;

    /**
     * Returns the instance built for this type when the class loads; objects made with the public
     * constructor are separate instances.
     */
    public static ExperimentResultAccessibleType get(ExperimentType t) {
        return map.get(t);
    }

    public ExperimentResultAccessibleType(ExperimentType t) {
        this.t = t;
    }

    public ExperimentType getExperimentType() {
        return t;
    }
}
