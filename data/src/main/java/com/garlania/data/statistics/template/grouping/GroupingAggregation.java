/*
 * Pairs a column key with an aggregation type name; Lombok's @Data gives value-based equals(),
 * which GroupingTemplate.checkEqual() relies on when comparing aggregation lists.
 */
package com.garlania.data.statistics.template.grouping;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a column is aggregated in grouped rows: the column key and the aggregation type name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupingAggregation implements Serializable {

	private String key;
	private String value;
}
