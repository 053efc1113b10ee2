/*
 * Holds one statistic entry made of a name, its key values, a Type and one payload matching that
 * type: a boxed scalar, a flat array or a list of rows. The private constructor is reached only
 * through the three factories, which leave the other two payloads null, so readers such as
 * StatisticsRepository pick the payload by type. Arrays and the list are kept and returned as
 * passed, without copying.
 */
package com.garlania.service.repository.statistics;

import java.util.List;

public class ValueItem {
    private final String stat;
    private final String[] keyValues;
    private final Type type;
    /**
     * Boxed so it can be null for items that are not SINGLE.
     */
    private final Double value;
    private final double[] values;
    private final List<double[]> detailedValues;

    private ValueItem(
            String stat, String[] keyValues, Type type,
            Double value, double[] values, List<double[]> detailedValues
    ) {
        this.stat = stat;
        this.keyValues = keyValues;
        this.type = type;
        this.value = value;
        this.values = values;
        this.detailedValues = detailedValues;
    }

    public static ValueItem detailed(String stat, String[] keyValues, List<double[]> detailedValues) {
        return new ValueItem(stat, keyValues, Type.DETAILED, null, null, detailedValues);
    }

    public static ValueItem simple(String stat, String[] keyValues, double[] values) {
        return new ValueItem(stat, keyValues, Type.SIMPLE, null, values, null);
    }

    public static ValueItem single(String stat, String[] keyValues, double value) {
        return new ValueItem(stat, keyValues, Type.SINGLE, value, null, null);
    }

    public String getStat() {
        return stat;
    }

    public String[] getKeyValues() {
        return keyValues;
    }

    public Type getType() {
        return type;
    }

    public Double getValue() {
        return value;
    }

    public double[] getValues() {
        return values;
    }

    public List<double[]> getDetailedValues() {
        return detailedValues;
    }

    public enum Type {
        DETAILED, SIMPLE, SINGLE
    }
}
