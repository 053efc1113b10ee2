/*
 * Holds a table's column filters as key-value pairs; @Data makes both classes compare by value, so
 * GroupingTemplate.checkEqual() treats filters with the same pairs in the same order as equal.
 */
package com.garlania.data.statistics.template.grouping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Column filters of a table: each keeps the rows whose column matches the value.
 */
@Data
@NoArgsConstructor
public class GroupingFilter implements Serializable {

	private List<PropertyValue> propertiesList = new ArrayList<>();

	/** One column filter. */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class PropertyValue implements Serializable {

		private String key;
		private String value;
	}
}
