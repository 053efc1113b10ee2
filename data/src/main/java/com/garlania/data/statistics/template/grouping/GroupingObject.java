/*
 * Identifies a grouping column by id and name; @Data supplies the value equality used when
 * GroupingTemplate.checkEqual() compares grouping lists.
 */
package com.garlania.data.statistics.template.grouping;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column the table rows are grouped by.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupingObject implements Serializable {

	private String id;
	private String name;
}
