/*
 * Collects distance and demand flows for each period and facility, then turns them into three
 * statistics tables. One gives the distance at which each demand percentile is reached per site.
 * One gives the cumulative demand covered at evenly spaced distance steps per site. One gives
 * those distance steps for all counted sites of a period combined. Callers feed flows through
 * addDistanceDemandEntry and call createDemandCoverageTables once all flows are in; that call
 * sorts the stored lists by distance in place, builds rows in lockstep with a parallel list of
 * time-period entries, and adds the tables to the result container.
 */
package com.garlania.service.business.experiment.customtables;

import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.Settings;
import com.garlania.service.business.StatisticsManager;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DemandCoverageTablesBuilder<T extends ExperimentData> {

    /**
     * Tolerance for floating-point comparisons, so that sums and accumulated steps that land a
     * hair below a threshold still count as reaching it.
     */
    private final static double COMPARISON_EPSILON = 1e-9;

    private final T experimentData;

    /**
     * Written as the first value of every row, filling the iteration column that
     * defaultTableBuilder places first in each table.
     */
    private final int itCounter;

    // global accumulators per time period
    private final Table<TimePeriod, ISourceData, List<DistanceDemandEntry>> data = HashBasedTable.create();
    /**
     * Keyed by the facility's name rather than the facility object, so facilities that share a
     * name in a period share one maximum.
     */
    private final Table<TimePeriod, String, Double> maxDistanceBySiteName = HashBasedTable.create();

    /**
     * Records one flow for a facility in a period and updates the per-site maximum distance used
     * as the table limit.
     */
    public void addDistanceDemandEntry(TimePeriod period, ISourceData facility, double distance, double demand) {

        // data for demand coverage by distance
        data.row(period).computeIfAbsent(facility, p -> new ArrayList<>()).add(new DistanceDemandEntry(distance, demand));

        // Track max distance for this specific destination within this period
        String siteName = facility.getName();
        // A missing entry means this is the first flow for the site in this period, so any
        // distance becomes the maximum.
        Double currentMax = maxDistanceBySiteName.get(period, siteName);
        if (currentMax == null || distance > currentMax) {
            maxDistanceBySiteName.put(period, siteName, distance);
        }
    }


    /**
     * Each row list has a companion list of time-period entries, and every builder appends exactly
     * one entry per row, so the two lists stay index-aligned when handed to the table factories.
     */
    public void createDemandCoverageTables(Container result, Map<Long, CustomTableDataRowEntityTimePeriod> periodsMap) {
        ArrayList<Object[]> distanceByDemandRows = new ArrayList<>();
        ArrayList<Object[]> demandByDistanceRows = new ArrayList<>();
        ArrayList<Object[]> totalDemandByDistanceRows = new ArrayList<>();
        
        ArrayList<CustomTableDataRowEntityTimePeriod> distanceByDemandTPs = new ArrayList<>();
        ArrayList<CustomTableDataRowEntityTimePeriod> demandByDistanceTPs = new ArrayList<>();
        ArrayList<CustomTableDataRowEntityTimePeriod> totalDemandByDistanceTPs = new ArrayList<>();

        // Step size in percent for both percentile rows and distance steps; with 10, the rows fall
        // at 10%, 20% and so on up to 100%.
        int percent = StatisticsManager.GFA_STATISTICS_COVERAGE_LEVEL;

        // Iterate over time periods
        for (TimePeriod period : data.rowKeySet()) {
            Map<ISourceData, List<DistanceDemandEntry>> sites = data.row(period);
            List<DistanceDemandEntry> totalFlows = new ArrayList<>();
            double totalDemand = 0;

            // Iterate over each destination (site)
            for (Map.Entry<ISourceData, List<DistanceDemandEntry>> entry : sites.entrySet()) {
                List<DistanceDemandEntry> flows = entry.getValue();
                if (flows == null || flows.isEmpty()) {
                    continue;
                }

                // Sort by distance (required for all cumulative logic below)
                Comparator<DistanceDemandEntry> flowComparator = Comparator.comparingDouble(f -> f.distance);
                // Sorts the list stored in the data table in place, so later reads of that list
                // see it ordered by distance.
                flows.sort(flowComparator);

                double demand = 0;
                for (DistanceDemandEntry f : flows) {
                    demand += f.amount;
                    totalDemand += f.amount;
                }

                // Sites with no positive demand produce no rows and contribute no flows to the
                // total table.
                if (demand <= 0.0d) {
                    continue;
                }

                String siteName = entry.getKey().getName();
                // Get the pre-calculated maximum distance from the memory table
                double maxDistance = Optional.ofNullable(maxDistanceBySiteName.get(period, siteName)).orElse(0.0);


                // Build "Demand by Distance" and "Distance by Demand" tabela items from this pre-sorted list
                distanceByDemandRows.addAll(buildDistanceByDemandRows(flows, siteName, period, demand, periodsMap, distanceByDemandTPs, percent));

                // The stored maximum is used as the upper limit of the distance steps, so the
                // site's rows run from zero up to that distance.
                demandByDistanceRows.addAll(buildDemandByDistanceRows(flows, siteName, period, demand, periodsMap, demandByDistanceTPs, percent, maxDistance));

                // Add to total flows
                totalFlows.addAll(flows);
            }
            // Build "Total Demand by Distance" tabela items using the aggregated total flows
            if (!totalFlows.isEmpty()) {
                // The merged flows from several sites are no longer ordered, so they are sorted
                // again before cumulative processing.
                totalFlows.sort(Comparator.comparingDouble(f -> f.distance));
                // Use the farthest flow among the counted sites
                double maxDistance = totalFlows.get(totalFlows.size() - 1).distance;
                // The true flag drops the site column, matching the total table's headers, which
                // have no site column.
                totalDemandByDistanceRows.addAll(buildDemandByDistanceRows(totalFlows, null, period, totalDemand, periodsMap, totalDemandByDistanceTPs, percent, maxDistance, true));
            }
        }

        Settings settings = experimentData.getStatisticsSettings();
        result.addCustomTable(createDistanceByDemandTable(distanceByDemandRows, settings, distanceByDemandTPs));

        result.addCustomTable(createDemandByDistanceTable(demandByDistanceRows, settings, demandByDistanceTPs));

        result.addCustomTable(createTotalDemandByDistanceTable(totalDemandByDistanceRows, settings, totalDemandByDistanceTPs));
    }


    /**
     * Builds distance by demand rows.
     * @param sortedByDistanceFlows sorted flows for a single destination
     * @param name name of the destination
     * @param period current time period
     * @param allDemand total demand for this destination in this period
     * @param periodsMap table of time period mappings
     * @param periodsData list to store mapped time period data
     * @param percent demand satisfaction interval step
     * @return list of rows for the "Distance by Demand" tabela
     */
    private ArrayList<Object[]> buildDistanceByDemandRows(List<DistanceDemandEntry> sortedByDistanceFlows, String name,
                                                  TimePeriod period, double allDemand,
                                                  Map<Long, CustomTableDataRowEntityTimePeriod> periodsMap,
                                                  ArrayList<CustomTableDataRowEntityTimePeriod> periodsData, int percent) {
        // Walks flows in ascending distance and emits a row each time cumulative demand reaches
        // the next percentile of allDemand. Example with percent 25 and flows (5, 30), (8, 20),
        // (12, 50), total 100: after 30 the 25% row gets distance 5; after 50 the 50% row gets 8;
        // after 100 both the 75% and 100% rows get 12, and the loop stops.
        ArrayList<Object[]> rows = new ArrayList<>();

        // Calculate number of percentiles: 100 / percent (e.g., 100/10 = 10 intervals)
        int nPercentiles = 100 / percent;
        double aggregatedDemand = 0.0;
        int percentileIndex = 1; // Start from the first percentile (percent%)
        String periodName = period.getName();

        // The same period entry is added once per emitted row to keep the parallel list aligned.
        CustomTableDataRowEntityTimePeriod periodData = periodsMap.get(period.getId());

        for (DistanceDemandEntry flow : sortedByDistanceFlows) {
            aggregatedDemand += flow.amount;

            // Check if current aggregatedDemand reaches or exceeds the next percentile threshold
            // Loop handles multiple percentile crossings if a single large flow jumps multiple steps
            while (percentileIndex <= nPercentiles && aggregatedDemand >= (double) percentileIndex / nPercentiles * allDemand - COMPARISON_EPSILON) {
                // The reported demand is the exact threshold, not the cumulative amount reached,
                // which may overshoot it.
                double percentileDemand = (double) percentileIndex / nPercentiles * allDemand;

                // Values follow the headers: iteration, period, site, percent label, threshold
                // demand, distance of the flow that crossed it.
                rows.add(new Object[]{itCounter, periodName, name, percentileIndex * percent, percentileDemand, flow.distance});
                periodsData.add(periodData);
                
                percentileIndex++;
            }

            // Stop processing flows if we've hit 100%
            if (percentileIndex > nPercentiles) {
                // Flows beyond the 100% row add nothing, so the loop exits early.
                break;
            }
        }

        return rows;
    }

    private CustomTableData createDistanceByDemandTable(ArrayList<Object[]> rows, Settings settings, List<CustomTableDataRowEntityTimePeriod> timePeriodList) {
        // Column titles pair a label with the unit from the experiment's statistics settings.
        String demandColName = columnName(Messages.GFA_Demand, settings.getProductUnit());
        String distanceToSiteColName = columnName(Messages.GFA_GeodesicDistanceToSite, settings.getDistanceUnit());
        return defaultTableBuilder()
                .header(Messages.GFA_Site, CustomTableColumnMeta.ColumnType.STRING)
                .header(Messages.GFA_DemandPercent, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(demandColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(distanceToSiteColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .rows().rowsList(rows)
                .timePeriods(timePeriodList)
                .name("i18n-StatisticsNames_NetOpt_DistanceByDemand")
                .showName()
                .create();
    }


    /**
     * Builds rows for demand coverage by distance (cumulative percentage).
     * Supports both individual site tables and the aggregated "Total" table.
     */
    private ArrayList<Object[]> buildDemandByDistanceRows(List<DistanceDemandEntry> sortedByDistanceFlows, String name,
                                                          TimePeriod period, double allDemand,
                                                          Map<Long, CustomTableDataRowEntityTimePeriod> periodsMap,
                                                          ArrayList<CustomTableDataRowEntityTimePeriod> periodsData, int percent, double maxDistance) {
        // Per-site form; forwards with isTotal false so the rows include the site name column.
        return buildDemandByDistanceRows(sortedByDistanceFlows, name, period, allDemand, periodsMap, periodsData, percent, maxDistance, false);
    }
    
    /**
     * Produces one row per distance step from zero up to maxDistance, reporting cumulative
     * coverage. Example with percent 25 and flows (5, 30), (8, 20), (12, 50), total 100 and
     * maxDistance 12: the step is 3, the distances are 0, 3, 6, 9 and 12, and coverage is 0, 0,
     * 30, 50 and 100 with step labels 0 to 100.
     */
    private ArrayList<Object[]> buildDemandByDistanceRows(List<DistanceDemandEntry> sortedByDistanceFlows, String name,
                                                          TimePeriod period, double allDemand,
                                                          Map<Long, CustomTableDataRowEntityTimePeriod> periodsMap,
                                                          ArrayList<CustomTableDataRowEntityTimePeriod> periodsData, int percent, double maxDistance,
                                                          boolean isTotal) {
        if (sortedByDistanceFlows.isEmpty()) {
            return new ArrayList<>();
        }

        double maxFlowDistance = sortedByDistanceFlows.get(sortedByDistanceFlows.size() - 1).distance;
        // Splits the farthest flow distance into 100/percent equal steps; this uses floating
        // division, unlike the integer division in the percentile builder.
        double distanceStep = maxFlowDistance / (100.0 / percent);

        double demandWithinDistance = 0.0;
        int flowIndex = 0;
        double currentDistance = 0.0;
        ArrayList<Object[]> rows = new ArrayList<>();

        int step = 0;

        // Handle cases with no steps required or zero distance sites
        if (distanceStep <= 0 || maxDistance <= 0) {
            while (flowIndex < sortedByDistanceFlows.size() && sortedByDistanceFlows.get(flowIndex).distance <= COMPARISON_EPSILON) {
                demandWithinDistance += sortedByDistanceFlows.get(flowIndex).amount;
                flowIndex++;
            }
            // Guards against dividing by a zero or near-zero total, which would otherwise give NaN
            // or infinity.
            double coverage = allDemand <= COMPARISON_EPSILON ? 0.0d : (demandWithinDistance * 100.0d / allDemand);

            if (isTotal) {
                rows.add(new Object[]{itCounter, period.getName(), step, 0.0d, coverage, demandWithinDistance});
            } else {
                rows.add(new Object[]{itCounter, period.getName(), name, step, 0.0d, coverage, demandWithinDistance});
            }

            periodsData.add(periodsMap.get(period.getId()));
            return rows;
        }

        // For 'Total' table, we use the farthest counted flow. For individual tables, the maxDistance provided.
        double limitDistance = maxDistance;

        // The tolerance on the limit keeps the final step even when repeated additions of
        // distanceStep leave currentDistance slightly above the exact limit.
        while (currentDistance <= limitDistance + COMPARISON_EPSILON) {
            // flowIndex only moves forward, so each flow is added once. Because the list is
            // sorted, all flows up to the current distance are absorbed in one pass.
            while (flowIndex < sortedByDistanceFlows.size() && (sortedByDistanceFlows.get(flowIndex).distance) <= currentDistance + COMPARISON_EPSILON) {
                demandWithinDistance += sortedByDistanceFlows.get(flowIndex).amount;
                flowIndex++;
            }

            // Report both percentage and absolute amount
            double coverage = demandWithinDistance * 100.0d / allDemand;

            if (isTotal) {
                // The total row omits the site name and the per-site row includes it, matching the
                // headers of the two tables.
                rows.add(new Object[]{itCounter, period.getName(), step, currentDistance, coverage, demandWithinDistance});
            } else {
                rows.add(new Object[]{itCounter, period.getName(), name, step, currentDistance, coverage, demandWithinDistance});
            }

            // Step labels grow by percent while distances grow by distanceStep, so the label shows
            // the fraction of the farthest flow distance covered.
            step += percent;
            currentDistance += distanceStep;
            periodsData.add(periodsMap.get(period.getId()));
        }

        return rows;
    }

    private CustomTableData createDemandByDistanceTable(ArrayList<Object[]> rows, Settings settings, List<CustomTableDataRowEntityTimePeriod> timePeriodList) {
        String distanceToSiteColName = columnName(Messages.GFA_GeodesicDistanceToSite, settings.getDistanceUnit());
        // The demand unit is read from the experiment's settings directly rather than from the
        // settings parameter.
        String demandColName = columnName(Messages.GFA_Demand, experimentData.getStatisticsSettings().getProductUnit());
        return defaultTableBuilder()
                .header(Messages.GFA_Site, CustomTableColumnMeta.ColumnType.STRING)
                .header(Messages.NetOpt_DemandCoverageByDistance_step, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(distanceToSiteColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(Messages.GFA_DemandPercent, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(demandColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .rows().rowsList(rows)
                .timePeriods(timePeriodList)
                .name("i18n-StatisticsNames_NetOpt_DemandByDistance")
                .showName()
                .create();
    }

    /**
     * Same column layout as the per-site coverage table but without the site column, since total
     * rows carry no site name.
     */
    private CustomTableData createTotalDemandByDistanceTable(ArrayList<Object[]> rows, Settings settings, List<CustomTableDataRowEntityTimePeriod> timePeriodList) {
        String distanceToSiteColName = columnName(Messages.GFA_GeodesicDistanceToSite, settings.getDistanceUnit());
        String demandColName = columnName(Messages.GFA_Demand, settings.getProductUnit());
        return defaultTableBuilder()
                .header(Messages.NetOpt_DemandCoverageByDistance_step, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(distanceToSiteColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(Messages.GFA_DemandPercent, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(demandColName, CustomTableColumnMeta.ColumnType.NUMBER)
                .rows().rowsList(rows)
                .timePeriods(timePeriodList)
                .name("i18n-StatisticsNames_NetOpt_TotalDemandByDistance")
                .showName()
                .create();
    }


    private String columnName(Object arg0, Object arg1) {
        // Joins the label and unit with a comma and space, producing titles of the form "label,
        // unit".
        return MessageFormat.format("{0}, {1}", arg0, arg1);
    }


    private CustomTableDsl.CustomTableMetaBuilder defaultTableBuilder() {
        // Every table starts with iteration and period columns, matching the first two values
        // written into every row.
        return CustomTableDsl.headers()
                .header(Messages.Text_Iteration, CustomTableColumnMeta.ColumnType.NUMBER)
                .header(Messages.Text_Period, CustomTableColumnMeta.ColumnType.STRING);
    }


    /**
     * One recorded flow: how far it travels to the facility and how much demand it carries.
     */
    private record DistanceDemandEntry(double distance, double amount) {}
}
