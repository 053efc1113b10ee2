/*
 * Ties the shared metric state of AKpiMetric to a typed run configuration through a many-to-one
 * reference, and adds the all-arguments builder and clone. The builder constructor routes each
 * field through the superclass setters and turns a null compare list into an empty one. clone
 * builds the copy first and copies the compare metrics afterwards, because each copied compare
 * must name the new metric as its parent.
 */
package com.garlania.data.kpi;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.import_export.ExportSettings;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One KPI of a run configuration: the value of a metric type (named by its type) for the
 * configuration's result, optionally for one iteration and one result type, with its values in
 * compared results.
 *
 * @param <T> the run configuration type
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class KpiMetric<T extends ExperimentData> extends AKpiMetric {

	/**
	 * targetEntity is given because the field's type is the type variable T; the reference is
	 * mapped to ExperimentData. Left out of exports.
	 */
	@ExportSettings(isExcluded = true)
	@ManyToOne(targetEntity = ExperimentData.class)
	private T rc;

	/**
	 * Because the builder is declared on this constructor, it accepts every field, including the
	 * inherited ones.
	 */
	@Builder
	public KpiMetric(Long id, T rc, String type, String name, KpiMetricResultType resultType, Long iterationId,
			String iterationDescription, KpiMetricLoadStatus loadStatus, boolean templateMetric, String unit,
			List<MeasurementUnit> measurementUnits, Double value, List<KpiMetricDestinationType> destination,
			Integer order, List<KpiMetricCompare> compareMetrics) {
		setId(id);
		this.rc = rc;
		setType(type);
		setName(name);
		setResultType(resultType);
		setIterationId(iterationId);
		setIterationDescription(iterationDescription);
		setLoadStatus(loadStatus);
		setTemplateMetric(templateMetric);
		setUnit(unit);
		setMeasurementUnits(measurementUnits);
		setValue(value);
		setDestination(destination);
		setOrder(order);
		// Keeps compareMetrics non-null for metrics built this way, so adding compares works at
		// once.
		setCompareMetrics(null == compareMetrics ? new ArrayList<>() : compareMetrics);
	}

	/**
	 * A copy without id bound to the given run configuration, with copies of the destinations,
	 * measurement units and compare metrics.
	 */
	@SuppressWarnings("unchecked")
	public KpiMetric<T> clone(ExperimentData rc) {
		// The unchecked cast means the caller must pass a run configuration of type T, otherwise a
		// mismatch surfaces only where rc is later used as T. No id is set, so the copy persists
		// as a new row.
		KpiMetric<T> copy = KpiMetric.<T>builder()
				.rc((T) rc)
				.type(getType())
				.name(getName())
				.resultType(getResultType())
				.iterationId(getIterationId())
				.iterationDescription(getIterationDescription())
				.loadStatus(getLoadStatus())
				.templateMetric(isTemplateMetric())
				.unit(getUnit())
				.measurementUnits(null == getMeasurementUnits() ? null : new ArrayList<>(getMeasurementUnits()))
				.value(getValue())
				.destination(null == getDestination() ? null : new ArrayList<>(getDestination()))
				.order(getOrder())
				.build();
		// Runs after build because each copied compare needs the finished copy as its parent. The
		// unmodifiable toList result is wrapped in an ArrayList so the list stays editable for
		// orphan removal.
		copy.setCompareMetrics(new ArrayList<>(compareMetricsStream().map(c -> c.copy(copy)).toList()));
		return copy;
	}
}
