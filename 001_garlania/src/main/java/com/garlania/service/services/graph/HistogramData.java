package com.garlania.service.services.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A histogram of observation values.
 * <p>
 * It stores efficiently the PDF and CDF, the latter only if requested when created.
 * In addition, statistics is also stored.
 *
 */
abstract class HistogramData {
    private static final long serialVersionUID = -3476562413821055783L;

    /**
     * Resets the histogram
     */
    public void reset() {
        // Only counts, percentile indices and statistics are cleared. Bin count and the CDF and
        // percentile flags stay.
        Arrays.fill(pdf, 0);
        Arrays.fill(cdf, 0);
        ilowpercent = ihighpercent = pdfmax = 0;
        statistics.reset();
    }

    /**
     * Add an observation value
     *
     * @param val the observation value
     */
    public abstract void add(double val);

    /**
     * @return number of intervals
     */
    public int getNumberOfIntervals() {
        return nIntervals;
    }

    /**
     * Returns the relative frequency of observations in the bin
     *
     * @param i number of bin
     */
    public double getPDF(int i) {
        // Avoids dividing by zero before any observation. Example: 5 hits out of 20 observations
        // gives 0.25.
        if (statistics.count() == 0) {
            return 0.;
        }
        return (double) pdf[i] / statistics.count();
    }

    /**
     * Returns the maximum relative frequency of observations in a bin
     */
    public double getMaxPDF() {
        if (statistics.count() == 0) {
            return 0.;
        }
        // pdfmax is a raw hit count, scaled to a fraction like getPDF().
        return (double) pdfmax / statistics.count();
    }

    /**
     * Returns the cumulative relative frequency of observations up to the
     * bin
     *
     * @param i number of bin
     */
    public double getCDF(int i) {
        if (statistics.count() == 0) {
            return 0.;
        }
        // cdf holds cumulative hit counts written by the subclass; this divides them by the total
        // count.
        return (double) cdf[i] / statistics.count();
    }

    /**
     * @return the StatisticsDiscrete child
     */
    public StatisticsDiscrete getStatistics() {
        return statistics;
    }

    public int count() {
        return statistics.count();
    }

    public double mean() {
        return statistics.mean();
    }

    public double min() {
        return statistics.min();
    }

    public double max() {
        return statistics.max();
    }

    public double deviation() {
        return statistics.deviation();
    }

    public double meanConfidence() {
        return statistics.meanConfidence();
    }

    /**
     * Enables or disables the calculation of CDF
     *
     * @param yes if true the CDF will be calculated
     */
    public void setCDFEnabled(boolean yes) {
        calcCDF = yes;
    }

    /**
     * @return <code>true</code> if CDF is calculated
     */
    public boolean isCDFEnabled() {
        return calcCDF;
    }

    /**
     * Enables or disables the calculation of percentiles
     *
     * @param yes if true the percentiles will be calculated
     */
    public void setPercentilesEnabled(boolean yes) {
        calcPercentiles = yes;
    }

    /**
     * @return <code>true</code> if percentiles are calculated
     */
    public boolean arePercentilesEnabled() {
        return calcPercentiles;
    }

    /**
     * Sets percents to be used to calculate distribution percentiles
     *
     * @param low  the low percent, e.g. 10%
     * @param high the high percent, e.g. 90%
     */
    public void setPercents(double low, double high) {
        // Both are fractions of the count, not percents. Low 0.1 marks the bin where the CDF
        // reaches 10%, high 0.1 the bin where it reaches 90%. A value of 0 turns that side off.
        lowPercent = low;
        highPercent = high;
    }

    public double getPercentLow() {
        return lowPercent;
    }

    public double getPercentHigh() {
        return highPercent;
    }

    /**
     * Returns the lower bound of the first histogram bin.
     *
     * @return the lower bound of the first histogram bin
     */
    public abstract double getXMin();

    /**
     * Returns the upper bound of the last histogram bin.
     *
     * @return the upper bound of the last histogram bin
     */
    public abstract double getXMax();

    /**
     * Returns the width of the histogram intervals
     *
     * @return the width
     */
    public double getIntervalWidth() {
        return intervalWidth;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(statistics.toString());
        sb.append("From").append('\t').append("To").append('\t').append("PDF (hits)");
        if (calcCDF) {
            sb.append('\t').append("CDF (cum hits)");
        }
        sb.append("\n");
        toStringIntervals(sb);
        return sb.toString();
    }

    void toStringIntervals(StringBuilder sb) {
        int iv0 = firstIntervalToDraw();
        int niv = iv0 + noOfIntervalsToDraw();
        double x = getXMin();
        // Each upper edge is computed as getXMin() + j * width rather than accumulated, so
        // rounding does not build up. i walks the drawn bins starting at firstIntervalToDraw().
        for (int i = iv0, j = 1; i < niv; i++, j++) {
            sb.append(x).append('\t');
            x = getXMin() + (double) j * intervalWidth;
            sb.append(x).append('\t').append(pdf[i]);
            if (calcCDF) {
                sb.append("\t\t").append(cdf[i]);
            }
            sb.append("\n");
        }
    }

    /**
     * Rows hold, per drawn bin: from, to and hits, plus an empty cell and cumulative hits when CDF
     * is on.
     */
    public List<List<Object>> getPlainDataTable() {
        List<List<Object>> table = new ArrayList<List<Object>>();
        List<Object> row = new ArrayList<>();
        row.add("From");
        row.add("To");
        row.add("PDF (hits)");
        if (calcCDF) {
            row.add("CDF (cum hits)");
        }
        table.addAll(getPlainIntervals());
        return table;
    }

    protected List<List<Object>> getPlainIntervals() {
        List<List<Object>> table = new ArrayList<>();
        int iv0 = firstIntervalToDraw();
        int niv = iv0 + noOfIntervalsToDraw();
        double x = getXMin();
        for (int i = iv0, j = 1; i < niv; i++, j++) {
            List<Object> row = new ArrayList<>();
            table.add(row);
            row.add(x);
            x = getXMin() + (double) j * intervalWidth;
            row.add(x);
            row.add(pdf[i]);
            if (calcCDF) {
                // The empty cell mirrors the double tab before the CDF column in
                // toStringIntervals().
                row.add("");
                row.add(cdf[i]);
            }
        }
        return table;
    }

    // these will be overridden in child
    int firstIntervalToDraw() {
        return 0;
    }

    int noOfIntervalsToDraw() {
        return nIntervals;
    }

    /**
     * pdf and cdf are sized once and never reallocated. Rescaling in subclasses reuses them in
     * place.
     */
    protected HistogramData(int nIntervals, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent) {
        this.nIntervals = nIntervals;
        this.calcCDF = calcCDF;
        this.calcPercentiles = calcPercentiles;
        this.lowPercent = lowPercent;
        this.highPercent = highPercent;
        pdf = new int[nIntervals];
        cdf = new int[nIntervals];
    }

    protected boolean calcPercentiles = true;
    protected double lowPercent = 0.1;
    protected double highPercent = 0.1;
    protected boolean calcCDF = true;
    protected final int nIntervals;
    protected final int[] pdf;
    protected final int[] cdf;
    /**
     * Set by the subclass; the base class never assigns it.
     */
    protected double intervalWidth;
    /**
     * Bin indices where the low and high thresholds are first reached. updateCDF() resets them to
     * -1 and n before scanning.
     */
    protected int ilowpercent = 0;
    protected int ihighpercent = 0;
    protected int pdfmax = 0;
    protected final StatisticsDiscrete statistics = new StatisticsDiscrete();

}
