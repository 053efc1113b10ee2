/*
 * Bundles comparison results with header entries derived from them, plus optional lists of
 * converted and non-convertible units. Both create factories compute the headers through
 * toHeaderProperties, so the headers match the results passed in. empty() leaves every field null.
 */
package com.garlania.service.api.kpi;

import com.garlania.service.api.ApiIdNameObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiKpiMetricCompareTable {

    private List<ApiKpiMetricCompareResult> compareResults;
    private List<String> convertedUnits;
    private List<String> nonConvertibleUnits;
    private List<ApiIdNameObject> headerProperties;

    public static ApiKpiMetricCompareTable create(List<ApiKpiMetricCompareResult> compareResults) {
        return ApiKpiMetricCompareTable.builder()
                .compareResults(compareResults)
                .headerProperties(toHeaderProperties(compareResults))
                .build();
    }

    /**
     * The results must not be null, because toHeaderProperties iterates over them.
     */
    public static ApiKpiMetricCompareTable create(List<ApiKpiMetricCompareResult> compareResults, List<String> convertedUnits, List<String> nonConvertibleUnits) {
        return ApiKpiMetricCompareTable.builder()
                .compareResults(compareResults)
                .convertedUnits(convertedUnits)
                .nonConvertibleUnits(nonConvertibleUnits)
                .headerProperties(toHeaderProperties(compareResults))
                .build();
    }

    public static ApiKpiMetricCompareTable empty() {
        return new ApiKpiMetricCompareTable();
    }

    public static List<ApiIdNameObject> toHeaderProperties(List<ApiKpiMetricCompareResult> results) {
        // Map from KPI metric id to the first unit seen for it
        Map<String, String> map = new HashMap<>();

        // Iterate over each result in the list
        for (ApiKpiMetricCompareResult r : results) {
            // compute keeps the first unit stored for each metric id, so results (m1, "kg") then
            // (m1, "g") leave m1 mapped to kg. A null unit is not stored, so a later non-null unit
            // for that id can still fill the entry.
            map.compute(r.getKpiMetricId(), (k, currentUnit) -> {
                if (currentUnit == null) {
                    return r.getUnit();
                } else {
                    return currentUnit;
                }
            });
        }

        // Order follows HashMap iteration rather than input order, and Stream.toList returns an
        // unmodifiable list.
        return map.entrySet().stream()
                .map(e -> new ApiIdNameObject(e.getKey(), e.getValue()))
                .toList();
    }

}
