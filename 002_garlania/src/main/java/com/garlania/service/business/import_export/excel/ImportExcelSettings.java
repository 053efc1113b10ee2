/*
 * Carries the settings for one Excel import: the URL of the workbook and whether it contains
 * formulas, on top of the shared import settings of the base class. The short constructor passes
 * only a target scenario name, the sheet list and a few flags to the base. The long constructor
 * sets every base field. copy rebuilds the object through the long constructor from the current
 * getter values.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.import_export.AImportSettings;

import java.net.URL;
import java.util.List;

import lombok.Getter;

public class ImportExcelSettings extends AImportSettings {

	@Getter
	private final URL fileUrl;

	@Getter
	private boolean containsFormulas = false;

	/**
	 * Sets the URL and formula flag after the base fields that the short super constructor
	 * accepts.
	 */
	public ImportExcelSettings(String targetScenarioName, URL fileUrl, List<String> sheetsToImport, boolean needToImportExperiments, boolean overrideExistingProjectConversionRules, boolean containsFormulas, boolean overwriteExistingTables) {
		super(targetScenarioName, sheetsToImport, needToImportExperiments, overrideExistingProjectConversionRules, overwriteExistingTables);
		this.fileUrl = fileUrl;
		this.containsFormulas = containsFormulas;
	}

	public ImportExcelSettings(String newScenarioName, String sourceScenarioName, List<String> sheetsToImport, boolean createNewScenario, Scenario existingScenario,
							   boolean needToImportExperiments, boolean needToImportInitialStates, boolean needToImportExternalTables, boolean overrideExistingProjectConversionRules, boolean overwriteExistingTables,
							   ScenarioType scenarioType, URL fileUrl, boolean containsFormulas) {
		super(newScenarioName, sourceScenarioName, sheetsToImport, createNewScenario, existingScenario, needToImportExperiments, needToImportInitialStates, needToImportExternalTables, overrideExistingProjectConversionRules, overwriteExistingTables, scenarioType);
		this.fileUrl = fileUrl;
		this.containsFormulas = containsFormulas;
	}

	/**
	 * Passes each value through the long constructor in its exact parameter order, so both
	 * signatures must change together.
	 */
	@Override
	public ImportExcelSettings copy() {
		final ImportExcelSettings settingsCopy = new ImportExcelSettings(getNewScenarioName(), getSourceScenarioName(), getSheetsToImport(), isCreateNewScenario(), getExistingScenario(),
				isNeedToImportExperiments(), isNeedToImportInitialStates(), isNeedToImportExternalTables(), isOverrideExistingProjectConversionRules(), isOverwriteExistingTables(), getScenarioType(), getFileUrl(), isContainsFormulas());
		return settingsCopy;
	}
}
