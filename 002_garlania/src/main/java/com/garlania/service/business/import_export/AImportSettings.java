/*
 * Holds the options for one import run as a mutable bean: Lombok's @Data generates getters,
 * setters, equals, hashCode and toString for every field, and @NoArgsConstructor gives an empty
 * constructor that keeps the field defaults below. Two constructors fill either a short or a full
 * set of options, and subclasses decide how copy() duplicates them.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public abstract class AImportSettings {
    private String newScenarioName;
    private String sourceScenarioName;
    /**
     * Starts as an empty list, but both constructors assign the caller's list reference directly,
     * so the settings share that list, and a null argument leaves this field null.
     */
    private List<String> sheetsToImport = new ArrayList<>();
    /**
     * With the no-argument or short constructor, a new scenario is created by default and
     * existingScenario stays null.
     */
    private boolean createNewScenario = true;
    private Scenario existingScenario;
    private boolean needToImportExperiments = true;
    private boolean needToImportInitialStates = false;
    private boolean needToImportExternalTables = false;
    private boolean overrideExistingProjectConversionRules = true;
    private boolean overwriteExistingTables = false;
    private ScenarioType scenarioType;
    private ScenarioVersion importingScenarioVersion;

    /**
     * Fields this constructor does not take keep their initializers: createNewScenario stays true,
     * initial states and external tables stay false, and sourceScenarioName, existingScenario,
     * scenarioType and importingScenarioVersion stay null.
     */
    public AImportSettings(String newScenarioName,
                           List<String> sheetsToImport,
                           boolean needToImportExperiments,
                           boolean overrideExistingProjectConversionRules,
                           boolean overwriteExistingTables) {
        this.newScenarioName = newScenarioName;
        this.sheetsToImport = sheetsToImport;
        this.needToImportExperiments = needToImportExperiments;
        this.overrideExistingProjectConversionRules = overrideExistingProjectConversionRules;
        this.overwriteExistingTables = overwriteExistingTables;
    }

    /**
     * Sets every field except importingScenarioVersion, which stays null until its setter is
     * called.
     */
    public AImportSettings(String newScenarioName,
                           String sourceScenarioName,
                           List<String> sheetsToImport,
                           boolean createNewScenario,
                           Scenario existingScenario,
                           boolean needToImportExperiments,
                           boolean needToImportInitialStates,
                           boolean needToImportExternalTables,
                           boolean overrideExistingProjectConversionRules,
                           boolean overwriteExistingTables,
                           ScenarioType scenarioType) {
        this.newScenarioName = newScenarioName;
        this.sourceScenarioName = sourceScenarioName;
        this.sheetsToImport = sheetsToImport;
        this.createNewScenario = createNewScenario;
        this.existingScenario = existingScenario;
        this.needToImportExperiments = needToImportExperiments;
        this.needToImportInitialStates = needToImportInitialStates;
        this.needToImportExternalTables = needToImportExternalTables;
        this.overrideExistingProjectConversionRules = overrideExistingProjectConversionRules;
        this.overwriteExistingTables = overwriteExistingTables;
        this.scenarioType = scenarioType;
    }

    /**
     * Each subclass returns its own copy, and how deep that copy goes is up to the subclass.
     */
    public abstract AImportSettings copy();
}
