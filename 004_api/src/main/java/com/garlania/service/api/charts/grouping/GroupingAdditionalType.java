/*
 * Lists the extra grouping options: none, or grouping by year, month, day or time.
 */
package com.garlania.service.api.charts.grouping;

public enum GroupingAdditionalType {
    NONE, BY_YEAR, BY_MONTH, BY_DAY, BY_TIME
}
