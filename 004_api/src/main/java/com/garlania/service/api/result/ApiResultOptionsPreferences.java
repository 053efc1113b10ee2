/*
 * Holds per-scenario result-option settings for sorting, aggregation, facility filtering and
 * visible options, with Lombok-generated accessors and builder; empty() supplies the default
 * instance.
 */
package com.garlania.service.api.result;

import com.garlania.data.project.table.SortOrder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiResultOptionsPreferences {

    private String scenarioId;
    private String experimentType;
    private String aggregationType;
    private String kpiMetricIdForSorting;
    private String resultId;
    private SortOrder sortOrder;
    private Boolean isSyncWithRo;
    private List<String> facilityIdList;
    private List<String> visibleResultOptionIds;

    /**
     * Takes a primitive scenario id and stores it as text (42 becomes "42"); only sortOrder gets a
     * value, ASC, while every other field stays null, including the sync flag.
     */
    public static ApiResultOptionsPreferences empty(long scenarioId) {
        return ApiResultOptionsPreferences.builder()
                .scenarioId(String.valueOf(scenarioId))
                .kpiMetricIdForSorting(null)
                .visibleResultOptionIds(null)
                .facilityIdList(null)
                .sortOrder(SortOrder.ASC)
                .build();
    }
}
