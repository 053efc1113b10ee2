/*
 * Adds a KPI metric type, fixed at construction, to a plain collected statistic; all other
 * settings keep the Statistics defaults until set.
 */
package com.garlania.data.statistics;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.kpi.KpiMetricType;

import lombok.Getter;

/**
 * A statistic backed by a KPI metric type of an optimisation experiment.
 */
@Getter
public class KpiStatistics extends Statistics {

	private final KpiMetricType metricType;

	public KpiStatistics(String name, ExperimentType type, KpiMetricType metricType) {
		super(name, type);
		this.metricType = metricType;
	}
}
