/*
 * Enumerates READY plus seven activity statuses, such as importing, converting and cloning.
 */
package com.garlania.service.api.scenario;

public enum ApiImportingExportingStatus {
    READY,
    IMPORTING,
    EXPORTING,
    GENERATION,
    SAVING,
    CONVERTING,
    CLONING,
    PREPARING,
    ;
}
