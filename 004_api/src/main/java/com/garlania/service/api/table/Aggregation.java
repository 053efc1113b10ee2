/*
 * Holds an ordered list of key-to-aggregation-type pairs. The list starts empty rather than null,
 * so callers can append entries right away without a null check.
 */
package com.garlania.service.api.table;

import com.garlania.service.api.charts.grouping.AggregationType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class Aggregation {
    public List<AggregationValue> propertiesList = new ArrayList<>();

    @AllArgsConstructor
    @NoArgsConstructor
    public static class AggregationValue {
        public String key;
        public AggregationType value;
    }
}
