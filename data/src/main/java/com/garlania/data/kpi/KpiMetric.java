package com.garlania.data.kpi;

public interface KpiMetric<T> {
}
