/*
 * Builds Excel comparison tables from KPI metric results, either across several results of one
 * experiment or across the iterations of a single run. The two public methods look up the
 * experiment and run, fetch KPI results through KPIService, and pick a table builder by run type.
 * Each builder fills per-row holder objects keyed by iteration index or result id, then emits rows
 * in the order of the requested ids, skipping ids it has no row for. The headers and rows go to
 * IterationsCompareExcelWriter, and the caller gets back a name paired with the file bytes.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.IResultComparePreferences;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.variation.IVariationRun;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.options.ResultComparePreferences;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.Pair;
import com.garlania.service.api.kpi.ApiKpiMetricCompareResult;
import com.garlania.service.api.kpi.ApiKpiMetricResult;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.api.table.ApiResultCompareRequest;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.import_export.chart_page.IterationsCompareExcelWriter;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.kpi.KPIService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Keeps only the injected collaborators and no per-call state, so each export call is independent
 * of the others.
 */
public class IterationsCompareExportHelper {

    private final ExperimentManager experimentManager;
    private final RunManager runManager;
    private final LocalizedMessages localizedMessages;
    private final KPIService kpiService;

    public IterationsCompareExportHelper(RunManager runManager, KPIService kpiService,
                                         ExperimentManager experimentManager,
                                         KpiMetricToApiMapper kpiMetricToApiMapper, LocalizedMessages localizedMessages) {
        this.runManager = runManager;
        this.experimentManager = experimentManager;
        this.localizedMessages = localizedMessages;
        this.kpiService = kpiService;
    }

    /**
     * Exports the cross-result table for one experiment. The file name is built from the scenario
     * name, the experiment type's short name and the localized "results comparison" label; a
     * missing scenario or type contributes an empty part.
     */
    public Pair<String, byte[]> exportResultsCompareTable(long rcId, List<Long> resultsIdList, List<String> kpiMetricsIdList,
                                                          String requestedUsername, Locale locale) {
        IExperimentData rc = experimentManager.getRC(rcId);
        String sheetName = localizedMessages.getMessage(Messages.ResultOptions_ResultsComparison);
        String scenarioName = rc.getScenario() != null ? rc.getScenario().getName() : "";
        String experimentTypeName = rc.getType() != null ? localizedMessages.getMessage(rc.getType().getShortName()) : "";

        String resultName = FileNameBuilder.buildBaseFileNameXlsx(
                localizedMessages.getMessage(scenarioName),
                localizedMessages.getMessage(experimentTypeName),
                localizedMessages.getMessage(Messages.ResultOptions_ResultsComparison)
        );

        // Stays a zero-length array unless the experiment is an ExperimentData, so other
        // experiment types get a named pair with no content rather than null.
        byte[] bytes = new byte[]{};
        if (rc instanceof ExperimentData) {
            ExperimentData experimentData = (ExperimentData) rc;
            bytes = exportResultsComparisonTable(experimentData.getId(),
                    resultsIdList, kpiMetricsIdList, sheetName, requestedUsername, locale);
        }

        return Pair.of(resultName, bytes);
    }

    /**
     * Exports the iteration table of one run, found by resultId through getRunByRcId; the run's
     * concrete type decides which builder and which trailing column are used.
     */
    public Pair<String, byte[]> exportIterationsCompareTable(long rcId, long resultId,
                                                             List<Long> iterationsIdList, List<String> kpiMetricsIdList,
                                                             String requestedUsername, Locale locale) {
        IExperimentRun<?> result = runManager.getRunByRcId(resultId);
        IExperimentData rc = experimentManager.getRC(rcId);
        String rcName = rc.getName();

        // The name is "<scenario> - <run> - <label>", for example "Base - Run 1 - <label>". When
        // no run is found, it degrades to " - <label>".
        String resultName = (result != null ? result.getScenario().getName() + " - " + result.getName() : "")
                + " - " + localizedMessages.getMessage(Messages.ResultOptions_IterationsComparison);
        String sheetName = localizedMessages.getMessage(Messages.ResultOptions_IterationsComparison);

        // Only metrics tagged for the result-options comparison destination take part. Null
        // destination sets are dropped first so that contains is never called on null. This single
        // list feeds every builder below.
        List<ApiKpiMetricResult> metricOptions = kpiService.getMetricsResults(resultId, requestedUsername, locale).stream()
                .filter(o -> o.getDestinations() != null)
                .filter(o -> o.getDestinations().contains(KpiMetricDestinationType.RESULT_OPTIONS_COMPARISON))
                .toList();

        byte[] bytes = new byte[]{};
        // Optimization and cost-to-serve runs share the facility-column table; variation and
        // comparison runs aggregate by the experiment's preference. A null run or an unmatched
        // type leaves the bytes empty.
        if (result instanceof OptimizationRun) {
            OptimizationRun no = (OptimizationRun) result;
            bytes = exportNOIterationsTable(no, iterationsIdList, kpiMetricsIdList, metricOptions, sheetName);
        } else if (result instanceof VariationRun) {
            VariationRun variation = (VariationRun) result;
            bytes = exportVariationIterationsTable(variation, iterationsIdList, kpiMetricsIdList, metricOptions, sheetName);
        } else if (result instanceof ComparisonRun) {
            ComparisonRun comparison = (ComparisonRun) result;
            bytes = exportComparisonIterationsTable(comparison, iterationsIdList, kpiMetricsIdList, metricOptions, sheetName);
        } else if (result instanceof CostToServeRun) {
            CostToServeRun costToServe = (CostToServeRun) result;
            bytes = exportCTSIterationsTable(costToServe, iterationsIdList, kpiMetricsIdList, metricOptions, sheetName);
        }

        return Pair.of(resultName, bytes);
    }

    /**
     * Defaults to MEAN. It switches to the preferred aggregation only when the run's experiment
     * implements IResultComparePreferences and actually holds preferences.
     */
    private KpiMetricResultType requireAggregationType(IVariationRun<?> run) {
        KpiMetricResultType aggregationType = KpiMetricResultType.MEAN;

        if (run.getExperimentData() instanceof IResultComparePreferences) {
            IResultComparePreferences experimentData = (IResultComparePreferences) run.getExperimentData();
            ResultComparePreferences preferences = experimentData.getComparePreferences();

            if (preferences != null) {
                aggregationType = preferences.getAggregationType();
            }
        }

        return aggregationType;
    }

    /**
     * Builds the comparison-run table in two passes. The first pass fills rows from the metric
     * list; the second emits requested iterations in the order they were asked for, with the
     * aggregation type in the sheet title.
     */
    private byte[] exportComparisonIterationsTable(ComparisonRun comparisonRun, List<Long> iterationsIdList,
                                                   List<String> kpiMetricsIdList, List<ApiKpiMetricResult> metricOptions,
                                                   String sheetName) {
        KpiMetricResultType aggregationType = requireAggregationType(comparisonRun);

        Map<String, String> parameterUnitMap = new HashMap<>();
        Map<Long, ComparisonIterationComparisonDataRow> dataRowsIterationsMap = new HashMap<>();

        // One row per run result, keyed by its index widened to long. The key must be a Long so it
        // equals both getResultOptionId and the requested iteration ids; an Integer key would
        // never match. A later result with the same index replaces an earlier row.
        comparisonRun.getResults().forEach(o -> dataRowsIterationsMap.put((long) o.getIndex(),
                new ComparisonIterationComparisonDataRow(String.valueOf(o.getIndex()),
                        localizedMessages.getComplexMessage(o.getReadabledName()),
                        o.getIndex(), o.getDescription())));

        metricOptions.forEach(apiKpiMetricResult -> {
            Long metricIndex = apiKpiMetricResult.getResultOptionId();
            String metricId = apiKpiMetricResult.getKpiMetricId();
            String metricUnit = apiKpiMetricResult.getUnit();

            if (kpiMetricsIdList.contains(metricId)) {
                String key = apiKpiMetricResult.getKpiMetricId();
                // Takes the value stored for the chosen aggregation. If the metric has no entry
                // for that type, a bare Object is stored, so the cell counts as set and does not
                // fall back to "".
                Object resultValue = !apiKpiMetricResult.getResults().containsKey(aggregationType)
                        ? new Object() : apiKpiMetricResult.getResults().get(aggregationType);

                // The first unit seen for a metric id is kept for the header, even if later
                // entries report another unit.
                parameterUnitMap.computeIfAbsent(metricId, k -> metricUnit);

                // Metrics whose result option id matches no row are dropped. Because setValueByKey
                // keeps the first value, a repeated metric for the same row does not overwrite it.
                dataRowsIterationsMap.computeIfPresent(metricIndex, (k, v) -> {
                    v.setValueByKey(key, resultValue);
                    return v;
                });
            }
        });

        // The header is the iteration label, then one column per requested metric id with ", unit"
        // appended when a unit was recorded (e.g. "cost, USD"), then the scenario label.
        List<Object> parametersName = new ArrayList<>();
        parametersName.add(Messages.ResultOptions_Iteration);
        kpiMetricsIdList.forEach(o -> parametersName.add(parameterUnitMap.containsKey(o)
                ? o + ", " + parameterUnitMap.get(o) : o));
        parametersName.add(Messages.ResultOptions_Scenario);
        List<List<Object>> parametersData = new ArrayList<>();

        // Rows follow the order of iterationsIdList. Ids without a matching result are skipped,
        // and a repeated id yields a repeated row.
        for (Long iteration : iterationsIdList) {
            ComparisonIterationComparisonDataRow dataRow = dataRowsIterationsMap.get(iteration);
            if (dataRow == null) {
                continue;
            }
            List<Object> parameters = new ArrayList<>();
            parameters.add(dataRow.getIterationName());

            // Cells are read in the same order as the header; a metric never set for this row
            // yields "".
            for (String valId : kpiMetricsIdList) {
                Object value = dataRow.getValueByKey(valId);
                parameters.add(value);
            }
            // The last column holds the result description, which the constructor stored as
            // variations.
            parameters.add(dataRow.getVariations());

            parametersData.add(parameters);
        }
        // The sheet title is the localized label followed by the aggregation type's string form in
        // parentheses.
        return IterationsCompareExcelWriter
                .writeIterationsCompareTableDataToFile(parametersName, parametersData, sheetName + " ("
                        + aggregationType + ")", localizedMessages);
    }

    /**
     * Same two-pass build as the comparison table. The only difference is that the trailing column
     * carries the variations label above each result's description.
     */
    private byte[] exportVariationIterationsTable(VariationRun variationRun, List<Long> iterationsIdList,
                                                  List<String> kpiMetricsIdList, List<ApiKpiMetricResult> metricOptions,
                                                  String sheetName) {
        // Aggregation comes from the experiment's compare preferences, falling back to MEAN.
        KpiMetricResultType aggregationType = requireAggregationType(variationRun);

        Map<String, String> parameterUnitMap = new HashMap<>();
        Map<Long, VariationIterationComparisonDataRow> dataRowsIterationsMap = new HashMap<>();

        // Rows are keyed by the widened index so they match the Long result option ids and the
        // requested iteration ids.
        variationRun.getResults().forEach(o -> dataRowsIterationsMap.put((long) o.getIndex(),
                new VariationIterationComparisonDataRow(String.valueOf(o.getIndex()),
                        localizedMessages.getComplexMessage(o.getReadabledName()),
                        o.getIndex(), o.getDescription())));

        metricOptions.forEach(apiKpiMetricResult -> {
            Long metricIndex = apiKpiMetricResult.getResultOptionId();
            String metricId = apiKpiMetricResult.getKpiMetricId();
            String metricUnit = apiKpiMetricResult.getUnit();

            if (kpiMetricsIdList.contains(metricId)) {
                String key = apiKpiMetricResult.getKpiMetricId();
                Object resultValue = !apiKpiMetricResult.getResults().containsKey(aggregationType)
                        ? new Object() : apiKpiMetricResult.getResults().get(aggregationType);

                parameterUnitMap.computeIfAbsent(metricId, k -> metricUnit);

                // Only metrics whose result option id matches an existing row are recorded; the
                // first value per metric is kept.
                dataRowsIterationsMap.computeIfPresent(metricIndex, (k, v) -> {
                    v.setValueByKey(key, resultValue);
                    return v;
                });
            }
        });

        List<Object> parametersName = new ArrayList<>();
        parametersName.add(Messages.ResultOptions_Iteration);
        kpiMetricsIdList.forEach(o -> parametersName.add(parameterUnitMap.containsKey(o)
                ? o + ", " + parameterUnitMap.get(o) : o));
        // The trailing header column is the variations label, matched by the description added
        // last in each row.
        parametersName.add(Messages.ResultOptions_Variations);
        List<List<Object>> parametersData = new ArrayList<>();

        // Output order is the requested order; unknown iteration ids are skipped.
        for (Long iteration : iterationsIdList) {
            VariationIterationComparisonDataRow dataRow = dataRowsIterationsMap.get(iteration);
            if (dataRow == null) {
                continue;
            }
            List<Object> parameters = new ArrayList<>();
            parameters.add(dataRow.getIterationName());

            for (String valId : kpiMetricsIdList) {
                Object value = dataRow.getValueByKey(valId);
                parameters.add(value);
            }
            parameters.add(dataRow.getVariations());

            parametersData.add(parameters);
        }
        return IterationsCompareExcelWriter
                .writeIterationsCompareTableDataToFile(parametersName, parametersData, sheetName + " ("
                        + aggregationType + ")", localizedMessages);
    }

    /**
     * Builds one row per optimization result, carrying its facility data so the shared builder can
     * list the included facilities.
     */
    private byte[] exportNOIterationsTable(OptimizationRun optimizationRunResult, List<Long> iterationsIdList,
                                           List<String> kpiMetricsIdList, List<ApiKpiMetricResult> metricOptions,
                                           String sheetName) {
        Map<Long, NOIterationComparisonDataRow> dataRowsIterationsMap = new HashMap<>();
        // An empty unit map created here is filled and read by exportCommonNOIterationTable.
        Map<String, String> parameterUnitMap = new HashMap<>();

        optimizationRunResult.getResults().forEach(o -> dataRowsIterationsMap.put((long) o.getIndex(),
                new NOIterationComparisonDataRow(String.valueOf(o.getIndex()),
                        localizedMessages.getComplexMessage(o.getReadabledName()), o.getIndex(), o.getFacilityData())));

        return exportCommonNOIterationTable(iterationsIdList, kpiMetricsIdList, metricOptions, sheetName,
                dataRowsIterationsMap, parameterUnitMap);
    }

    /**
     * Same as the optimization export but reads the cost-to-serve run's results; both feed the
     * same shared builder.
     */
    private byte[] exportCTSIterationsTable(CostToServeRun optimizationRunResult, List<Long> iterationsIdList,
                                            List<String> kpiMetricsIdList, List<ApiKpiMetricResult> metricOptions,
                                            String sheetName) {
        Map<Long, NOIterationComparisonDataRow> dataRowsIterationsMap = new HashMap<>();
        Map<String, String> parameterUnitMap = new HashMap<>();

        optimizationRunResult.getResults().forEach(o -> dataRowsIterationsMap.put((long) o.getIndex(),
                new NOIterationComparisonDataRow(String.valueOf(o.getIndex()),
                        localizedMessages.getComplexMessage(o.getReadabledName()), o.getIndex(), o.getFacilityData())));

        return exportCommonNOIterationTable(iterationsIdList, kpiMetricsIdList, metricOptions, sheetName,
                dataRowsIterationsMap, parameterUnitMap);
    }

    /**
     * Shared table builder for optimization and cost-to-serve runs. Unlike the aggregated
     * builders, it ignores aggregation type, and its sheet title has no suffix.
     */
    private byte[] exportCommonNOIterationTable(List<Long> iterationsIdList, List<String> kpiMetricsIdList,
                                                List<ApiKpiMetricResult> metricOptions, String sheetName,
                                                Map<Long, NOIterationComparisonDataRow> dataRowsIterationsMap,
                                                Map<String, String> parameterUnitMap) {
        metricOptions.forEach(apiKpiMetricResult -> {
            Long metricIndex = apiKpiMetricResult.getResultOptionId();
            String metricId = apiKpiMetricResult.getKpiMetricId();
            String metricUnit = apiKpiMetricResult.getUnit();

            if (kpiMetricsIdList.contains(metricId)) {
                String key = apiKpiMetricResult.getKpiMetricId();
                // Takes whichever value the results map yields first in its iteration order,
                // whatever its key. An empty map stores a bare Object placeholder instead.
                Object resultValue = apiKpiMetricResult.getResults().values().isEmpty()
                        ? new Object() : new ArrayList<>(apiKpiMetricResult.getResults().values()).get(0);

                parameterUnitMap.computeIfAbsent(metricId, k -> metricUnit);

                // Results whose option id has no row are ignored; putIfAbsent inside the row keeps
                // the first value per metric.
                dataRowsIterationsMap.computeIfPresent(metricIndex, (k, v) -> {
                    v.setValueByKey(key, resultValue);
                    return v;
                });
            }
        });

        List<Object> parametersName = new ArrayList<>();
        parametersName.add(Messages.ResultOptions_Iteration);
        kpiMetricsIdList.forEach(o -> parametersName.add(parameterUnitMap.containsKey(o)
                ? o + ", " + parameterUnitMap.get(o) : o));
        // The trailing column lists the iteration's facilities, filled from
        // getChangeStatesAsString.
        parametersName.add(Messages.ResultOptions_IncludedFacilities);
        List<List<Object>> parametersData = new ArrayList<>();

        // Rows appear in the requested order; ids absent from the run's results are skipped.
        for (Long iteration : iterationsIdList) {
            NOIterationComparisonDataRow dataRow = dataRowsIterationsMap.get(iteration);
            if (dataRow == null) {
                continue;
            }
            List<Object> parameters = new ArrayList<>();
            parameters.add(dataRow.getIterationName());

            for (String valId : kpiMetricsIdList) {
                Object value = dataRow.getValueByKey(valId);
                parameters.add(value);
            }
            parameters.add(dataRow.getChangeStatesAsString());

            parametersData.add(parameters);
        }
        return IterationsCompareExcelWriter
                .writeIterationsCompareTableDataToFile(parametersName, parametersData, sheetName, localizedMessages);
    }

    /**
     * Builds the cross-result table. It makes one KPI request covering all requested result ids,
     * groups the compare results by result id, and then creates one row per requested result that
     * still has a run.
     */
    private byte[] exportResultsComparisonTable(Long id, List<Long> resultsIdList, List<String> kpiMetricsIdList,
                                                String sheetName, String requestedUsername, Locale locale) {
        Map<Long, ResultComparisonDataRow> rcIdDataRowIterationsMap = new HashMap<>();
        Map<String, String> parameterUnitMap = new HashMap<>();

        ApiResultCompareRequest request = new ApiResultCompareRequest();
        // The request gets its own copy of the id list, so the caller's list is not shared with
        // the request.
        request.setResultRcIdList(new ArrayList<>(resultsIdList));

        // Grouping by result id means each run's metrics can be found directly by the requested id
        // below.
        Map<Long, List<ApiKpiMetricCompareResult>> resultMap = kpiService
                .getAllRcCompareResults(id, request, requestedUsername, locale).getCompareResults().stream()
                .collect(Collectors.groupingBy(ApiKpiMetricCompareResult::getResultRcId));

        for (Long reqRcId : resultsIdList) {
            IExperimentRun<?> experimentRun = runManager.getRunByRcId(reqRcId);
            // An id with no run gets no row and so is skipped again when the rows are emitted.
            if (experimentRun == null) {
                continue;
            }
            // A repeated id keeps the row created the first time.
            rcIdDataRowIterationsMap.putIfAbsent(reqRcId, new ResultComparisonDataRow(reqRcId, experimentRun.getName()));

            List<ApiKpiMetricCompareResult> mappedResult = resultMap.getOrDefault(reqRcId, new ArrayList<>());
            // A run with no compare results keeps its row, and every metric cell reads as the
            // empty value.
            if (mappedResult.isEmpty()) {
                continue;
            }
            for (ApiKpiMetricCompareResult apiMetric : mappedResult) {
                Long rcId = apiMetric.getResultRcId();
                String metricUnitName = apiMetric.getUnit();
                Double metricValue = apiMetric.getResult();
                String metricId = apiMetric.getKpiMetricId();

                if (!kpiMetricsIdList.contains(metricId)) {
                    continue;
                }

                String key = apiMetric.getKpiMetricId();
                // A null result becomes the empty value, so it looks the same as a metric that
                // never arrived.
                Object value = metricValue == null ? ResultComparisonDataRow.emptyValue : metricValue;

                parameterUnitMap.computeIfAbsent(metricId, k -> metricUnitName);

                // The group key equals the requested id, so this always hits the row created above
                // for reqRcId.
                rcIdDataRowIterationsMap.computeIfPresent(rcId, (k, v) -> {
                    v.setValueByKey(key, value);
                    return v;
                });
            }
        }

        // The header is the result label followed by the metric columns with optional ", unit";
        // unlike the iteration tables, there is no trailing column.
        List<Object> parametersName = new ArrayList<>();
        parametersName.add(Messages.ResultOptions_Result);
        kpiMetricsIdList.forEach(kpiMetricId -> parametersName.add(parameterUnitMap.containsKey(kpiMetricId)
                ? kpiMetricId + ", " + parameterUnitMap.get(kpiMetricId) : kpiMetricId));
        List<List<Object>> parametersData = new ArrayList<>();

        // A repeated requested id produces repeated rows that share the same data row.
        for (Long resultId : resultsIdList) {
            ResultComparisonDataRow dataRow = rcIdDataRowIterationsMap.get(resultId);
            if (dataRow == null) {
                continue;
            }
            List<Object> parameters = new ArrayList<>();
            parameters.add(dataRow.getResultName());

            for (String valId : kpiMetricsIdList) {
                Object value = dataRow.getValueByKey(valId);
                parameters.add(value);
            }
            parametersData.add(parameters);
        }
        return IterationsCompareExcelWriter
                .writeIterationsCompareTableDataToFile(parametersName, parametersData, sheetName, localizedMessages);
    }

    /**
     * Row holder for an optimization or cost-to-serve iteration. It maps metric id to value, keeps
     * the first value set for each key and reads missing keys as "".
     */
    @Getter
    private static class NOIterationComparisonDataRow {

        private final String resultOptionId;
        private final int resultIndex;
        private final String iterationName;
        private final List<FacilityData<?>> changeStates;
        private final Map<String, Object> values = new HashMap<>();

        public NOIterationComparisonDataRow(String resultOptionId, String iterationName,
                                            int resultIndex, List<FacilityData<?>> changeStates) {
            this.resultOptionId = resultOptionId;
            this.resultIndex = resultIndex;
            this.changeStates = changeStates;
            this.iterationName = iterationName;
        }

        public Object getValueByKey(String key) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            return "";
        }

        public void setValueByKey(String key, Object value) {
            values.putIfAbsent(key, value);
        }

        /**
         * Joins the facility names with ", ", for example "A, B"; a null list gives "" and an
         * empty list also gives "".
         */
        public String getChangeStatesAsString() {
            return changeStates != null
                    ? changeStates.stream().map(AFacilityData::getName).collect(Collectors.joining(", "))
                    : "";
        }
    }

    /**
     * Row holder for a variation iteration. The variations field receives the result description
     * from the builder; values keep the first write per metric id.
     */
    @Getter
    private static class VariationIterationComparisonDataRow {

        private final String resultOptionId;
        private final int resultIndex;
        private final String iterationName;
        private final String variations;
        private final Map<String, Object> values = new HashMap<>();

        public VariationIterationComparisonDataRow(String resultOptionId, String iterationName,
                                                   int resultIndex, String variations) {
            this.resultOptionId = resultOptionId;
            this.resultIndex = resultIndex;
            this.variations = variations;
            this.iterationName = iterationName;
        }

        /**
         * A metric never set for this row reads as "", which leaves a blank cell.
         */
        public Object getValueByKey(String key) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            return "";
        }

        public void setValueByKey(String key, Object value) {
            values.putIfAbsent(key, value);
        }
    }

    /**
     * Row holder for a comparison iteration, shaped the same as the variation holder; variations
     * holds the result description.
     */
    @Getter
    private static class ComparisonIterationComparisonDataRow {

        private final String resultOptionId;
        private final int resultIndex;
        private final String iterationName;
        private final String variations;
        private final Map<String, Object> values = new HashMap<>();

        public ComparisonIterationComparisonDataRow(String resultOptionId, String iterationName,
                                                    int resultIndex, String variations) {
            this.resultOptionId = resultOptionId;
            this.resultIndex = resultIndex;
            this.variations = variations;
            this.iterationName = iterationName;
        }

        public Object getValueByKey(String key) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            return "";
        }

        /**
         * putIfAbsent means a later value for the same metric id is ignored.
         */
        public void setValueByKey(String key, Object value) {
            values.putIfAbsent(key, value);
        }
    }

    /**
     * Row holder for one result in the cross-result table, named after the run.
     */
    @Getter
    private static class ResultComparisonDataRow {

        /**
         * Shared "" used both for null metric results and for metrics never set on the row.
         */
        public static final Object emptyValue = "";
        private final Long resultRcId;
        private final String resultName;
        private final Map<String, Object> values = new HashMap<>();

        public ResultComparisonDataRow(Long resultRcId, String resultName) {
            this.resultRcId = resultRcId;
            this.resultName = resultName;
        }

        public Object getValueByKey(String key) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            return emptyValue;
        }

        public void setValueByKey(String key, Object value) {
            values.putIfAbsent(key, value);
        }
    }
}
