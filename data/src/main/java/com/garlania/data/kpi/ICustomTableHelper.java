package com.garlania.data.kpi;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Computes KPI values from the rows of a run's custom tables.
 */
public interface ICustomTableHelper {

	/**
	 * A condition on another column of a row: rows that fail it contribute the otherwise value
	 * instead of their own.
	 */
	@Value
	@Builder
	@AllArgsConstructor
	class Constraint {

		public enum Operator {
			LESS,
			EQUAL,
			GREATER
		}

		/**
		 * 1-based column position
		 */
		Integer columnIndex;
		Operator operator;
		Number value;
		Number otherwise;
	}
}
