/*
 * Serializable pair of an aggregation type and the visible option ids. It is stored as JSON text
 * by the nested Converter, which autoApply attaches to every entity attribute of this type.
 */
package com.garlania.data.options;

import java.io.Serializable;
import java.util.List;

import com.garlania.data.converter.JsonAttributeConverter;
import com.garlania.data.kpi.KpiMetricResultType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a result comparison shows: the aggregation and the visible result options.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultComparePreferences implements Serializable {
	private KpiMetricResultType aggregationType;
	/**
	 * Left null when the builder does not set it.
	 */
	private List<String> visibleResultOptionIds;

	/**
	 * Stores the preferences as JSON text.
	 */
	@jakarta.persistence.Converter(autoApply = true)
	public static class Converter extends JsonAttributeConverter<ResultComparePreferences>
		implements jakarta.persistence.AttributeConverter<ResultComparePreferences, String> {
		public Converter() {
			super(ResultComparePreferences.class);
		}
	}
}
