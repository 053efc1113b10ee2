/*
 * Dashboard page, created with the builder, holding its id, name and chart data.
 */
package com.garlania.service.open.api;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiDashboardPage {

	private Long id;

	private String name;

	private List<ApiDashboardChartData> charts;
}
