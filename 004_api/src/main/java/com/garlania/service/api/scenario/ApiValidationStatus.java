/*
 * Enumerates six validation outcomes: OK, no result, outdated, errors, warnings, in progress.
 */
package com.garlania.service.api.scenario;

public enum ApiValidationStatus {
    OK,
    NO_RESULT,
    OUTDATED,
    HAS_ERRORS,
    HAS_WARNINGS,
    IN_PROGRESS
}
