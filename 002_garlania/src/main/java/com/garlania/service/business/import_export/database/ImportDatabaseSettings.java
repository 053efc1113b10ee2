/*
 * Import settings for a database source: the common import options held by AImportSettings plus
 * the connection properties of the source database. A short constructor and a full constructor
 * both set these properties. copy rebuilds an equivalent object through the full constructor from
 * the current getter values.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.import_export.AImportSettings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a getter for dbConnectionProperties and, because it is the only field, a
 * one-argument constructor taking just the connection properties.
 */
@Getter
@AllArgsConstructor
public class ImportDatabaseSettings extends AImportSettings {
    private DBConnectionProperties dbConnectionProperties;

    /**
     * Short form: passes false as the last flag of the base constructor and sets only the options
     * listed here.
     */
    public ImportDatabaseSettings(String targetScenarioName, List<String> sheetsToImport, boolean needToImportExperiments, boolean overrideExistingProjectConversionRules, DBConnectionProperties dbConnectionProperties) {
        super(targetScenarioName, sheetsToImport, needToImportExperiments, overrideExistingProjectConversionRules, false);
        this.dbConnectionProperties = dbConnectionProperties;
    }

    public ImportDatabaseSettings(String newScenarioName, String sourceScenarioName, List<String> sheetsToImport, boolean createNewScenario, Scenario existingScenario, boolean needToImportExperiments, boolean needToImportInitialStates, boolean needToImportExternalTables, boolean overrideExistingProjectConversionRules, boolean overwriteExistingTables, ScenarioType scenarioType, DBConnectionProperties dbConnectionProperties) {
        super(newScenarioName, sourceScenarioName, sheetsToImport, createNewScenario, existingScenario, needToImportExperiments, needToImportInitialStates, needToImportExternalTables, overrideExistingProjectConversionRules, overwriteExistingTables, scenarioType);
        this.dbConnectionProperties = dbConnectionProperties;
    }


    @Override
    public ImportDatabaseSettings copy() {

        ImportDatabaseSettings settingsCopy = new ImportDatabaseSettings(getNewScenarioName(),
                getSourceScenarioName(),
                getSheetsToImport(),
                isCreateNewScenario(),
                getExistingScenario(),
                isNeedToImportExperiments(),
                isNeedToImportInitialStates(),
                isNeedToImportExternalTables(),
                isOverrideExistingProjectConversionRules(),
                isOverwriteExistingTables(),
                getScenarioType(),
                getDbConnectionProperties());
        return settingsCopy;
    }

    /**
     * Requires an existing scenario to be set; a null one makes this throw NullPointerException.
     */
    public Long getExistingScenarioId() {
        return super.getExistingScenario().getId();
    }
}
