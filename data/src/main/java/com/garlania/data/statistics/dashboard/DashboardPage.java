/*
 * Entity for one named dashboard page. Its kind defaults to CHARTS, and it owns its charts,
 * ordered by @OrderColumn, so a chart removed from the list is deleted when the page is saved.
 * Lookups by id skip unsaved charts. copy builds an unsaved page with the same name and kind and a
 * copy of every chart.
 */
package com.garlania.data.statistics.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.garlania.data.statistics.ChartData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named dashboard page holding charts.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class DashboardPage {

	@Id
	@GeneratedValue
	private Long id;

	private String pageName;

	@Enumerated(EnumType.STRING)
	private PageType type = PageType.CHARTS;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<ChartData> charts = new ArrayList<>();

	public DashboardPage(String pageName) {
		this.pageName = pageName;
	}

	public void addChart(ChartData chart) {
		charts.add(chart);
	}

	public void removeChart(ChartData chart) {
		charts.remove(chart);
	}

	public Optional<ChartData> getChartById(long chartId) {
		// The comparison unboxes the Long; charts with a null id never match.
		return charts.stream().filter(c -> c.getId() != null && c.getId() == chartId).findFirst();
	}

	/** The layouts of the charts, in chart order. */
	public List<LayoutData> getChartLayouts() {
		// Charts without a layout are skipped, so the list can be shorter than the chart list, and
		// its indices need not match chart indices.
		return charts.stream().map(ChartData::getLayoutData).filter(Objects::nonNull).toList();
	}

	/** A copy with copies of the charts, without ids. */
	public DashboardPage copy() {
		DashboardPage copy = new DashboardPage(pageName);
		// The constructor sets only the name. Without this line, a copy of an OPTIMIZATION_RESULT
		// page would fall back to CHARTS.
		copy.setType(type);
		charts.forEach(c -> copy.addChart(c.copy()));
		return copy;
	}
}
