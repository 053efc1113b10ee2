/*
 * Collects per-metric comparison items and folds them into one ApiKpiMetricCompareTable. Callers
 * add items one at a time. Conversion turns the item results into an ordered list and flattens
 * each item's unit pairs into localized summary lines, one line per target unit. The builder and
 * the all-args constructor can leave the item list null, so both public methods create it when
 * needed.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.util.Pair;
import com.garlania.service.api.kpi.ApiKpiMetricCompareResult;
import com.garlania.service.api.kpi.ApiKpiMetricCompareTable;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Builder
@AllArgsConstructor
public class KpiMetricTransformedResult {

    /**
     * Separates the source unit names within one summary line.
     */
    private static final String DELIMITER = ", ";
    private List<KpiMetricTransformedResultItem> transformedResults;

    public KpiMetricTransformedResult() {
        transformedResults = new ArrayList<>();
    }

    /**
     * Null items are dropped without error. The list is created lazily because a builder-made
     * instance starts with it null.
     */
    public void addTransformedResult(KpiMetricTransformedResultItem transformedResult) {
        if (transformedResult != null) {
            if (transformedResults == null) {
                transformedResults = new ArrayList<>();
            }

            transformedResults.add(transformedResult);
        }
    }

    public ApiKpiMetricCompareTable toApiKpiMetricCompareTable(LocalizedMessages localizedMessages) {
        if (transformedResults == null) {
            transformedResults = new ArrayList<>();
        }
        // Results keep the order in which items were added. A null result is carried through as a
        // null entry.
        List<ApiKpiMetricCompareResult> results = transformedResults.stream().map(KpiMetricTransformedResultItem::getResult).toList();
        // Items whose pair list is null are skipped before flattening, so an item can supply a
        // result without any unit pairs.
        List<String> convertedFromTo = toUnitsString(transformedResults.stream().map(KpiMetricTransformedResultItem::getConvertedFromTo)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList()), localizedMessages);
        List<String> nonConvertibleToFrom = toUnitsString(transformedResults.stream().map(KpiMetricTransformedResultItem::getNonConvertibleFromTo)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList()), localizedMessages);
        return ApiKpiMetricCompareTable.create(results, convertedFromTo, nonConvertibleToFrom);
    }

    /**
     * Drops null pairs and pairs whose first and second units are equal. It groups the rest by
     * second unit, with a null second unit grouped under the localized unit-not-found message, and
     * gathers the distinct first units for each group. Example: the pairs (km, m), (mi, m) and (m,
     * m) yield one line, "km, mi i18n-ResultsCompareTable_To m", before localization. Grouping and
     * set order are not fixed, so the order of lines and of units can vary.
     */
    private List<String> toUnitsString(List<Pair<String, String>> fromToList, LocalizedMessages localizedMessages) {
        return fromToList.stream()
                .filter(Objects::nonNull)
                .filter(item -> !Objects.equals(item.getFirst(), item.getSecond()))
                .collect(Collectors.groupingBy(fromTo -> fromTo.getSecond() == null
                        ? localizedMessages.getMessage("i18n-ResultsCompareTable_UnitNotFound") : fromTo.getSecond(),
                Collectors.mapping(Pair::getFirst, Collectors.toSet()))).entrySet().stream()
                .map(entry -> String.join(DELIMITER, entry.getValue()) + " i18n-ResultsCompareTable_To " + entry.getKey())
                .map(localizedMessages::getComplexMessage)
                .toList();
    }

    private List<String> fromUnitsString(List<Pair<String, String>> fromToList, LocalizedMessages localizedMessages) {
        return fromToList.stream()
                .filter(Objects::nonNull)
                .filter(item -> !Objects.equals(item.getFirst(), item.getSecond()))
                .collect(Collectors.groupingBy(fromTo -> fromTo.getFirst() == null
                                ? localizedMessages.getMessage("i18n-ResultsCompareTable_UnitNotFound") : fromTo.getFirst(),
                        Collectors.mapping(Pair::getSecond, Collectors.toSet()))).entrySet().stream()
                .map(entry -> entry.getKey() + " i18n-ResultsCompareTable_From " + String.join(DELIMITER, entry.getValue()))
                .map(localizedMessages::getComplexMessage)
                .toList();
    }

    @Getter
    @Builder
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class KpiMetricTransformedResultItem {
        /**
         * Pairs of first and second unit names, which toUnitsString groups by the second.
         */
        private List<Pair<String, String>> convertedFromTo;
        private List<Pair<String, String>> nonConvertibleFromTo;
        private ApiKpiMetricCompareResult result;
    }

}
