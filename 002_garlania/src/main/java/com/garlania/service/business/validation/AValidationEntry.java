/*
 * Holds the scenario and experiment type filters of one validation rule and answers whether the
 * rule applies in three situations. An empty scenario or experiment type array means any type,
 * except in whenValidateScenarioIsForRC, where experiment types must be listed explicitly.
 */
package com.garlania.service.business.validation;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;

import java.util.Arrays;

abstract class AValidationEntry {
    public AValidationEntry(ScenarioType[] scenarioTypes, ExperimentType[] experimentTypes, ExperimentType[] excludedExperimentTypes) {
        this.scenarioTypes = scenarioTypes;
        this.experimentTypes = experimentTypes;
        this.excludedExperimentTypes = excludedExperimentTypes;
    }

    private final ScenarioType[] scenarioTypes;
    private final ExperimentType[] experimentTypes;
    private final ExperimentType[] excludedExperimentTypes;

    /**
     * Applies to the scenario itself only when no experiment types are set, so an entry tied to
     * experiment types never runs at scenario level.
     */
    public boolean whenValidateScenarioIsForScenario(Scenario scenario) {
        return (scenarioTypes.length == 0 || Arrays.asList(scenarioTypes).contains(scenario.getType()))
                && experimentTypes.length == 0;
    }
    /**
     * With experimentTypes {X} and no exclusions, a run configuration of type X matches and one of
     * type Y does not; with experimentTypes empty, nothing matches.
     */
    public boolean whenValidateScenarioIsForRC(IExperimentData rc) {
        return (scenarioTypes.length == 0 || Arrays.asList(scenarioTypes).contains(rc.getScenario().getType()))
                && Arrays.asList(experimentTypes).contains(rc.getType()) && !Arrays.asList(excludedExperimentTypes).contains(rc.getType());
    }
    /**
     * Like the method above, except that an empty experimentTypes array matches every run
     * configuration type that is not excluded.
     */
    public boolean whenValidateRcIsForRC(IExperimentData rc) {
        return (scenarioTypes.length == 0 || Arrays.asList(scenarioTypes).contains(rc.getScenario().getType()))
                && (experimentTypes.length == 0 || Arrays.asList(experimentTypes).contains(rc.getType())) && !Arrays.asList(excludedExperimentTypes).contains(rc.getType());
    }
}
