/*
 * Describes filter and sort options for tabular results: an outer wrapper holds optional table
 * properties, which in turn hold lists of per-column text filters and property sorts.
 */
package com.garlania.service.api.charts;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiResultOptionsRequest {
    public ApiResultOptionsProperties tableProperties;//can be null

    /**
     * Builds a request whose properties are present but whose lists are both empty and immutable,
     * so callers can iterate them without null checks yet cannot add to them.
     */
    public static ApiResultOptionsRequest empty(){
        return new ApiResultOptionsRequest(new ApiResultOptionsProperties(Collections.emptyList(), Collections.emptyList()));
    }

    @NoArgsConstructor
    @AllArgsConstructor
    public static class  ApiResultOptionsProperties {
        //all filters
        public List<Filter> filterList;
        //all sorts
        public List<Sort> sortList;

        @NoArgsConstructor
        @AllArgsConstructor
        public static class Filter {
            public String columnId;
            public String filter;
        }

        @NoArgsConstructor
        @AllArgsConstructor
        public static class Sort {
            public boolean isDesc;
            public String property;
        }
    }
}
