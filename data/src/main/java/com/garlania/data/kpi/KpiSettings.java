/*
 * Persists the KPI display and comparison choices of one run configuration, as a JPA entity linked
 * one-to-one to it. Fields excluded from export point at other scenarios, results or iterations,
 * or hold the runtime status. updateFrom copies these together with the exportable fields, while
 * updateExportableFieldsFrom copies only the exportable ones. resetCompareSettings clears the
 * comparison targets and the shown iteration.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.import_export.ExportSettings;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * KPI preferences of one run configuration: whether values are shown and which result they are
 * compared with.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class KpiSettings {

	@Id
	@GeneratedValue
	private Long id;

	@ExportSettings(isExcluded = true)
	@OneToOne
	private ExperimentData rc;

	/**
	 * Wrapper types can hold null when set that way. New instances start with values shown and
	 * comparison off.
	 */
	private Boolean showKpiValues = true;

	private Boolean enableComparison = false;

	/** Scenario whose results are compared with. */
	@ExportSettings(isExcluded = true)
	private Long compareScenarioId;

	@ExportSettings(isExcluded = true)
	private String compareScenarioName;

	/** Compare with the latest (or, in the own scenario, the previous) result. */
	private Boolean compareWithPreviousResult = false;

	/** Run configuration of the compared result. */
	@ExportSettings(isExcluded = true)
	private Long compareResultRcId;

	@ExportSettings(isExcluded = true)
	private String compareResultName;

	/** Result option (iteration) of the compared result. */
	@ExportSettings(isExcluded = true)
	private Long compareResultOptionId;

	@ExportSettings(isExcluded = true)
	private String compareResultOptionName;

	/** Variation and comparison: match iterations by their parameter values instead of by option. */
	private Boolean compareWithSimilarVariationParameterValues = false;

	private Boolean expandedView = false;

	/**
	 * New settings start as NOT_COLLECTED. The value is stored by name, so renaming a constant
	 * breaks stored rows.
	 */
	@ExportSettings(isExcluded = true)
	@Enumerated(EnumType.STRING)
	private KpiMetricStatus status = KpiMetricStatus.NOT_COLLECTED;

	/** Result option (iteration) of the own result whose values are shown. */
	@ExportSettings(isExcluded = true)
	private Long visibleIterationId;

	@Enumerated(EnumType.STRING)
	private KpiMetricResultType visibleMetricResultType;

	public void setRc(IExperimentData rc) {
		// The interface is cast to the entity class, so an IExperimentData that is not an
		// ExperimentData throws ClassCastException; null passes through.
		this.rc = (ExperimentData) rc;
	}

	public Long getRcId() {
		// Null while no run configuration is attached.
		return null == rc ? null : rc.getId();
	}

	/**
	 * Copies every setting of the other instance except its id and run configuration.
	 */
	public void updateFrom(KpiSettings other) {
		// Exportable fields are copied first, then the reference fields, status and visible
		// iteration. id and rc are never touched, so the copy stays attached to its own run
		// configuration.
		updateExportableFieldsFrom(other);
		this.compareScenarioId = other.compareScenarioId;
		this.compareScenarioName = other.compareScenarioName;
		this.compareResultRcId = other.compareResultRcId;
		this.compareResultName = other.compareResultName;
		this.compareResultOptionId = other.compareResultOptionId;
		this.compareResultOptionName = other.compareResultOptionName;
		this.status = other.status;
		this.visibleIterationId = other.visibleIterationId;
	}

	/**
	 * Copies the settings that do not point at other scenarios, runs or results, i.e. those that
	 * stay meaningful after an export and import.
	 */
	public void updateExportableFieldsFrom(KpiSettings other) {
		// The ids, names, status and visible iteration are left as they are.
		this.showKpiValues = other.showKpiValues;
		this.enableComparison = other.enableComparison;
		this.compareWithPreviousResult = other.compareWithPreviousResult;
		this.compareWithSimilarVariationParameterValues = other.compareWithSimilarVariationParameterValues;
		this.expandedView = other.expandedView;
		this.visibleMetricResultType = other.visibleMetricResultType;
	}

	/**
	 * Forgets the compared scenario, result and option and the shown iteration; the status goes
	 * back to NOT_COLLECTED until a result to compare with is chosen again.
	 */
	public void resetCompareSettings() {
		// Flags such as enableComparison and compareWithPreviousResult are kept; only the chosen
		// targets are forgotten.
		this.compareScenarioId = null;
		this.compareScenarioName = null;
		this.compareResultRcId = null;
		this.compareResultName = null;
		this.compareResultOptionId = null;
		this.compareResultOptionName = null;
		this.visibleIterationId = null;
		this.status = KpiMetricStatus.NOT_COLLECTED;
	}
}
