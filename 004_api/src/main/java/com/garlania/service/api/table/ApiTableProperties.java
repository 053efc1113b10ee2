/*
 * Holds the filter, sort, grouping and aggregation settings for a table, all as public mutable
 * fields. Each contains method reports whether one setting is present using null checks only, so
 * an empty list still counts as given. EMPTY and the two-argument constructor fill unset parts
 * with empty collections rather than null.
 */
package com.garlania.service.api.table;

import com.garlania.data.project.table.SortOrder;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.json.GroupByDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Contains information on the rows to display, it specifies:
 *  - Which rows (entities) to display
 *  - When to group rows
 *  - How to sort rows
 *  - How to aggregate rows
 */
@AllArgsConstructor
@NoArgsConstructor
public class ApiTableProperties {

    public static final ApiTableProperties EMPTY = new ApiTableProperties(
            new Filter(new ArrayList<>()),
            new ArrayList<>(),
            new ArrayList<>(),
            new Aggregation(new ArrayList<>()));

    public Filter filter;
    public List<Sort> sortBy;

    /**
     * Jackson builds this list with GroupByDeserializer instead of its default list handling.
     */
    @JsonDeserialize(using = GroupByDeserializer.class)
    public List<ApiIdNameObject> groupIdList; // null means no grouping parameters
    public Aggregation aggregation;

    public ApiTableProperties(Filter filter, List<Sort> sortBy) {
        this.filter = filter;
        this.sortBy = sortBy;
        // Grouping starts as an empty list, not null, so containsGroupingParameters returns true
        // for objects built here.
        groupIdList = new ArrayList<>();
        aggregation = new Aggregation(new ArrayList<>());
    }

    public boolean containsAggregationParameters() {
        return aggregation != null && aggregation.propertiesList != null;
    }

    public boolean containsFilterParameters() {
        return filter != null && filter.propertiesList != null;
    }

    /**
     * An empty list returns true here; only null means grouping was not supplied.
     */
    public boolean containsGroupingParameters() {
        return groupIdList != null;
    }

    public boolean containsSortingParameters() {
        return sortBy != null;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    public static class PropertyValue {
        public String key;
        public String value;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    public static class Filter {
        /**
         * Defaults to an empty list, so a Filter built without arguments still passes
         * containsFilterParameters.
         */
        public List<PropertyValue> propertiesList = new ArrayList<>();
    }

    @AllArgsConstructor
    @NoArgsConstructor
    public static class Sort {
        public String property;
        public SortOrder order;
    }
}
