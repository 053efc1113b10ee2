/*
 * Histogram with a fixed number of bins whose window moves and widens with the data. low is the
 * lower edge of bin 0 and intervalWidth the bin width, and add changes both. A value outside the
 * window first shifts the filled bins toward the empty side. If it still does not fit,
 * neighbouring bins are merged so the width grows by a whole factor. After each add, the filled
 * span is recomputed, along with the cumulative counts and percentile bins when enabled; getXMin,
 * getXMax and the drawing methods cover only that span.
 */
package com.garlania.service.services.graph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A histogram of observation values.
 * It adapts automatically to the range of observations.
 *
 */
public class HistogramSmartData extends HistogramData {

    /**
     * @param nIntervals      number of intervals
     * @param intervalWidth   the initial width of histogram interval
     * @param calcCDF         if <code>true</code> the Cumulative Distribution
     *                        Function is calculated if possible
     * @param calcPercentiles <code>true</code> if the percentiles are calculated if possible
     * @param lowPercent      the low percent, e.g. 10%
     * @param highPercent     the high percent, e.g. 90%
     */
    public HistogramSmartData(int nIntervals, double intervalWidth,
                              boolean calcCDF, boolean calcPercentiles,
                              double lowPercent, double highPercent) {
        super(nIntervals, calcCDF, calcPercentiles, lowPercent, highPercent);
        // Kept apart from intervalWidth so that reset can undo the widening done by zooming.
        initialIntervalWidth = intervalWidth;
        this.intervalWidth = intervalWidth;
    }

    /**
     * Resets input data and restores the initial interval width
     */
    @Override
    public void reset() {
        super.reset();
        this.intervalWidth = initialIntervalWidth;
        low = 0;
        ilowfilled = nfilled = 0;
    }

    /**
     * add point
     *
     * @param val the observation value
     */
    @Override
    public void add(double val) {
        this.hasNegatives = val < 0;
        int n = pdf.length;
        // The first value is placed in the middle bin: with n = 10, width 1 and val 7.3, low = (7
        // - 5) * 1 = 2 and the value lands in bin 5. A non-negative value never lets low drop
        // below zero.
        if (statistics.count() == 0) {
            // the first point
            low = (Math.floor(val / intervalWidth) - n / 2) * intervalWidth;
            if (!hasNegatives && low < 0.) {
                low = 0.;
            }
        } else {
            // Keeps the later int bin index from overflowing; the negated <= means a NaN quotient
            // also throws.
            if (!((val - low) / intervalWidth <= (double) Integer.MAX_VALUE)) {
                throw new RuntimeException(String.format("The value you are adding [%f] " +
                        "is too distant from others. Try to use larger intervals", val));
            }
        }
        double high = low + n * intervalWidth;
        double range = n * intervalWidth;
        int ival = (int) Math.floor((val - low) / intervalWidth);


        // Value above the window: first slide the data down by the empty bins below the minimum.
        // Only if that is not enough are bins merged by z, which keeps low fixed.
        if (ival >= n || val >= high) {
            int imin = (int) ((statistics.min() - low) / intervalWidth);
            ShiftLeft(imin);
            if ((val - low) / intervalWidth >= n) {
                double zd = Math.ceil((val - low) / range);
                int z = (val - low) / (intervalWidth * zd) >= n ? (int) zd + 1 : (int) zd;
                ZoomRight(z);
            }
        } else if (ival < 0) {
            // Value below the window: slide the data up by the empty bins above the maximum, at
            // most n - 1. The value's index is then ival + imax; if it is still negative, bins are
            // merged with the upper edge kept fixed.
            int imax = Math.min(n - 1, (int) ((high - statistics.max()) / intervalWidth));
            ShiftRight(imax);
            if (ival + imax < 0) {
                double zd = Math.ceil((low + range - val) / range);
                int z = val - (low - n * intervalWidth * (zd - 1)) < 0. ? (int) zd + 1 : (int) zd;
                ZoomLeft(z);
            }
        }
        if (ival == pdf.length - 1 && (val - low) / intervalWidth >= n) {
            LOGGER.warn("HistogramSmartData.add(): ival == pdf.length - 1 && val >= (low + n * intervalWidth)");
        }
        ival = (int) ((val - low) / intervalWidth);
        pdf[ival]++;
        if (pdf[ival] > pdfmax) {
            pdfmax = pdf[ival];
        }

        statistics.add(val);
        // The filled span runs from the minimum's bin through the maximum's bin, capped at the
        // last bin. For example, min in bin 2 and max in bin 5 give ilowfilled 2 and nfilled 4.
        ilowfilled = (int) ((statistics.min() - low) / intervalWidth);
        nfilled = Math.min(n - 1,
                (int) ((statistics.max() - low) / intervalWidth)) + 1 - ilowfilled;

        if (calcCDF) {
            updateCDF();
        }
    }

    /**
     * Rebuilds cumulative counts over the filled span only. Each percentile index becomes the
     * first bin whose cumulative fraction reaches lowPercent or 1 - highPercent. They stay -1 and
     * n when no bin does or the percent is not positive.
     */
    private void updateCDF() {

        int n = pdf.length;
        double cnt = statistics.count();

        ilowpercent = -1;
        ihighpercent = n;

        for (int i = ilowfilled; i < ilowfilled + nfilled; i++) {
            if (i == ilowfilled) {
                cdf[i] = pdf[i];
            } else {
                cdf[i] = cdf[i - 1] + pdf[i];
            }
            if (calcPercentiles) {
                double fraction = cdf[i] / cnt;
                if (ilowpercent == -1 && lowPercent > 0. && fraction >= lowPercent) {
                    ilowpercent = i;
                }
                if (ihighpercent == n && highPercent > 0. && fraction >= (1. - highPercent)) {
                    ihighpercent = i;
                }
            }
        }
    }

    @Override
    public double getIntervalWidth() {
        return super.getIntervalWidth();
    }

    /**
     * @return histogram lower bound
     */
    public double getLowerBound() {
        return low;
    }

    @Override
    public double getXMin() {
        return low + ilowfilled * intervalWidth;
    }

    @Override
    public double getXMax() {
        return low + (ilowfilled + nfilled) * intervalWidth;
    }

    @Override
    public int firstIntervalToDraw() {
        return ilowfilled;
    }

    @Override
    public int noOfIntervalsToDraw() {
        return nfilled;
    }

    /**
     * Merges each run of z bins into one, packed toward bin 0: with n = 10 and z = 3, bins 0-2,
     * 3-5, 6-8 and 9 go to bins 0, 1, 2 and 3, and the rest are cleared.
     */
    private void ZoomRight(int z) {    //right side of histogram

        if (z == 1) {
            return;
        }

        int n = pdf.length;
        int i, j, s, is = 0;
        for (i = 0, s = 0, j = i; i < n; i += z, s = 0, j = i) {			// количество подинтервалов по z
            while (j < i + z && j < n) {
                s += pdf[j++];
            }
            is = i / z;
            pdf[is] = s;
            if (pdf[is] > pdfmax) {
                pdfmax = pdf[is];
            }
        }
        for (i = is + 1; i < n; i++) {
            pdf[i] = 0;
        }

        intervalWidth *= z;
    }

    private void ZoomLeft(int z) {		//left side of histogram

        if (z == 1) {
            return;
        }

        int n = pdf.length;
        int i, j, s, is = 0;
        for (i = n - 1, s = 0, j = i; i > -1; i -= z, s = 0, j = i) {
            while (j > i - z && j > -1) {
                s += pdf[j--];
            }
            is = (int) (((long) (z - 1) * (n - 1) + i) / z);
            pdf[is] = s;
            if (pdf[is] > pdfmax) {
                pdfmax = pdf[is];
            }
        }
        for (i = is - 1; i > -1; i--) {
            pdf[i] = 0;
        }

        // Lowering low by n widths times (z - 1) before widening leaves the upper edge low + n *
        // width unchanged.
        low -= n * intervalWidth * (z - 1);

        if (!hasNegatives && low < 0) {
        }

        intervalWidth *= z;
    }

    private void ShiftLeft(int k) {						// вправо по пустым ячейкам

        if (k == 0) {
            return;
        }

        int n = pdf.length;
        int i;

        for (i = 0; i + k < n; i++) {
            pdf[i] = pdf[i + k];
        }
        for (i = n - k; i < n; i++) {
            pdf[i] = 0;				// обнуление ячеек
        }

        low += k * intervalWidth;
    }

    private void ShiftRight(int k) {							// влево по пустым ячейкам

        if (k == 0) {
            return;
        }

        int n = pdf.length;
        int i;

        for (i = n - 1; i > k - 1; i--) {
            pdf[i] = pdf[i - k];
        }
        for (i = k - 1; i > -1; i--) {
            pdf[i] = 0;
        }

        low -= k * intervalWidth;

        if (!hasNegatives && low < 0) {
        }
    }

    private double low;
    private int ilowfilled = 0;
    private int nfilled = 0;

    private final double initialIntervalWidth;

    private boolean hasNegatives = false;


    private static final Logger LOGGER = LoggerFactory.getLogger(HistogramSmartData.class);
    private static final long serialVersionUID = 2312395612428666557L;
}
