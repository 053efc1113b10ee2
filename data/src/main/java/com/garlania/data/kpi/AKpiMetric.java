/*
 * Holds the persisted state every KPI metric shares: identity, type name, result type, iteration,
 * value, unit, dashboard destinations, order and the owned compare metrics. The run configuration
 * comes from the subclass through getRc, and getRcId, getMetricType and getStatisticsValueType all
 * start from it. getMetricType resolves the type name against the types available for that
 * configuration's experiment type, and getStatisticsValueType reads the value type off that match.
 * The getCompareMetric overloads scan the compare list in list order through compareMetricsStream.
 * The hasCompareMetric overloads only test those lookups for null.
 */
package com.garlania.data.kpi;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.import_export.ExportSettings;
import com.garlania.data.statistics.annotation.ValueType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The state and behaviour of a {@link KpiMetric} that do not depend on its run configuration
 * type. Kept in a non-generic superclass so that the members keep their types when KpiMetric is
 * used as a raw type.
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class AKpiMetric {

	/**
	 * Assigned by the persistence provider on first persist; copies made by KpiMetric.clone leave
	 * it null, so they are stored as new rows.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/** Name of the metric type. */
	private String type;

	private String name;

	/**
	 * Stored as the constant's name, so reordering the enum constants does not change what
	 * existing rows read back as.
	 */
	@Enumerated(EnumType.STRING)
	private KpiMetricResultType resultType;

	/** Result option (iteration) the value belongs to, if the experiment has several. */
	@ExportSettings(isExcluded = true)
	private Long iterationId;

	@ExportSettings(isExcluded = true)
	private String iterationDescription;

	/**
	 * Stored by name like resultType and left out of exports.
	 */
	@ExportSettings(isExcluded = true)
	@Enumerated(EnumType.STRING)
	private KpiMetricLoadStatus loadStatus;

	/** Set for metrics of a configuration without a result; they only carry the selection. */
	@ExportSettings(isExcluded = true)
	private boolean templateMetric;

	private String unit;

	/**
	 * Join-table relation; KpiMetric.clone copies the list but shares the MeasurementUnit entities
	 * themselves.
	 */
	@ExportSettings(isExcluded = true)
	@ManyToMany
	private List<MeasurementUnit> measurementUnits;

	@ExportSettings(isExcluded = true)
	private Double value;

	/**
	 * Loaded eagerly from its own table KpiMetric_destination; the order column keeps list order
	 * across reloads, and each entry is stored by constant name.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "KpiMetric_destination")
	@Enumerated(EnumType.STRING)
	@OrderColumn
	private List<KpiMetricDestinationType> destination;

	/** Position on the dashboard. */
	@Column(name = "metric_order")
	private Integer order;

	/**
	 * The KpiMetricCompare side owns the foreign key. Cascade ALL with orphan removal means
	 * persisting the metric persists its compares, and removing an entry from this list deletes
	 * that row. The setter can still put null here, which compareMetricsStream guards against.
	 */
	@ExportSettings(isExcluded = true)
	@OneToMany(mappedBy = "parentMetric", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<KpiMetricCompare> compareMetrics = new ArrayList<>();

	/** The run configuration the metric belongs to. */
	public abstract ExperimentData getRc();

	/**
	 * Null when no run configuration is attached, instead of failing on the missing reference.
	 */
	public Long getRcId() {
		ExperimentData rc = getRc();
		return null == rc ? null : rc.getId();
	}

	/**
	 * The metric type of this metric among the types available for its run configuration, or null
	 * when there is none with this metric's type name.
	 */
	public KpiMetricType getMetricType() {
		// Without a run configuration there is no list to search, and without a type name nothing
		// can match.
		ExperimentData rc = getRc();
		if (null == rc || null == type) {
			return null;
		}
		// The type list is rebuilt on every call, and the first type with an equal name wins.
		return KpiMetricType.getListByRc(rc).stream()
				.filter(t -> type.equals(t.getName()))
				.findFirst()
				.orElse(null);
	}

	/** Value type of the metric type, or null when the type is unknown. */
	public ValueType getStatisticsValueType() {
		KpiMetricType metricType = getMetricType();
		return null == metricType ? null : metricType.getValueType();
	}

	/** The compare metric for the given compared run configuration regardless of iteration. */
	public KpiMetricCompare getCompareMetric(Long rcId) {
		// When the list holds several compares for the same run configuration (for example one per
		// iteration), the first in list order is returned. Objects.equals lets a null rcId match
		// compares whose rcId is null.
		return compareMetricsStream()
				.filter(c -> Objects.equals(rcId, c.getRcId()))
				.findFirst()
				.orElse(null);
	}

	/** The compare metric for the given compared run configuration and result option. */
	public KpiMetricCompare getCompareMetric(Long rcId, Long iterationId) {
		// Both ids must match, and a null iterationId matches only compares with a null
		// iterationId, unlike the one-argument overload, which ignores the iteration.
		return compareMetricsStream()
				.filter(c -> Objects.equals(rcId, c.getRcId()) && Objects.equals(iterationId, c.getIterationId()))
				.findFirst()
				.orElse(null);
	}

	/** The compare metric for the given compared run configuration and iteration description. */
	public KpiMetricCompare getCompareMetric(Long rcId, String iterationDescription) {
		// Same matching as the iteration-id overload, but on the description text; an exact,
		// case-sensitive equals decides.
		return compareMetricsStream()
				.filter(c -> Objects.equals(rcId, c.getRcId())
						&& Objects.equals(iterationDescription, c.getIterationDescription()))
				.findFirst()
				.orElse(null);
	}

	public boolean hasCompareMetric(Long rcId) {
		return null != getCompareMetric(rcId);
	}

	public boolean hasCompareMetric(Long rcId, Long iterationId) {
		return null != getCompareMetric(rcId, iterationId);
	}

	public boolean hasCompareMetric(Long rcId, String iterationDescription) {
		return null != getCompareMetric(rcId, iterationDescription);
	}

	/**
	 * Single null guard for all lookups: a null list reads as having no compares.
	 */
	protected Stream<KpiMetricCompare> compareMetricsStream() {
		return null == compareMetrics ? Stream.empty() : compareMetrics.stream();
	}
}
