/*
 * Three named autofill stages: pending, processing and saving.
 */
package com.garlania.service.business.gis.geo_search;

public enum AutofillProcessStep {
    AUTOFILL_PENDING,
    AUTOFILL_PROCESSING,
    AUTOFILL_SAVING,
}
