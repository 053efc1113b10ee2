package com.garlania.service.services.graph;

import com.garlania.data.resource.Messages;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Descriptive discrete statistics (Counter of values)
 */
class StatisticsDiscrete {

    /**
     * Infinity
     */
    public final static double infinity = 1d / 0d;

    /**
     * English decimal format symbols
     */
    private static final DecimalFormatSymbols englishFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);

    /**
     * Number of values
     */
    protected int count;

    /**
     * Minimum value
     */
    protected double min;

    /**
     * Maximum value
     */
    protected double max;

    /**
     * Total sum
     */
    private double sum;

    /**
     * Total sum of squared values
     */
    private double sumSquares;

    /**
     * Constructor
     */
    public StatisticsDiscrete() {
        reset();
    }

    /**
     * Number of values
     *
     * @return count
     */
    public int count() {
        return count;
    }

    /**
     * Minimum value
     *
     * @return min
     */
    public double min() {
        return min;
    }

    /**
     * Maximum value
     *
     * @return max
     */
    public double max() {
        return max;
    }

    /**
     * Mean value
     *
     * @return mean
     */
    public double mean() {
        if (count == 0) {
            return 0.0;
        }
        return sum / count;
    }

    /**
     * Computes variance
     *
     * @return variance
     */
    public double variance() {
        if (count < 2) {
            return 0.0;
        }
        final double mean = mean();
        // Sample variance from running sums: E[x²] − mean², scaled by n/(n−1). For values 1, 2, 3:
        // 14/3 − 4 = 0.667, times 3/2 = 1.0. Rounding can push the difference slightly below zero,
        // so it is clamped to 0 to keep deviation() from taking the root of a negative number,
        // which gives NaN.
        return Math.max(0, (sumSquares / count - mean * mean) * count / (count - 1));
    }

    /**
     * Computes standard deviation
     *
     * @return standard deviation
     */
    public double deviation() {
        return Math.sqrt(variance());
    }

    /**
     * Confidence interval for source mean
     *
     * @return confidence
     */
    public double meanConfidence() {
        if (count == 0) {
            return 0.0;
        }
        // A single value gives no spread, so the interval is unbounded.
        if (count < 2) {
            return infinity;
        }
        // 1.96 is used only when no table row reaches the degrees of freedom, that is from 101
        // degrees of freedom (102 values) upward.
        double confidence = 1.96;
        double error = deviation() / Math.sqrt(count);
        for (int i = 0; i < studentTable.length; i++) {
            // Degrees of freedom are count − 1, and the first row whose key is equal or greater is
            // used. For count 5, the degrees of freedom are 4, so the row keyed 4 gives 2.776.
            if (studentTable[i][0] >= count - 1) {
                return studentTable[i][1] * error;
            }
        }
        return confidence * error;
    }

    /**
     * Sum value
     *
     * @return sum
     */
    public double sum() {
        return sum;
    }

    /**
     * Resets all
     */
    public void reset() {
        count = 0;
        // The infinite start values let the first add() replace both. With no values, min() stays
        // +Infinity and max() stays −Infinity.
        min = infinity;
        max = -infinity;
        sum = 0.0;
        sumSquares = 0.0;
    }

    /**
     * Add new value
     *
     * @param value value
     */
    public void add(final double value) {
        // NaN is rejected because it would make sum and sumSquares NaN, and it fails every
        // comparison, so min and max would never see it.
        if (Double.isNaN(value)) {
            throw new RuntimeException(String.format(Messages.Statistics_InvalidValue, value));
        }
        count++;
        sum += value;
        sumSquares += value * value;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    /**
     * Gets statistics as string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(Messages.Statistics_Count).append('\t').append(format(count())).append("\n");
        sb.append(Messages.Statistics_Mean).append('\t').append(format(mean())).append("\n");
        sb.append(Messages.Statistics_Min).append('\t').append(format(min())).append("\n");
        sb.append(Messages.Statistics_Max).append('\t').append(format(max())).append("\n");
        sb.append(Messages.Statistics_Deviation).append('\t').append(format(deviation())).append("\n");
        sb.append(Messages.Statistics_MeanConfidence).append('\t').append(format(meanConfidence())).append("\n");
        sb.append(Messages.Statistics_Sum).append('\t').append(format(sum())).append("\n");
        return sb.toString();
    }

    /**
     * Student's t values according to the degrees of freedom
     */
    private final static double[][] studentTable = new double[][]{
            {4d, 2.776},
            {5d, 2.571},
            {6d, 2.447},
            {7d, 2.365},
            {8d, 2.306},
            {9d, 2.262},
            {10d, 2.228},
            {11d, 2.201},
            {12d, 2.179},
            {13d, 2.160},
            {14d, 2.145},
            {15d, 2.131},
            {16d, 2.120},
            {18d, 2.103},
            {20d, 2.086},
            {25d, 2.060},
            {30d, 2.042},
            {35d, 2.030},
            {40d, 2.021},
            {45d, 2.014},
            {50d, 2.008},
            {60d, 2.000},
            {70d, 1.995},
            {80d, 1.990},
            {90d, 1.987},
            {100d, 1.984},
    };

    /**
     * Converts value to string
     *
     * @param value value
     * @return formatted value
     */
    public static String format(final double value) {

        /* Status values */
        if (value == Double.NEGATIVE_INFINITY) {
            return "-Infinity";
        } else if (value == Double.POSITIVE_INFINITY) {
            return "+Infinity";
        } else if (Double.isNaN(value)) {
            return "Not a Number";
        }

        /* Normal values */
        if (Math.abs(value) > 9_999_999_999d || (Math.abs(value) < 0.001 && value != 0)) {
            return doubleFormatSci.get().format(value);
        } else {
            return doubleFormat.get().format(value);
        }
    }

    /**
     * Decimal formatter that uses the dot as the decimal point
     */
    private final static ThreadLocal<DecimalFormat> doubleFormat = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,##0.###", englishFormatSymbols);
        }
    };

    /**
     * Decimal formatter in scientific notation that uses the dot as the decimal point
     */
    private final static ThreadLocal<DecimalFormat> doubleFormatSci = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.###E0", englishFormatSymbols);
        }
    };
}
