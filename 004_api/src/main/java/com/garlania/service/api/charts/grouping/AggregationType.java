/*
 * Enumerates five aggregation choices for grouped values: mean, sum, minimum, maximum and count.
 */
package com.garlania.service.api.charts.grouping;

public enum AggregationType {
    MEAN, SUM, MIN, MAX, COUNT
}
