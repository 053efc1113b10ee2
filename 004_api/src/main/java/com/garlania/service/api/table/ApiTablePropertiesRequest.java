/*
 * Wraps table properties with group-mode and invalid-row flags and a map of extra parameters. Each
 * contains method forwards to the wrapped properties and returns false when there are none.
 * getRcId reads an optional numeric value from the extra map under the RC_ID_EXTRA key.
 */
package com.garlania.service.api.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ApiTablePropertiesRequest {
    public static final String RC_ID_EXTRA = "rcId";

    public ApiTableProperties tableProperties;
    @Setter
    @Getter
    private boolean groupModeEnabled = false;
    @Setter
    @Getter
    private boolean showInvalidRows = true;
    // key-value pairs for passing additional parameters, e.g. RC_ID_EXTRA
    @Setter
    @Getter
    private Map<String, Object> extra = new HashMap<>();

    /**
     * Supplies a fresh empty extra map, so getRcId finds no entry instead of a null map.
     */
    public ApiTablePropertiesRequest(ApiTableProperties tableProperties, boolean groupModeEnabled, boolean showInvalidRows) {
        this(tableProperties, groupModeEnabled, showInvalidRows, new HashMap<>());
    }

    /**
     * Builds a new instance on each call with empty filter, sort, group and aggregation lists,
     * group mode off and invalid rows shown.
     */
    public static ApiTablePropertiesRequest empty() {
        return new ApiTablePropertiesRequest(
                new ApiTableProperties(
                    new ApiTableProperties.Filter(new ArrayList<>()),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new Aggregation(new ArrayList<>())),
                false, true, new HashMap<>()
        );
    }

    public boolean containsAggregationParameters() {
        return tableProperties != null && tableProperties.containsAggregationParameters();
    }

    public boolean containsFilterParameters() {
        return tableProperties != null && tableProperties.containsFilterParameters();
    }

    public boolean containsGroupingParameters() {
        return tableProperties != null && tableProperties.containsGroupingParameters();
    }

    public boolean containsSortingParameters() {
        return tableProperties != null && tableProperties.containsSortingParameters();
    }

    public Long getRcId() {
        // A null map and a missing key both give null.
        Object rcId = extra == null ? null : extra.get(RC_ID_EXTRA);
        // Parses the value's string form, so Integer 42 and String "42" both yield 42L; a
        // non-numeric value throws NumberFormatException.
        return rcId == null ? null : Long.valueOf(rcId.toString());
    }
}
