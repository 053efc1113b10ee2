/*
 * Enumerates process kinds: experiment runs, scenario operations, data generation, result removal,
 * autofilling and installer downloads.
 */
package com.garlania.service.api.process;

public enum ApiProcessType {
    EXPERIMENT_RUNNING,
    SCENARIO_IMPORTING,
    SCENARIO_EXPORTING,
    SCENARIO_VALIDATION,
    SCENARIO_REMOVING,
    DATA_GENERATION,
    RESULT_REMOVING,
    LOCATIONS_AUTOFILLING,
    INSTALLER_DOWNLOADING
}
