/*
 * Runs a multi-run risk analysis. After each replication it scans a target statistic day by day
 * for every product in the scenario and finds periods where the value drops below a failure
 * service level and later climbs back to a recovery service level. Each period goes into a
 * recovery-time table and into the total time-to-recover statistic. Each run works on a scenario
 * produced by cloneScenario. additionalResultProcessing adds a dashboard page with two charts of
 * the target statistic split by replication.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Calculator;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.List;

public class RiskAnalysisExperiment extends AMultiRunExperiment<RiskAnalysisExperimentData, RiskAnalysisRun> {

    public RiskAnalysisExperiment(RiskAnalysisExperimentData data,
                                  ALXOnlineRouteProvider alxRouteProvider, ScenarioManager scenarioManager, ExperimentManager experimentManager, LocalizedMessages localizedMessages) {
        super(data, alxRouteProvider, scenarioManager, experimentManager, localizedMessages);
    }

    @Override
    protected void processReplicationRun(Scenario toRun, Container replicationContainer, int replicationNumber) {
        // Last model day of the run; the day scan below includes it.
        int time = run.getStatisticsContainer().time();
        Calculator calculator = replicationContainer.getCalculator();

        CustomTableDsl.CustomTableBuilder tableBuilder =
                CustomTableDsl.headers()
                        .header(Messages.RiskAnalysisExperiment_Product, CustomTableColumnMeta.ColumnType.STRING)
                        .header(Messages.RiskAnalysisExperiment_Start_day, CustomTableColumnMeta.ColumnType.STRING)
                        .header(Messages.RiskAnalysisExperiment_End_day, CustomTableColumnMeta.ColumnType.STRING)
                        .header(Messages.RiskAnalysisExperiment_Duration_days, CustomTableColumnMeta.ColumnType.STRING)
                        .rows().name("i18n-StatisticsNames_Recovery_Time").showName(); //$NON-NLS-1$

        // The target statistic is cast to a template, and its underlying statistics supply the raw
        // values.
        ITemplate template = (ITemplate) replicationContainer.getSettings().getStatistic(
                data.getTargetStatName());
        IStatistics ttrTotal = replicationContainer.getSettings().getStatistic("i18n-StatisticsNames_Total_Time_to_Recover"); //$NON-NLS-1$

        List<IStatisticValue> items = new ArrayList<>();
        // Without a template, items stays empty and every product is scanned with no values.
        if (template != null) {
            for (IStatistics basicStats : template.getUnderlyingStatistics()) {
                items.addAll(replicationContainer.getItems(basicStats));
            }
        }

        // A failure starts strictly below lowerLimit and ends only at or above upperLimit. Values
        // between the two limits keep the current state.
        double lowerLimit = data.getFailureServiceLevel();
        double upperLimit = data.getRecoveryServiceLevel();

        for (Product product : data.getScenario().getAllProductsGroup().list()) {

            int start = 0;
            int end = 0;
            boolean failure = false;
            boolean hasFailure = false;

            List<String> keyValues = new ArrayList<>();
            keyValues.add(product.getName());

            List<IStatisticValue> filteredItems = new ArrayList<>();
            for (IStatisticValue v : items) {
                // Finds the position of the PRODUCT key among this statistic's collecting keys and
                // keeps only values whose key at that position is this product's name.
                int keyIndex = replicationContainer.getCollectingKeys(v.getStatistics()).indexOf(StatisticsKeys.PRODUCT);
                if (v.getKeyValues()[keyIndex].equals(product.getName())) {
                    filteredItems.add(v);
                }
            }

            for (int t = 0; t <= time; t++) {

                // Template value for this product on day t, computed from its filtered values
                // alone.
                double value = calculator.calculateTemplateValue(template, filteredItems, keyValues, new ArrayList<>(),
                        false, t, true);

                // NaN days are skipped and change neither the state nor the start and end days.
                if (!Double.isNaN(value)) {
                    // Example: with lower 0.9, upper 0.95 and values 0.97, 0.85, 0.92, 0.96 on
                    // days 0 to 3, day 1 starts a failure, day 2 stays failed and day 3 recovers.
                    // This gives a row with start 1, end 3 and duration 2.
                    if (!failure) {
                        if (value < lowerLimit) {
                            failure = true;
                            hasFailure = true;
                            start = t;
                        }
                    } else {
                        if (value >= upperLimit) {
                            failure = false;
                            end = t;

                            // A product can fail and recover several times, and each recovery adds
                            // its own row and value.
                            tableBuilder.row(List.of(product.getName(), start, end, end - start));
                            // The duration is recorded against the product name at the recovery
                            // day.
                            replicationContainer.addValue(ttrTotal, end, end - start, product.getName());
                        }
                    }
                }
            }
            // A failure still open after the last day is closed at the run's final day with a
            // no-recovery label, and its duration runs up to that day.
            if (failure) {
                end = time;
                tableBuilder.row(List.of(product.getName(), start, Messages.RiskAnalysisExperiment_No_recovery, end - start));
                replicationContainer.addValue(ttrTotal, end, end - start, product.getName());
                // continue skips the no-failure branch, which could not apply anyway because
                // hasFailure is true.
                continue;
            }
            // Only products that never dropped below the lower limit get the no-failure row;
            // products whose failures ended already have their rows.
            if (!hasFailure) {
                tableBuilder.row(List.of(product.getName(), Messages.RiskAnalysisExperiment_No_failure, "", 0));
                // end is still 0 here, so the zero duration is recorded at day 0.
                replicationContainer.addValue(ttrTotal, end, 0, product.getName());
            }
        }

        // The table is attached once, after every product has added its rows.
        replicationContainer.addCustomTable(tableBuilder.create());
    }

    @Override
    public Scenario createScenario() {
        Scenario scenario = scenarioManager.cloneScenario(data.getScenario(), localizedMessages);
        return scenario;
    }

    public void additionalResultProcessing() {
        IStatistics s = run.getStatisticsContainer().getSettings()
                .getStatistic(run.getExperimentData().getTargetStatName());

        // Both charts show the target statistic with one detail per replication and without
        // accumulation. They differ only in chart type, name and layout data.
        DashboardPage page = run.getExperimentData().getDashboardData()
                .addPage(localizedMessages.getMessage(Messages.RiskAnalysisExperiment_Target_Service_Level), 0);
        ChartData line = new ChartData(ChartType.LINE);
        line.setName(localizedMessages.getMessage(Messages.RiskAnalysisExperiment_History_by_Replication));
        line.addStatistics(s);
        line.addDetailKey(StatisticsKeys.REPLICATION);
        line.setAccumulative(false);
        line.setLayoutData(new LayoutData(0, 0, 3, 1));
        page.addChart(line);

        ChartData bmw = new ChartData(ChartType.BMWLineChart);
        bmw.setName(localizedMessages.getMessage(Messages.RiskAnalysisExperiment_Best_Mean_Worst));
        bmw.addStatistics(s);
        bmw.addDetailKey(StatisticsKeys.REPLICATION);
        bmw.setAccumulative(false);
        bmw.setLayoutData(new LayoutData(3, 0, 3, 1));
        page.addChart(bmw);
    }

    public String getModelTime() {
        return null;
    }
}
