package com.garlania.service.business.import_export;

import com.garlania.data.scenario.ScenarioType;

/**
 * Класс содержит данные о сценарии
 * Чтобы пользователь мог не выбирать сценарий вручную,
 * а выбрать сразу при импорте при помощи дополнительных данных из файла импорта (excel)
 */
public class ImportingScenarioData {

    /**
     * Имя сценария бюджета
     */
    private String scenarioName;
    /**
     * Тип сценария
     */
    private ScenarioType scenarioType;

    /**
     * Both fields are set only here and have no setters, so an instance does not change after it
     * is built.
     */
    public ImportingScenarioData(String scenarioName, ScenarioType scenarioType) {
        this.scenarioName = scenarioName;
        this.scenarioType = scenarioType;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    @Override
    public String toString() {
        // Lists both fields so that the chosen scenario can be read in logs.
        return "ImportingScenarioData [scenarioName=" + scenarioName + ", scenarioType=" + scenarioType + "]";
    }
}
