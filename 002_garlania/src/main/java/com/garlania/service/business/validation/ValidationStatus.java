/*
 * Lists the states a scenario or result validation can be in.
 */
package com.garlania.service.business.validation;

public enum ValidationStatus {
    OK, NO_RESULT, OUTDATED, HAS_ERRORS, HAS_WARNINGS, IN_PROGRESS
}
