/*
 * Indexes custom statistics tables by iteration and table name, keeping only rows of one period.
 * build reads a table's iteration from the first cell of its first data row, keeps the row
 * entities whose second cell matches the period name, and stores them per iteration. Tables with
 * no iteration and no row entities serve as templates, added with empty rows to every iteration
 * lacking that name.
 */
package com.garlania.service.business.experiment.cplex.costtoserve;

import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRow;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.service.business.util.CollectionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class NoStatsIndex {
    /**
     * Position of the period name within a row entity's data list.
     */
    private static final int PERIOD_INDEX = 1;

    private final Map<Integer, Map<String, CustomTableDataDTO>> dataByIter;

    public static NoStatsIndex build(List<CustomTableData> all, String periodName) {
        Map<Integer, Map<String, CustomTableDataDTO>> data = new HashMap<>();
        Map<String, CustomTableData> emptyTemplates = new HashMap<>();

        for (CustomTableData t : all) {
            String name = t.getName();

            Integer iter = extractIterationOrNull(t);
            // A table with no readable iteration but with rows is still stored, under a null
            // iteration key, which HashMap accepts.
            if (iter == null && CollectionUtil.isEmpty(t.getCustomtabledatarowentity())) {
                // Пустая таблица без итерации используется как шаблон
                emptyTemplates.put(t.getName(), t);
                continue;
            }

            List<CustomTableDataRowEntity> rows = t.getCustomtabledatarowentity().stream()
                .filter(r -> Objects.equals(periodName, extractPeriodName(r)))
                .toList();

            // A later table with the same name and iteration replaces the earlier one.
            data.computeIfAbsent(iter, k -> new HashMap<>())
                .put(name, new CustomTableDataDTO(t.getColumnMeta(), rows));
        }

        // Templates only reach iterations that already hold at least one stored table.
        for (Map<String, CustomTableDataDTO> byName : data.values()) {
            for (Map.Entry<String, CustomTableData> e : emptyTemplates.entrySet()) {
                byName.putIfAbsent(
                    e.getKey(),
                    new CustomTableDataDTO(e.getValue().getColumnMeta(), Collections.emptyList())
                );
            }
        }

        return new NoStatsIndex(data);
    }

    private static Integer extractIterationOrNull(CustomTableData t) {
        // Проверяем, что есть хоть одна строка и у нее есть данные
        List<CustomTableDataRow> outer = t.getData();
        if (outer == null || outer.isEmpty()) return null;

        List<Object> inner = outer.get(0).getData();
        if (inner == null || inner.isEmpty()) return null;

        Object v = inner.get(0);
        // Any Number is truncated to int, so 3.7 becomes 3.
        if (v instanceof Number n) return n.intValue();
        // Если там не число — вернем null
        return null;
    }

    /**
     * Throws if a row's data has fewer than two elements or its second element is null.
     */
    private static String extractPeriodName(CustomTableDataRowEntity row) {
        // Проверяем по второму элементу в строке
        return row.getData().getData().get(PERIOD_INDEX).toString();
    }

    public Map<String, CustomTableDataDTO> getDataByIter(int iteration) {
        // An unknown iteration gets a new empty map on each call, so adding to it leaves the index
        // unchanged.
        return dataByIter.getOrDefault(iteration, new HashMap<>());
    }

    public record CustomTableDataDTO(List<CustomTableColumnMeta> columns, List<CustomTableDataRowEntity> rows) {}
}
