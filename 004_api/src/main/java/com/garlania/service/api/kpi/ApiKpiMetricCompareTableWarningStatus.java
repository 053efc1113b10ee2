/*
 * Two warning reasons for a compare table, both about its units.
 */
package com.garlania.service.api.kpi;

public enum ApiKpiMetricCompareTableWarningStatus {

    HAS_DIFFERENT_UNITS,
    HAS_NON_CONVERTIBLE_UNITS

}
