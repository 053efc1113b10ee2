/*
 * Two-value choice between all KPI metrics and only recommended ones.
 */
package com.garlania.service.api.kpi;

public enum ApiKpiMetricGroup {

    ALL,
    RECOMMENDED

}
