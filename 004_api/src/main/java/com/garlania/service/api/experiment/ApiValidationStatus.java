/*
 * Validation outcomes: not yet conducted, valid, error or warning.
 */
package com.garlania.service.api.experiment;

public enum ApiValidationStatus {
  NOT_CONDUCTED, VALID, ERROR, WARNING
}
