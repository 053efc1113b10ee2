/*
 * Serves the result options of experiment runs: a paged, filterable and sortable table of
 * network-optimization iterations, per-result facility lists for several run kinds, two sets of
 * display preferences stored on a run configuration, and two compare-table exports. A table
 * request passes through ensureNetworkOptimizationExperimentType, then each result becomes a
 * FilterableAndSortableResult, the rows are filtered and sorted, and skip/take slices the list.
 * Statistic column ids come from StringUtilities.generateId in the metadata, in filtering and
 * sorting, and in the default data overload, so these ids line up. Preference updates run a
 * command through the experiment manager, log any exception instead of throwing it, and then read
 * the preferences back from the configuration object.
 */
package com.garlania.service.services;

import com.garlania.data.SimpleEntity;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.IResultComparePreferences;
import com.garlania.data.experiment.IResultOptionsPreferences;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.options.ResultComparePreferences;
import com.garlania.data.options.ResultOptionsPreferences;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiResultOptionsRequest;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.map.ApiFacilityLabel;
import com.garlania.service.api.map.FacilityLabelType;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.api.result.ApiResultComparePreferences;
import com.garlania.service.api.result.ApiResultOption;
import com.garlania.service.api.result.ApiResultOptionExportRequest;
import com.garlania.service.api.result.ApiResultOptionsPreferences;
import com.garlania.service.api.table.ApiResultCompareExportRequest;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StringUtils;
import com.garlania.service.business.command.kpi.ResultCompareSettingsChangeCommand;
import com.garlania.service.business.command.kpi.ResultOptionsSettingsChangeCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.services.helpers.IterationsCompareExportHelper;
import com.garlania.service.services.kpi.KPIService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ResultOptionsService {

	/**
	 * Fixed column id for the result index. The data rows, the sort lookup and the filter lookup
	 * all compare against it.
	 */
	public static final String ID_COLUMN = "id";
	/**
	 * Fixed column id for the facility-name text that serves as each row's description.
	 */
	public static final String DESCRIPTION_COLUMN = "description";
	/**
	 * Orders rows by result index. sortRows appends it as the last tiebreaker, so equal keys still
	 * come out in a stable order.
	 */
	public static final Comparator<FilterableAndSortableResult> DEFAULT_COMPARATOR = Comparator
			.comparing(FilterableAndSortableResult::getIndex);
	/**
	 * Collaborators come in through the constructor and are only read afterwards.
	 */
	private final RunManager runManager;
	private final ScenarioManager scenarioManager;
	private final ExperimentManager experimentManager;
	private final IAlxMessageSource messageSource;
	private final KPIService kpiService;
	private final MapService mapService;
	private final KpiMetricToApiMapper kpiMetricToApiMapper;

	public ResultOptionsService(RunManager runManager, ScenarioManager scenarioManager,
			ExperimentManager experimentManager, IAlxMessageSource messageSource, KPIService kpiService,
			MapService mapService, KpiMetricToApiMapper kpiMetricToApiMapper) {
		this.runManager = runManager;
		this.scenarioManager = scenarioManager;
		this.experimentManager = experimentManager;
		this.messageSource = messageSource;
		this.kpiService = kpiService;
		this.mapService = mapService;
		this.kpiMetricToApiMapper = kpiMetricToApiMapper;
	}

	/**
	 * Builds the table columns: a description column first, then one DOUBLE_EDITOR column per
	 * collected statistic, in the run's order. Every column here has filterable and sortable set
	 * to false. It throws a conflict through ensureNetworkOptimizationExperimentType when the run
	 * is not network optimization.
	 */
	public ApiChartMetadata getResultOptionsMetadata(long rcId) {
		OptimizationRun noRun = ensureNetworkOptimizationExperimentType(runManager.getRunByRcId(rcId));
		ApiChartMetadata chartMetadata = new ApiChartMetadata();
		chartMetadata.id = "result_options";
		chartMetadata.name = Messages.ChartService_Result_options;
		chartMetadata.type = ApiChartType.TABLE;
		chartMetadata.properties = new ArrayList<>();

		ApiChartMetadata.ApiPropertyMetadata description = new ApiChartMetadata.ApiPropertyMetadata();
		description.filterable = false;
		description.sortable = false;

		// The property is added before its id and name are set. This works because the list holds
		// the same object that is filled in below.
		chartMetadata.properties.add(description);

		description.id = DESCRIPTION_COLUMN;
		description.name = Messages.ChartService_Description;

		for (String statName : noRun.getCollectingStatisticsNames()) {
			ApiChartMetadata.ApiPropertyMetadata statProperty = new ApiChartMetadata.ApiPropertyMetadata();
			chartMetadata.properties.add(statProperty);

			// The column id is derived from the statistic name with generateId, the same function
			// filterAndSortRows uses. That is what lets a sort or filter request name this column.
			statProperty.id = StringUtilities.generateId(statName);
			statProperty.name = statName;
			statProperty.editor = EditorEnum.DOUBLE_EDITOR;
			statProperty.filterable = false;
			statProperty.sortable = false;
		}

		return chartMetadata;
	}

	/**
	 * Default overload that uses generateId for the statistic cell ids, so the cells match the
	 * property ids from getResultOptionsMetadata.
	 */
	public ApiTableChartData getResultOptionsData(long rcId, int skip, int take, ApiResultOptionsRequest request,
			Locale locale) {
		return getResultOptionsData(rcId, skip, take, request, locale, StringUtilities::generateId);
	}

	/**
	 * Picks the result list by the concrete run class and maps it to API options. A missing run is
	 * logged as a warning and an unrecognised run class falls through, and both give an empty
	 * list. Other exceptions propagate.
	 */
	public List<ApiResultOption> getResultOptions(long rcId, Locale locale) {
		try {
			IExperimentRun<?> run = runManager.getRunByRcId(rcId);
			if (run instanceof OptimizationRun) {
				List<NetworkOptimizationResult> resultOptions = ((OptimizationRun) run).getResults();
				return mapToApiResultOptions(run, resultOptions, locale);
			} else if (run instanceof VariationRun) {
				List<VariationResult> resultOptions = ((VariationRun) run).getResults();
				return mapToApiResultOptions(run, resultOptions, locale);
			} else if (run instanceof ComparisonRun) {
				List<VariationResult> resultOptions = ((ComparisonRun) run).getResults();
				return mapToApiResultOptions(run, resultOptions, locale);
			} else if (run instanceof CostToServeRun) {
				List<CostToServeResult> resultOptions = ((CostToServeRun) run).getResults();
				return mapToApiResultOptions(run, resultOptions, locale);
			}
		} catch (ManagerException.ElementNotFoundException e) {
			log.warn(e.getMessage());
		}

		return Collections.emptyList();
	}

	/**
	 * ExperimentType.valueOf runs outside the try, so an unknown type name throws
	 * IllegalArgumentException to the caller. A configuration without result-options preferences
	 * skips the update and returns the empty preferences.
	 */
	@Transactional
	public ApiResultOptionsPreferences updateResultOptionsPreferences(long scenarioId, String type,
			ApiResultOptionsPreferences apiPreferences, String requestedUsername) {
		Scenario scenario = scenarioManager.getScenario(scenarioId);
		IExperimentData rc = experimentManager.getRunConfiguration(scenario, ExperimentType.valueOf(type));

		if (rc instanceof IResultOptionsPreferences rcWithPreferences) {
			try {
				ResultOptionsPreferences newPreferences = mapApiPreferencesToPreferences(apiPreferences);

				ResultOptionsSettingsChangeCommand command = new ResultOptionsSettingsChangeCommand(
						experimentManager, rc.getId(), scenario.getScenarioId(), newPreferences);
				// Any exception from mapping or executing the command is caught and logged only.
				// The method still goes on to return the preferences the configuration currently
				// holds.
				experimentManager.execute(command, requestedUsername);
			} catch (Exception e) {
				log.error("Error while update result options preferences for scenario {} and type {}: {}", scenarioId,
						type, e.getMessage());
			}

			// Reads the preferences from the configuration object fetched before the command ran.
			// A null value falls through to the empty result below.
			ResultOptionsPreferences preferences = rcWithPreferences.getPreferences();
			if (preferences != null) {
				return mapPreferencesToApiPreferences(preferences);
			}
		}

		return ApiResultOptionsPreferences.empty(scenarioId);
	}

	/**
	 * Read-only lookup that falls back to empty preferences when the configuration lacks them or
	 * holds null.
	 */
	@Transactional(readOnly = true)
	public ApiResultOptionsPreferences getResultOptionsPreferences(long scenarioId, String type) {
		Scenario scenario = scenarioManager.getScenario(scenarioId);
		IExperimentData rc = experimentManager.getRunConfiguration(scenario, ExperimentType.valueOf(type));

		ResultOptionsPreferences preferences = null;
		if (rc instanceof IResultOptionsPreferences rcWithPreferences) {
			preferences = rcWithPreferences.getPreferences();
		}

		return preferences != null ? mapPreferencesToApiPreferences(preferences)
				: ApiResultOptionsPreferences.empty(scenarioId);
	}

	/**
	 * Copies the nine preference fields one to one. A new field must be added here and in
	 * mapApiPreferencesToPreferences, or it is lost on one side of the round trip.
	 */
	private ApiResultOptionsPreferences mapPreferencesToApiPreferences(ResultOptionsPreferences preferences) {
		return ApiResultOptionsPreferences.builder()
				.scenarioId(preferences.getScenarioId())
				.experimentType(preferences.getExperimentType())
				.aggregationType(preferences.getAggregationType())
				.kpiMetricIdForSorting(preferences.getKpiMetricIdForSorting())
				.resultId(preferences.getResultId())
				.sortOrder(preferences.getSortOrder())
				.facilityIdList(preferences.getFacilityIdList())
				.visibleResultOptionIds(preferences.getVisibleResultOptionIds())
				.isSyncWithRo(preferences.getIsSyncWithRo())
				.build();
	}

	/**
	 * Mirror of mapPreferencesToApiPreferences with the same nine fields.
	 */
	private ResultOptionsPreferences mapApiPreferencesToPreferences(ApiResultOptionsPreferences apiPreferences) {
		return ResultOptionsPreferences.builder()
				.scenarioId(apiPreferences.getScenarioId())
				.experimentType(apiPreferences.getExperimentType())
				.aggregationType(apiPreferences.getAggregationType())
				.kpiMetricIdForSorting(apiPreferences.getKpiMetricIdForSorting())
				.resultId(apiPreferences.getResultId())
				.sortOrder(apiPreferences.getSortOrder())
				.facilityIdList(apiPreferences.getFacilityIdList())
				.visibleResultOptionIds(apiPreferences.getVisibleResultOptionIds())
				.isSyncWithRo(apiPreferences.getIsSyncWithRo())
				.build();
	}

	private <T extends AbstractOptimizationResult<?>> List<ApiResultOption> mapToApiResultOptions(IExperimentRun<?> run,
			List<T> results, Locale locale) {
		// One LocalizedMessages instance is built per call and shared by every result in the list.
		LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
		return results.stream().map((o) -> mapToApiResultOption(run, o, localizedMessages)).collect(Collectors.toList());
	}

	/**
	 * The name is the localized readable name and the id is the result index. Cost-to-serve and
	 * network-optimization results also get included and excluded facility lists. Variation
	 * results get a description and, for comparison runs, the id of the compared scenario.
	 */
	private ApiResultOption mapToApiResultOption(IExperimentRun<?> run, @NotNull AbstractOptimizationResult<?> result,
			LocalizedMessages localizedMessages) {
		ApiResultOption apiResultOption = ApiResultOption.builder()
				.name(localizedMessages.getComplexMessage(result.getReadabledName())).id(result.getIndex()).build();

		if (result instanceof CostToServeResult costToServeResult) {
			commonNoResultToApiResultOption(costToServeResult.getExperimentData().getId(), costToServeResult.getIndex(),
					apiResultOption, run);
		} else if (result instanceof NetworkOptimizationResult networkOptimizationResult) {
			commonNoResultToApiResultOption(networkOptimizationResult.getExperimentData().getId(),
					networkOptimizationResult.getIndex(), apiResultOption, run);
		} else if (result instanceof VariationResult variationResult) {
			// A null description becomes "", so the scenario-name lookup below never receives
			// null.
			String description = variationResult.getDescription() != null ? variationResult.getDescription() : "";

			apiResultOption.setDescription(description);

			// Checking if IVariator is ScenarioVariator in order to get Scenario ids for
			// VariationResults' names
			if (run != null
					&& run.getExperimentData() instanceof ComparisonExperimentData comparisonExperimentData) {
				try {
					IVariator<?> variator = comparisonExperimentData.getVariation().getVariator();
					if (variator instanceof ScenarioVariator scenarioVariator) {
						// Collectors.toMap throws IllegalStateException on two scenarios with the
						// same name. The catch below logs that, and cmpScenarioId stays unset.
						Map<String, Long> variationsMap = scenarioVariator.getValues().stream()
								.collect(Collectors.toMap(Scenario::getName, SimpleEntity::getId));
						// Example: description "Base" and a varied scenario named "Base" with id
						// 42 give cmpScenarioId "42". A description that matches no scenario name
						// leaves the field unset.
						if (!variationsMap.isEmpty() && variationsMap.containsKey(description)) {
							Long scenarioId = variationsMap.get(description);
							apiResultOption.setCmpScenarioId(String.valueOf(scenarioId));
						}
					}
				} catch (Exception e) {
					log.error("Cannot get variation scenarios from comparison experiment data: {}", e.getMessage());
				}
			}
		}

		return apiResultOption;
	}

	/**
	 * Included facilities are the map labels for this configuration and result index in
	 * SCENARIO_DATA mode, minus customer labels. Excluded facilities are the scenario's sites and
	 * suppliers whose ids are not among the included ones. Example: sites 1 and 2, supplier 3,
	 * labels for 1 and 3 give included {1, 3} and excluded {2}. The run must be non-null because
	 * its scenario is read.
	 */
	public void commonNoResultToApiResultOption(long rcId, int resultIndex, ApiResultOption apiResultOption,
			IExperimentRun<?> run) {
		Set<ApiFacilityLabel> includedFacilitiesList = mapService
				.getFacilityLabelsForRunConfigurationFiltered(rcId, resultIndex, null, MapMode.SCENARIO_DATA).stream()
				.filter(f -> !FacilityLabelType.CUSTOMER.equals(f.type)).collect(Collectors.toSet());

		// Because the labels are collected into a Set, the order of both lists follows the set,
		// not the map service.
		List<Long> includedFacilitiesIdList = includedFacilitiesList.stream().map(o -> o.id).toList();

		List<ApiIdNameObject> includedFacilities = includedFacilitiesList.stream()
				.map(o -> new ApiIdNameObject(String.valueOf(o.id), o.name)).toList();
		apiResultOption.setIncludedFacilityList(includedFacilities);

		Scenario scenario = run.getScenario();
		// Sites are listed before suppliers, and the excluded list keeps that order.
		ArrayList<FacilityData<?>> allFacilities = new ArrayList<>(scenario.getSites());
		allFacilities.addAll(scenario.getSuppliers());
		List<ApiIdNameObject> excludedFacilities = allFacilities.stream()
				.filter(o -> !includedFacilitiesIdList.contains(o.getId()))
				.map(o -> new ApiIdNameObject(String.valueOf(o.getId()), o.getName())).toList();
		apiResultOption.setExcludedFacilityList(excludedFacilities);
	}

	/**
	 * Filters and sorts every result, then emits the rows from skip up to min(skip + take, size).
	 * Example: with 25 results, skip 20 and take 10 give rows 20 to 24, with totalEntityCount 25.
	 * When skip is at or past the size, the loop does not run and the row list is empty.
	 */
	public ApiTableChartData getResultOptionsData(long rcId, int skip, int take, ApiResultOptionsRequest request,
			Locale locale, @NotNull Function<String, String> idFunction) {
		OptimizationRun noRun = ensureNetworkOptimizationExperimentType(runManager.getRunByRcId(rcId));

		// Filtering and sorting always match column ids produced by generateId, even when
		// idFunction differs. Only the output cell ids use idFunction.
		List<FilterableAndSortableResult> results = filterAndSortRows(noRun, request.tableProperties, locale);

		ArrayList<ApiTableChartData.Row> entityList = new ArrayList<>();
		int to = Math.min(skip + take, results.size());
		for (int i = skip; i < to; i++) {
			FilterableAndSortableResult result = results.get(i);

			ArrayList<ApiTableChartData.Cell> propertiesList = new ArrayList<>();
			// The id cell holds the result's own index. The row key below is the row's position in
			// the sorted list.
			propertiesList.add(new ApiTableChartData.Cell(ID_COLUMN, result.getIndex()));
			propertiesList.add(new ApiTableChartData.Cell(DESCRIPTION_COLUMN, result.getDescription()));

			List<String> collectingStatisticsNames = noRun.getCollectingStatisticsNames();
			for (int j = 0; j < collectingStatisticsNames.size(); j++) {
				// The cell for statistic j reads values[j]. The result values must be in the same
				// order as the collected statistic names.
				propertiesList.add(
						new ApiTableChartData.Cell(idFunction.apply(collectingStatisticsNames.get(j)), result.getObjectiveValue(j)));
			}
			entityList.add(new ApiTableChartData.Row(propertiesList, Long.valueOf(i)));

		}

		ApiTableChartData chartData = new ApiTableChartData();
		chartData.totalEntityCount = results.size();
		chartData.entityList = entityList;
		return chartData;
	}

	private List<FilterableAndSortableResult> filterAndSortRows(OptimizationRun run,
			ApiResultOptionsRequest.ApiResultOptionsProperties tableProperties, Locale locale) {

		// Statistic ids are built once per request. A column's position in this list is its index
		// into each row's values.
		List<String> statNames = run.getCollectingStatisticsNames().stream().map(StringUtilities::generateId)
				.collect(Collectors.toList());

		Stream<FilterableAndSortableResult> results = run.getResults().stream()
				.map((r) -> mapToFilterableAndSortable(r, locale));

		// Filtering runs before sorting, so only the remaining rows are compared.
		return sortRows(filterRows(results, tableProperties.filterList, statNames), tableProperties.sortList, statNames)
				.collect(Collectors.toList());
	}

	/**
	 * Each requested sort becomes a comparator, and sorts on unknown columns are dropped. The rest
	 * are chained in request order, with the index comparator last. Example: sorts [statA desc,
	 * description] give statA descending, then description ascending, then index ascending. With
	 * no usable sort, rows come out in index order.
	 */
	@NotNull
	private Stream<FilterableAndSortableResult> sortRows(Stream<FilterableAndSortableResult> results,
			List<ApiResultOptionsRequest.ApiResultOptionsProperties.Sort> sortProperties, List<String> statNames) {
		Comparator<FilterableAndSortableResult> comparator = (sortProperties != null ? sortProperties
				: Collections.<ApiResultOptionsRequest.ApiResultOptionsProperties.Sort>emptyList()).stream()
				.map((s) -> {
					String columnId = s.property;
					Comparator<FilterableAndSortableResult> resultComparator = getNetworkOptimizationResultComparator(
							columnId, statNames);
					// Only that one key is reversed. The keys chained after it and the index
					// tiebreaker stay ascending.
					if (resultComparator != null && s.isDesc) {
						resultComparator = resultComparator.reversed();
					}
					return resultComparator;
				}).filter(Objects::nonNull).reduce(Comparator::thenComparing)
				.map(c -> c.thenComparing(DEFAULT_COMPARATOR)).orElse(DEFAULT_COMPARATOR);

		return results.sorted(comparator);
	}

	/**
	 * Returns null for a column that is neither id, description nor a known statistic id, which
	 * tells sortRows to skip it.
	 */
	@Nullable
	private Comparator<FilterableAndSortableResult> getNetworkOptimizationResultComparator(String columnId,
			List<String> statNames) {
		if (ID_COLUMN.equals(columnId)) {
			return Comparator.<FilterableAndSortableResult, Integer>comparing(
					FilterableAndSortableResult::getIndex);
		}

		if (DESCRIPTION_COLUMN.equals(columnId)) {
			// Uses natural String order, which is case-sensitive. The description comes from
			// getFacilityNames, which returns at least "".
			return Comparator.comparing(FilterableAndSortableResult::getDescription);
		}

		int statIndex = statNames.indexOf(columnId);
		if (statIndex < 0) {
			return null;
		} else {
			return Comparator.comparing(nor -> nor.getObjectiveValue(statIndex));
		}
	}

	/**
	 * A row is kept only if it passes every filter, so filters combine with AND. A null or empty
	 * filter list leaves the stream unchanged.
	 */
	@NotNull
	private Stream<FilterableAndSortableResult> filterRows(Stream<FilterableAndSortableResult> results,
			List<ApiResultOptionsRequest.ApiResultOptionsProperties.Filter> filteredProperties,
			List<String> statNames) {
		if (filteredProperties != null && !filteredProperties.isEmpty()) {
			return results.filter((row) -> filteredProperties.stream()
					.allMatch(fp -> this.filterRow(row, statNames, fp.columnId, fp.filter)));
		} else {
			return results;
		}
	}

	private boolean filterRow(FilterableAndSortableResult row, List<String> statNames, String columnId, String filter) {
		// The id column cannot be filtered on, so any filter on it lets every row through.
		if (ID_COLUMN.equals(columnId)) {
			return true;
		}

		String value = filter.trim();

		if (DESCRIPTION_COLUMN.equals(columnId)) {
			String description = row.getDescription();

			// A quoted value means an exact, case-sensitive match on the text inside the quotes.
			// An unquoted value is a case-insensitive substring match.
			if (StringUtils.isSurroundedWithQuotes(value)) {
				return description.equals(StringUtils.removeFirstAndLastQuotes(value));
			} else {
				return description.toLowerCase().contains(value.toLowerCase());
			}
		} else {
			int statIndex = statNames.indexOf(columnId);
			// A filter on an unknown column lets every row through instead of dropping rows.
			if (statIndex < 0) {
				return true;
			}

			double objectiveValue = row.getObjectiveValue(statIndex);

			try {
				// The two-character operators are tested before ">" and "<", so "<=5" is not read
				// as "<" with the number "=5". Example: " >=10 " is trimmed to ">=10", and a value
				// of 12.5 passes. Double.parseDouble also ignores spaces after the operator.
				if (value.startsWith("=")) {
					// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
					// unlike ==.
					return Double.compare(Double.parseDouble(value.substring(1)), objectiveValue) == 0;
				} else if (value.startsWith("<=")) {
					return objectiveValue <= Double.parseDouble(value.substring(2));
				} else if (value.startsWith(">=")) {
					return objectiveValue >= Double.parseDouble(value.substring(2));
				} else if (value.startsWith(">")) {
					return objectiveValue > Double.parseDouble(value.substring(1));
				} else if (value.startsWith("<")) {
					return objectiveValue < Double.parseDouble(value.substring(1));
				} else {
					// With no operator the filter is an exact numeric match.
					return Double.compare(Double.parseDouble(value), objectiveValue) == 0;
				}
			} catch (NumberFormatException ex) {
				// A filter that is not a number excludes the row instead of failing the request.
				return false;
			}
		}
	}

	/**
	 * Throws a conflict when the experiment type is not NETWORK_OPTIMIZATION. It throws an
	 * internal error when the type matches but the run object is not an OptimizationRun.
	 */
	private OptimizationRun ensureNetworkOptimizationExperimentType(IExperimentRun<?> run) {
		ExperimentType type = run.getExperimentData().getType();
		ManagerException.throwConflictIf(type != ExperimentType.NETWORK_OPTIMIZATION,
				Messages.ChartService_No_table_Result_Options_found_for + " " + type);

		if (run instanceof OptimizationRun) {
			return (OptimizationRun) run;
		}

		throw new ManagerException.InternalException("Run has NO type but can not be cast");
	}

	/**
	 * The row description is the facility-name string, and the values array holds one entry per
	 * collected statistic.
	 */
	private FilterableAndSortableResult mapToFilterableAndSortable(NetworkOptimizationResult result, Locale locale) {
		return new FilterableAndSortableResult(result.getIndex(), getFacilityNames(result, locale),
				result.getResultValues());
	}

	/**
	 * Holds the index, description and statistic values of one result for filtering, sorting and
	 * paging. The constructor keeps the given array reference as it is.
	 */
	private static class FilterableAndSortableResult {
		private final int index;
		private final String description;
		private final Double[] values;

		private FilterableAndSortableResult(int index, String description, Double[] values) {
			this.index = index;
			this.description = description;
			this.values = values;
		}

		public int getIndex() {
			return index;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Unboxes values[index] to a primitive double.
		 */
		public double getObjectiveValue(int index) {
			return values[index];
		}
	}

	/**
	 * An empty facility list gives "" with no prefix. Otherwise the facility names are joined with
	 * ", " and, unless the index is -1, prefixed with the iteration label and the index plus one.
	 * Example: index 0 with facilities A and B gives "<Iteration label> 1: A, B". Index -1 gives
	 * "A, B".
	 */
	public String getFacilityNames(OptimizationResultCommon result, Locale locale) {
		List<FacilityData<?>> facilityDataList = result.getFacilityData();
		if (facilityDataList.isEmpty()) {
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();
		if (-1 != result.getIndex()) {
			stringBuilder.append(messageSource.getMessage(Messages.NetworkOptimizationResult_Iteration, locale)).append(" ")
					// internally iteration id is started from 0, but in UI - from 1
					.append(result.getIndex() + 1).append(": ");
		}

		stringBuilder.append(facilityDataList.stream().map(AFacilityData::getName).collect(Collectors.joining(", ")));

		return stringBuilder.toString();
	}

	/**
	 * A new helper is built per call with messages for the request locale. The iterations compare
	 * export and its result pair come back from the helper unchanged.
	 */
	@Transactional(readOnly = true)
	public Pair<String, byte[]> exportNOIterationsComparePage(long rcId, ApiResultOptionExportRequest exportRequest,
			String requestedUsername, Locale locale) {
		long resultId = exportRequest.getResultRcId();
		List<Long> iterationsIdList = exportRequest.getResultOptionIdList();
		List<String> kpiMetricsIdList = exportRequest.getKpiMetricsIdList();
		IterationsCompareExportHelper iterationsCompareExportHelper = new IterationsCompareExportHelper(runManager,
				kpiService, experimentManager, kpiMetricToApiMapper, new LocalizedMessages(locale, messageSource));

		return iterationsCompareExportHelper.exportIterationsCompareTable(rcId, resultId, iterationsIdList,
				kpiMetricsIdList, requestedUsername, locale);
	}

	/**
	 * Same setup as exportNOIterationsComparePage, but it compares a list of result configurations
	 * instead of iterations of one result.
	 */
	@Transactional(readOnly = true)
	public Pair<String, byte[]> exportResultsCompareTable(long rcId, ApiResultCompareExportRequest exportRequest,
			String requestedUsername, Locale locale) {
		List<Long> resultsIdList = exportRequest.getResultRcIdList();
		List<String> kpiMetricsIdList = exportRequest.getKpiMetricsIdList();
		IterationsCompareExportHelper iterationsCompareExportHelper = new IterationsCompareExportHelper(runManager,
				kpiService, experimentManager, kpiMetricToApiMapper, new LocalizedMessages(locale, messageSource));
		return iterationsCompareExportHelper.exportResultsCompareTable(rcId, resultsIdList, kpiMetricsIdList,
				requestedUsername, locale);
	}

	/**
	 * The scenario is read before the type check. A configuration without compare preferences
	 * returns the empty value for rcId.
	 */
	@Transactional
	public ApiResultComparePreferences updateResultComparePreferences(long rcId,
			ApiResultComparePreferences apiPreferences, String requestedUsername) {
		IExperimentData rc = experimentManager.getRC(rcId);
		final var scenario = rc.getScenario();
		if (rc instanceof IResultComparePreferences rcWithPreferences) {
			try {
				ResultComparePreferences newPreferences = mapApiPreferencesToComparePreferences(apiPreferences);
				ResultCompareSettingsChangeCommand command = new ResultCompareSettingsChangeCommand(
						experimentManager, rc.getId(), scenario.getScenarioId(), newPreferences);
				// Command failures are logged and swallowed. The preferences read back below
				// decide the response.
				experimentManager.execute(command, requestedUsername);
			} catch (Exception e) {
				log.error("Error while update result options preferences for scenario {} : {}",
						scenario.getScenarioId(),
						e.getMessage());
			}

			ResultComparePreferences preferences = rcWithPreferences.getComparePreferences();
			if (preferences != null) {
				return mapComparePreferencesToApiPreferences(preferences, rcId);
			}
		}

		return ApiResultComparePreferences.empty(rcId);
	}

	/**
	 * Read-only lookup that returns the empty value for rcId when the configuration has no compare
	 * preferences or holds null.
	 */
	@Transactional(readOnly = true)
	public ApiResultComparePreferences getResultComparePreferences(long rcId, Locale locale) {
		IExperimentData rc = experimentManager.getRC(rcId);

		ResultComparePreferences preferences = null;
		if (rc instanceof IResultComparePreferences rcWithPreferences) {
			preferences = rcWithPreferences.getComparePreferences();
		}

		return preferences != null ? mapComparePreferencesToApiPreferences(preferences, rcId)
				: ApiResultComparePreferences.empty(rcId);
	}

	/**
	 * Only the aggregation type and visible option ids are carried over. The id is the
	 * configuration id as a string.
	 */
	private ApiResultComparePreferences mapComparePreferencesToApiPreferences(ResultComparePreferences preferences,
			long rcId) {
		return ApiResultComparePreferences.builder()
				.aggregationType(preferences.getAggregationType())
				.id(String.valueOf(rcId))
				.visibleResultOptionIds(preferences.getVisibleResultOptionIds())
				.build();
	}

	/**
	 * The id field of the API object is not read on the way in, because the target configuration
	 * comes from the rcId path argument.
	 */
	private ResultComparePreferences mapApiPreferencesToComparePreferences(
			ApiResultComparePreferences apiPreferences) {
		return ResultComparePreferences.builder()
				.aggregationType(apiPreferences.getAggregationType())
				.visibleResultOptionIds(apiPreferences.getVisibleResultOptionIds())
				.build();
	}
}
