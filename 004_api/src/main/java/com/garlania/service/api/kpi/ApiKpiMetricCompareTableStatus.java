/*
 * Three-level status of a compare table: OK, WARNING or ERROR.
 */
package com.garlania.service.api.kpi;

public enum ApiKpiMetricCompareTableStatus {

    OK,
    WARNING,
    ERROR

}
