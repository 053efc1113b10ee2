/*
 * Identifies a dashboard chart by id and name; type picks table or graph display.
 */
package com.garlania.service.open.api;

import lombok.Builder;
import lombok.Data;

/**
 * A chart on a dashboard page, shown either as a table or as a graph.
 */
@Data
@Builder
public class ApiDashboardChartData {

	private Long id;

	private String name;

	private ChartType type;

	public enum ChartType {
		TABLE,
		CHART
	}
}
