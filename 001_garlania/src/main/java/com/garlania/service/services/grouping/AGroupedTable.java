package com.garlania.service.services.grouping;

import com.garlania.service.api.charts.grouping.AggregationType;

import java.util.List;

public abstract class AGroupedTable {

    protected AGroupedTable() {
    }

    /**
     * Collects statistics on group objects
     *
     * @param objects objects
     * @return computed value
     */
    public static Object aggregate(AggregationType type, List<Object> objects) {
        // A missing or empty list gives null for every type, not 0.
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        final int objectsCount = objects.size();

        // Entries that are not Numbers, including nulls, are skipped by every case except COUNT,
        // which counts all entries. MIN and MAX give 0 when nothing is numeric.
        return switch (type) {
            case MIN ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).min().orElse(0);
            case MAX ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).max().orElse(0);
            case SUM ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).sum();
            case MEAN -> {
                long count = objects.stream().filter(Number.class::isInstance).count();
                // Divides by the numeric entries only. With none, this is 0.0 / 0, which is NaN.
                yield objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).sum() / count;
            }
            case COUNT -> objectsCount;
            default -> null;
        };
    }

    /**
     * Collects second (1+) level statistics on group objects
     *
     * @param objects objects
     * @return computed value
     */
    public static Object aggregateGroupsLevel(AggregationType type, List<Object> objects) {
        if (objects == null || objects.isEmpty()) {
            return null;
        }

        return switch (type) {
            case MIN ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).min().orElse(0);
            case MAX ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).max().orElse(0);
            // The inputs here are child subtotals, so COUNT adds up the child counts instead of
            // counting entries.
            case COUNT, SUM ->
                    objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).sum();
            // For MEAN the inputs are the values of all rows below, not child means, so child
            // groups weigh by their rows. Like aggregate, this divides by the numeric entries only.
            case MEAN -> objects.stream().filter(Number.class::isInstance).mapToDouble(AGroupedTable::mapToDouble).sum() /
                    objects.stream().filter(Number.class::isInstance).count();
            default -> null;
        };
    }

    /**
     * Converts Object into double
     *
     * @param object object to parse
     * @return double or 0.0 if no result
     */
    private static Double mapToDouble(Object object) {
        return object instanceof Number number ? number.doubleValue() : 0.0;
    }
}
