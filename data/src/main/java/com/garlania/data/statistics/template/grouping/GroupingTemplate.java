/*
 * Bundles a table view's statistics names, grouping columns, aggregations, filter and sort
 * settings, all starting empty so a new instance applies nothing. Only getters and setters are
 * generated, so comparing settings goes through checkEqual() rather than equals().
 */
package com.garlania.data.statistics.template.grouping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Grouping, aggregation, filter and sorting settings of a table view.
 */
@Getter
@Setter
@NoArgsConstructor
public class GroupingTemplate implements Serializable {

	/** Names of the statistics the table shows. */
	private List<String> statisticsNames = new ArrayList<>();
	private List<GroupingObject> groupIdList = new ArrayList<>();
	private List<GroupingAggregation> aggregations = new ArrayList<>();
	private GroupingFilter filter = new GroupingFilter();
	private List<GroupingSort> sortBy = new ArrayList<>();

	/** A template that neither groups, aggregates, filters nor sorts. */
	public static GroupingTemplate empty() {
		return new GroupingTemplate();
	}

	/** Whether both templates produce the same rows (same statistics, grouping, aggregations, filter, sort). */
	public boolean checkEqual(GroupingTemplate other) {
		// List comparison is order-sensitive, so the same sort keys in a different order count as
		// different; a null argument gives false.
		return other != null
				&& Objects.equals(statisticsNames, other.statisticsNames)
				&& Objects.equals(groupIdList, other.groupIdList)
				&& Objects.equals(aggregations, other.aggregations)
				&& Objects.equals(filter, other.filter)
				&& Objects.equals(sortBy, other.sortBy);
	}
}
