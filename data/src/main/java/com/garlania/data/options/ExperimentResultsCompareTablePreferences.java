/*
 * Serializable value stored as one JSON text column by its Converter, which autoApply attaches to
 * every entity attribute of this type.
 */
package com.garlania.data.options;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.garlania.data.converter.JsonAttributeConverter;
import com.garlania.data.kpi.KpiMetricResultType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the compare table of a run configuration's results looks: aggregation, visible KPIs, column
 * widths and order, row sorts and the units per unit type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExperimentResultsCompareTablePreferences implements Serializable {
	private KpiMetricResultType aggregationType;
	private List<String> visibleResultOptionIds;
	/**
	 * Width keyed by column; a column with no entry has no custom width set.
	 */
	private Map<String, Integer> customWidth;
	private List<String> columnOrders;
	/**
	 * Row sorts, each given as a property and a direction.
	 */
	private List<SortModel> dataOrders;
	private List<ResultOptionsMeasurementUnit> measurementUnits;

	/**
	 * Stores the preferences as JSON text.
	 */
	@jakarta.persistence.Converter(autoApply = true)
	public static class Converter extends JsonAttributeConverter<ExperimentResultsCompareTablePreferences>
		implements jakarta.persistence.AttributeConverter<ExperimentResultsCompareTablePreferences, String> {
		/**
		 * Hands the JSON base converter the type to read back.
		 */
		public Converter() {
			super(ExperimentResultsCompareTablePreferences.class);
		}
	}
}
