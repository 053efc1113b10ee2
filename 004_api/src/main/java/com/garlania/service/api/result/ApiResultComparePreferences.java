/*
 * Lombok data holder for result-compare preferences: an aggregation type, a string id and the ids
 * of visible result options.
 */
package com.garlania.service.api.result;

import com.garlania.data.kpi.KpiMetricResultType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ApiResultComparePreferences {
    private KpiMetricResultType aggregationType;
    private String id;
    private List<String> visibleResultOptionIds;

    /**
     * The numeric rcId becomes the string id, so 42 gives "42"; the visible option ids and
     * aggregation type stay null.
     */
    public static ApiResultComparePreferences empty(long rcId) {
        return ApiResultComparePreferences
                .builder()
                .id(String.valueOf(rcId))
                .visibleResultOptionIds(null)
                .aggregationType(null)
                .build();
    }
}
