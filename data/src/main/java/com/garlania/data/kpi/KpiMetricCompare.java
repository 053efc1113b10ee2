/*
 * Persists one compared value of a KPI metric, keyed by the compared run configuration and
 * optionally its iteration id or description. The row carries the value, its unit, the percentage
 * difference and a conversion failure flag. copy duplicates a row for a cloned parent metric.
 */
package com.garlania.data.kpi;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Value of a KPI metric in a compared result (another run configuration, or one of its
 * iterations), with the difference to the metric's own value. The database function
 * insert_or_get_kpimetriccompare returns rows of this entity's table.
 */
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KpiMetricCompare {

	/**
	 * Generated on persist; copies carry none and become new rows.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Owning side of AKpiMetric.compareMetrics; this foreign key decides which metric a row
	 * belongs to.
	 */
	@ManyToOne
	private KpiMetric<?> parentMetric;

	/** Id of the compared run configuration. */
	private Long rcId;

	/** Compared result option (iteration) of that run configuration, if any. */
	private Long iterationId;

	/** Description of the compared iteration, used when iterations are matched by parameters. */
	private String iterationDescription;

	/**
	 * Compared value, in the unit below.
	 */
	private Double value;

	/**
	 * Unit text of the compared value.
	 */
	private String unit;

	/** Difference of the metric's value to {@link #value}, in percent of the compared value. */
	private Double percentageDifference;

	/** Set when the compared value could not be converted into the metric's unit. */
	private boolean conversionFailed;

	/** A copy without id, attached to the given metric. */
	public KpiMetricCompare copy(KpiMetric<?> parent) {
		// Every field except id is carried over, and the parent is replaced by the given metric.
		return KpiMetricCompare.builder()
				.parentMetric(parent)
				.rcId(rcId)
				.iterationId(iterationId)
				.iterationDescription(iterationDescription)
				.value(value)
				.unit(unit)
				.percentageDifference(percentageDifference)
				.conversionFailed(conversionFailed)
				.build();
	}
}
