/*
 * Turns the drawables of a ChartData into API graph series, choosing the shape by chart type in
 * buildGraphs: one line per drawable, three aggregate lines (best, mean, worst per day), a
 * histogram area plus scaled CDF, or one single-point bar per drawable. Values come from each
 * drawable by day, either plain or accumulative. Values outside the open range of plus or minus
 * 1E51, and NaN, are treated as invalid and cut off a series or drop a bar. The shared points
 * routine samples days 0 to time and, when crumpling, keeps only the ends of each run of equal
 * values. Colours come from a fixed palette that wraps around.
 */
package com.garlania.service.services;

import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiGraphType;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.graph.HistogramSmartData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ChartDataServiceGraphHelper {
  private static final String[] BASE_COLORS =
          new String[] {
                  "#0835A5", "#2DAC00", "#9700CC", "#FF22DC", "#FF0000", "#FF764B", "#D0A920",
                  "#9A6324", "#3F5A89", "#008080", "#50B5FF", "#AE4255", "#E9008C", "#DE3E26",
                  "#F08621", "#2DCB91", "#4B7FFF", "#5C14B8", "#000000"
          };

  /**
   * Exclusive bounds checked by fits; NaN and infinities fail them too, since every comparison
   * with NaN is false.
   */
  private static final double MAX_VALUE = 1E51D;
  private static final double MIN_VALUE = -1E51D;

  /**
   * Used as the graph names of the best, mean and worst series, as the strings stand.
   */
  private static final String BEST = "i18n-StatisticsChartLegend_Best";
  private static final String MEAN = "i18n-StatisticsChartLegend_Mean";
  private static final String WORST = "i18n-StatisticsChartLegend_Worst";

  private static final String CDF = "i18n-StatisticsChartLegend_CDF";

  static List<ApiGraphChartData.Graph> buildGraphs(final ChartData chartData) {
    return buildGraphs(chartData, true);
  }

  /**
   * compressPoints only affects LINE and BMWLineChart; histograms and bars ignore it. The
   * one-argument overload passes true.
   */
  static List<ApiGraphChartData.Graph> buildGraphs(final ChartData chartData, final boolean compressPoints) {
    switch (chartData.getChartType()) {
      case LINE:
        return linePerDrawable(chartData, compressPoints);
      case BMWLineChart:
        return bmwFromDrawables(chartData, compressPoints);
      case HISTORGAM_CHART:
        return histogramFromDrawables(chartData);
      case BARCHART:
        return barPerDrawableLastValue(chartData);
      default:
        throw new ManagerException.UnprocessableException("'" + chartData.getChartType() + "is not a graph type");
    }
  }

  /**
   * Builds two series: the histogram, drawn as an area from pairs of points that share the
   * interval's height at its lower and upper bound, and the CDF as a line over the interval
   * upper bounds, scaled to the histogram's maximum height.
   */
  public static List<ApiGraphChartData.Graph> histogramFromDrawables(final List<IDrawable> drawables, final boolean isAccumulative,
                                                                     final int time, final String chartName, List<Integer> shownLines) {
    // The non-accumulative branch sorts every point by x, then y, before feeding the y values, so
    // the feed order does not depend on the iteration order of the map.
    HistogramSmartData histogramSmartData = new HistogramSmartData(10, 0.01, true, false, 0.0, 0.0);

    if (isAccumulative) {
      drawables.stream()
              .map(drawable -> drawable.getAccumulativeValue(time))
              .forEach(histogramSmartData::add);
    } else {

      Map<IDrawable, List<ApiGraphChartData.Point>> drawablesPoints =
              rawDrawablesPoints(drawables, isAccumulative, time);

      List<ApiGraphChartData.Point> allPointsList = new ArrayList<>();
      drawablesPoints.values().forEach(allPointsList::addAll);

      // sort all the data...
      List<ApiGraphChartData.Point> sortedPointsList =
              allPointsList.stream()
                      .sorted(Comparator.comparing(ApiGraphChartData.Point::getX).thenComparing(ApiGraphChartData.Point::getY))
                      .collect(Collectors.toList());

      // feed the y values into the histogram
      sortedPointsList.forEach(point -> histogramSmartData.add(point.y));
    }

    //histogramValues are 2N
    ArrayList<ApiGraphChartData.Point> histogramValues = new ArrayList<>();
    //cdfValues are N+1
    ArrayList<ApiGraphChartData.Point> cdfValues = new ArrayList<>();

    // Interval k of the histogram spans lowerBound + k*width to one width more; i counts drawn
    // intervals and delta shifts i onto k.
    int delta = histogramSmartData.firstIntervalToDraw();
    for (int i = 0; i < histogramSmartData.noOfIntervalsToDraw(); i++) {

      double xHistogramValueFrom = histogramSmartData.getLowerBound() + (i + delta) * histogramSmartData.getIntervalWidth();
      double xHistogramValueTo = xHistogramValueFrom + histogramSmartData.getIntervalWidth();
      // Height is count times PDF, and each interval adds two points, at its lower and upper
      // bound, so the area has flat tops: for example, two intervals give four histogram points
      // and three CDF points.
      double yHistogramValue = histogramSmartData.count() * histogramSmartData.getPDF(i + delta);

      histogramValues.add(new ApiGraphChartData.Point(xHistogramValueFrom, yHistogramValue));
      histogramValues.add(new ApiGraphChartData.Point(xHistogramValueTo, yHistogramValue));

      // The CDF starts at 0 at the lower bound of the first interval
      if (i == 0) {
        cdfValues.add(new ApiGraphChartData.Point(xHistogramValueFrom, 0.0));
      }

      double cdfHits = histogramSmartData.getCDF(i + delta);

      cdfValues.add(new ApiGraphChartData.Point(xHistogramValueTo, cdfHits));
    }

    final DoubleSummaryStatistics summaryStatistics =
            histogramValues.stream()
                    .mapToDouble(o -> o.y)
                    .summaryStatistics(); //seems we need the max from histogram data to normalize the CDF

    // Scaling the CDF by the tallest bar puts both series on one y scale, so a CDF value of 0.5
    // with a height of 40 is drawn at 20. With no intervals, both lists are empty, and the
    // infinite max of an empty statistics object is never used.
    final double height = summaryStatistics.getMax();

    List<ApiGraphChartData.Point> normalizedCdfValues =
            cdfValues.stream()
                    .map(p -> new ApiGraphChartData.Point(p.getX(), p.getY() * height))
                    .collect(Collectors.toList());

    ApiGraphChartData.Graph histogram =
            new ApiGraphChartData.Graph(
                    0L,
                    getBaseColor(0),
                    ApiGraphType.AREA,
                    chartName,
                    histogramValues,
                    false,
                    false);
    ApiGraphChartData.Graph cdf =
            new ApiGraphChartData.Graph(
                    1L, getBaseColor(1), ApiGraphType.LINE, CDF, normalizedCdfValues, false, false);

    return List.of(histogram, cdf);
  }

  private static List<ApiGraphChartData.Graph> histogramFromDrawables(final ChartData chartData) {
    return histogramFromDrawables(chartData.getDrawables(), chartData.isAccumulative(), chartData.getContainer().getTime(), chartData.getName(), chartData.getShown());
  }

  public static List<ApiGraphChartData.Graph> barPerDrawableLastValue(final List<IDrawable> drawables, final boolean isAccumulative, final int time, List<Integer> shownLines) {
    // i only advances for drawables whose value fits, so ids, colours and the shownLines lookup
    // count kept drawables only. With values 5, 1E60, 7 and shownLines [0, 1], the first bar gets
    // id 0 at x 0, the second drawable is dropped and the third gets id 1 at x 1.
    int i = 0;
    int xShiftIfShowable = 0;
    ArrayList<ApiGraphChartData.Graph> result = new ArrayList<>(drawables.size());

    for (IDrawable drawable : drawables) {
      double y = isAccumulative ? drawable.getAccumulativeValue(time) : drawable.getValue(time);

      if (!fits(y)) {
        //don't include as not valid
        continue;
      }
      // Each bar starts hidden with no points and only becomes visible with a point when its index
      // is in shownLines.
      ApiGraphChartData.Graph graph =
              new ApiGraphChartData.Graph(
                  i, ChartDataServiceGraphHelper.getBaseColor(i % 20), ApiGraphType.BAR, drawable.getDescription(), Collections.emptyList(), false, true);

      if (shownLines.contains(i)) {
        // ONLY DRAW if not hidden
        graph.setHidden(false);
        // xShiftIfShowable only counts shown bars, so visible bars sit at consecutive x values 0,
        // 1, 2 with no gaps for hidden ones.
        graph.setPointList(List.of(new ApiGraphChartData.Point(xShiftIfShowable++, y)));
      }
      result.add(graph);
      i++;
    }
    return result;
  }

  private static List<ApiGraphChartData.Graph> barPerDrawableLastValue(final ChartData chartData) {
    return barPerDrawableLastValue(chartData.getDrawables(), chartData.isAccumulative(), chartData.getContainer().getTime(), chartData.getShown());
  }

  public static List<ApiGraphChartData.Graph> bmwFromDrawables(final List<IDrawable> drawables, final boolean isAccumulative, final int time, final boolean crumplePoints, List<Integer> shownLines) {
    if (drawables.isEmpty()) {
      return Collections.emptyList();
    }
    ApiGraphChartData.Graph best =
            new ApiGraphChartData.Graph(
                    0L, getBaseColor(0), ApiGraphType.LINE, BEST, new ArrayList<>(), false, false);
    ApiGraphChartData.Graph mean =
            new ApiGraphChartData.Graph(
                    1L, getBaseColor(1), ApiGraphType.LINE, MEAN, new ArrayList<>(), false, false);
    ApiGraphChartData.Graph worst =
            new ApiGraphChartData.Graph(
                    2L, getBaseColor(2), ApiGraphType.LINE, WORST, new ArrayList<>(), false, false);

    final BiFunction<IDrawable, Integer, Double> getValue =
            isAccumulative ? IDrawable::getAccumulativeValue : IDrawable::getValue;

    // Min counts as best only when every drawable's statistic is less-is-better; any other mix
    // uses max as best. The list is known to be non-empty here.
    final boolean isLessIsBetterCase = drawables.stream().allMatch(d -> KpiMetricTypeSIM.lessIsBetter(d.getStatistics().getName()));

    // Days run from 0 to time inclusive, and each day aggregates only the values that fit. For a
    // day with values 2, 5 and 8 and no less-is-better case, best is 8, mean is 5 and worst is 2.
    for (int d = 0; d <= time; d++) {
      final int day = d;

      final DoubleSummaryStatistics summaryStatistics =
              drawables.stream()
                      .mapToDouble(drawable -> getValue.apply(drawable, day))
                      .filter(ChartDataServiceGraphHelper::fits)
                      .summaryStatistics();

      // Empty summary stats, the series end here and the earlier days are kept
      if (summaryStatistics.getCount() == 0) {
        // The three series end at the first day where no drawable has a valid value, even if later
        // days would have one.
        break;
      }

      // If less is better we set the best as the min with the same logic
      if (isLessIsBetterCase) {
        best.pointList.add(new ApiGraphChartData.Point(d, summaryStatistics.getMin()));
      } else {
        best.pointList.add(new ApiGraphChartData.Point(d, summaryStatistics.getMax()));
      }

      mean.pointList.add(new ApiGraphChartData.Point(d, summaryStatistics.getAverage()));

      // If less is better we set the worst as the max with the same logic
      if (isLessIsBetterCase) {
        worst.pointList.add(new ApiGraphChartData.Point(d, summaryStatistics.getMax()));
      } else {
        worst.pointList.add(new ApiGraphChartData.Point(d, summaryStatistics.getMin()));
      }
    }


    // Crumpling runs after the loop. The points have x values 0, 1, 2 with no gaps, so re-indexing
    // them by list position in crumplePoints keeps their x values.
    if (crumplePoints) {
      best.pointList = crumplePoints(best.pointList);
      mean.pointList = crumplePoints(mean.pointList);
      worst.pointList = crumplePoints(worst.pointList);
    }

    return List.of(best, mean, worst);
  }

  private static List<ApiGraphChartData.Graph> bmwFromDrawables(final ChartData chartData, final boolean compressPoints) {
    return bmwFromDrawables(chartData.getDrawables(), chartData.isAccumulative(), chartData.getContainer().getTime(), compressPoints, chartData.getShown());
  }

  public static ArrayList<ApiGraphChartData.Graph> linePerDrawable(final List<IDrawable> drawables, final boolean isAccumulative, final int time, final boolean crumplePoints, List<Integer> shownLines) {
    int i = 0;

    ArrayList<ApiGraphChartData.Graph> result = new ArrayList<>(drawables.size());
    for (IDrawable drawable : drawables) {
      ApiGraphChartData.Graph graph = new ApiGraphChartData.Graph();
      graph.id = i;
      graph.type = ApiGraphType.LINE;
      graph.name = drawable.getDescription();
      graph.color = getBaseColor(i);

      // not shown in the graph
      if (!shownLines.contains(i)) {
        // The graph is hidden
        graph.setHidden(true);
        graph.pointList = Collections.emptyList();
      } else {
        final Function<Integer, Double> getValue =
                isAccumulative ? drawable::getAccumulativeValue : drawable::getValue;
        // Samples days 0 to time and stops at the first invalid value; see points.
        graph.pointList = points(time, getValue, crumplePoints);
      }

      result.add(graph);
      i++;
    }

    return result;
  }

  private static ArrayList<ApiGraphChartData.Graph> linePerDrawable(final ChartData chartData, final boolean compressPoints) {
    return linePerDrawable(chartData.getDrawables(), chartData.isAccumulative(), chartData.getContainer().getTime(), compressPoints, chartData.getShown());
  }


  public static List<ApiGraphChartData.Graph> buildRawDataGraphFromChart(ChartData chartData, int time) {

    final List<IDrawable> drawables = chartData.getDrawables();

    // Unlike linePerDrawable, every drawable gets all its detailed or accumulative points here,
    // with no fits check and no shownLines filtering.
    final Map<IDrawable, List<ApiGraphChartData.Point>> drawablePointsMap =
            rawDrawablesPoints(time, chartData);

    return IntStream.range(0, drawables.size())
            .mapToObj(
                    drawableIndex -> {

                      final IDrawable drawable = drawables.get(drawableIndex);

                      ApiGraphChartData.Graph graph = new ApiGraphChartData.Graph();
                      graph.id = drawableIndex;
                      graph.type = ApiGraphType.LINE;
                      graph.name = drawable.getDescription();
                      graph.color = getBaseColor(drawableIndex);
                      // The lookup relies on the same drawable instance being the map key built by
                      // rawDrawablesPoints.
                      graph.pointList = drawablePointsMap.get(drawable);

                      return graph;
                    })
            .collect(Collectors.toList());
  }

  static List<ApiGraphChartData.Point> crumplePoints(final List<ApiGraphChartData.Point> points) {
    // Re-samples the list by index, so each point's x becomes its position; an empty list gives
    // maxTime -1 and an empty result.
    return points(points.size() - 1, i -> points.get(i).y, true);
  }

  static List<ApiGraphChartData.Point> points(final int maxTime, final Function<Integer, Double> getValue) {
    return points(maxTime, getValue, true);
  }

  /**
   * Returns points for t from 0 to maxTime; a negative maxTime gives an empty list.
   */
  static List<ApiGraphChartData.Point> points(final int maxTime, final Function<Integer, Double> getValue, final boolean crumplePoints) {
    ArrayList<ApiGraphChartData.Point> pointList = new ArrayList<>();
    boolean lastPointIsAdded = true;
    ApiGraphChartData.Point lastPoint = null;
    for (int t = 0; t <= maxTime; t++) {
      final double y = getValue.apply(t);

      ApiGraphChartData.Point point = new ApiGraphChartData.Point();
      point.x = t;
      point.y = y;

      // If point is invalid stop generating the list (its values are not part of any graph).
      if (!fits(point.y)) {
        // Everything from the first invalid value onward is dropped, not just that point.
        break;
      }

      // When crumpling, runs of equal values keep only their first and last point.
      if (lastPoint == null || lastPoint.y != y || !crumplePoints) {
        if (!lastPointIsAdded) {
          // lastPointIsAdded is false only when lastPoint was held back, so lastPoint is never
          // null here.
          pointList.add(lastPoint);
        }
        pointList.add(point);
        lastPointIsAdded = true;
      } else {
        lastPointIsAdded = false;
      }

      lastPoint = point;
    }

    // last point wasn't added before...
    if (!lastPointIsAdded) {
      pointList.add(lastPoint);
    }

    return pointList;
  }

  private static Map<IDrawable, List<ApiGraphChartData.Point>> rawDrawablesPoints(final List<IDrawable> drawables, final boolean isAccumulative, final int maxTime) {
    // Collectors.toMap throws IllegalStateException if two list entries are equal keys, so each
    // drawable must appear once.
    return drawables.stream()
            .collect(
                    Collectors.toMap(
                            drawable -> drawable,
                            drawable -> {
                              // Obtain all the points from the drawable
                              List<Pair<Double, Double>> pairList =
                                      isAccumulative
                                              ? drawable.getAllAccumulativeValues(maxTime)
                                              : drawable.getDetailedValues(maxTime);

                              // Convert the points
                              return pairList.stream()
                                      .map(pair -> new ApiGraphChartData.Point(pair.getFirst(), pair.getSecond()))
                                      .collect(Collectors.toList());
                            }));
  }

  static Map<IDrawable, List<ApiGraphChartData.Point>> rawDrawablesPoints(final int maxTime, final ChartData chartData) {
    return rawDrawablesPoints(chartData.getDrawables(), chartData.isAccumulative(), maxTime);
  }

  private static boolean fits(final double value) {
    return value > MIN_VALUE && value < MAX_VALUE;
  }

  static String getBaseColor(final int index) {
    // The palette has 19 entries, so index 19 wraps to the first colour and 20 to the second.
    // Indexes must not be negative.
    return BASE_COLORS[index % BASE_COLORS.length];
  }

  private ChartDataServiceGraphHelper() {
  }
}
