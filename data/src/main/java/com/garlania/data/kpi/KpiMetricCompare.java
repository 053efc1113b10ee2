package com.garlania.data.kpi;

public interface KpiMetricCompare {
}
