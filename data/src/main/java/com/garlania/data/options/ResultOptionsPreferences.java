/*
 * Serializable value holding a result options table's settings, stored as JSON text by the nested
 * Converter. Ids and types are kept as strings rather than as entity references or enums.
 */
package com.garlania.data.options;

import java.io.Serializable;
import java.util.List;

import com.garlania.data.converter.JsonAttributeConverter;
import com.garlania.data.project.table.SortOrder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the result options table of a run configuration shows and how it is sorted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultOptionsPreferences implements Serializable {
	private String scenarioId;
	private String experimentType;
	private String aggregationType;
	private String kpiMetricIdForSorting;
	private String resultId;
	private SortOrder sortOrder;
	private List<String> facilityIdList;
	private List<String> visibleResultOptionIds;
	/**
	 * Boxed, so besides true and false it can be null when never set.
	 */
	private Boolean isSyncWithRo;

	/**
	 * Stores the preferences as JSON text.
	 */
	@jakarta.persistence.Converter(autoApply = true)
	public static class Converter extends JsonAttributeConverter<ResultOptionsPreferences>
		implements jakarta.persistence.AttributeConverter<ResultOptionsPreferences, String> {
		/**
		 * Hands the JSON base converter the type to read back.
		 */
		public Converter() {
			super(ResultOptionsPreferences.class);
		}
	}
}
