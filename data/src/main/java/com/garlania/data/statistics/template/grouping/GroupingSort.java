/*
 * Names a column and its SortOrder; @Data supplies the value equality used when
 * GroupingTemplate.checkEqual() compares sort lists.
 */
package com.garlania.data.statistics.template.grouping;

import java.io.Serializable;

import com.garlania.data.project.table.SortOrder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sorting of the table rows by one column.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupingSort implements Serializable {

	private String property;
	private SortOrder order;
}
