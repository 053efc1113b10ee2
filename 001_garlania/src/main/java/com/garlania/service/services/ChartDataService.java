/*
 * Serves graph data, table data, table headers and aggregated table totals for the charts of a
 * prototype experiment identified by rcId. Each public entry point first chooses a statistics
 * container: the live container of a running or paused executor, the container of the stored run,
 * or a preview container that falls back to dummy data. It then registers the ChartData with that
 * container and passes it to the graph or table helpers. When grouping mode is on, table requests
 * save a GroupingTemplate on the ChartData. The next request's template is compared with it to
 * decide whether grouped rows come from the GroupingTableManager cache or are rebuilt. Chart
 * definitions are loaded by id through ChartRepository, with a chart type check on every load.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.project.table.SortOrder;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.template.grouping.GroupingAggregation;
import com.garlania.data.statistics.template.grouping.GroupingFilter;
import com.garlania.data.statistics.template.grouping.GroupingObject;
import com.garlania.data.statistics.template.grouping.GroupingSort;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiChartPreviewDataRequest;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.ApiTableChartData.Row;
import com.garlania.service.api.charts.grouping.AggregationType;
import com.garlania.service.api.charts.grouping.ApiIdValueObject;
import com.garlania.service.api.charts.grouping.GroupedTableCache;
import com.garlania.service.api.table.Aggregation;
import com.garlania.service.api.table.ApiTableCollapseGroupRequest;
import com.garlania.service.api.table.ApiTablePreferencesResponse;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.state.GenericState;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.repository.rc.ChartRepository;
import com.garlania.service.services.GroupingTableService.GroupsPrepareParameters;
import com.garlania.service.services.TableHelper.ColumnMeta;
import com.garlania.service.services.grouping.GroupedTable;
import com.garlania.service.services.grouping.GroupingTableParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@SuppressWarnings("java:S112")
public class ChartDataService
{
	/**
	 * Row cap for preview tables: the preview path requests rows from skip 0 with take 30 and then
	 * clips totalEntityCount to 30. A 120-row result is reported as 30 rows, while a 12-row result
	 * stays at 12.
	 */
	private static final int PREVIEW_MAX_LINES = 30;
	private final RunManager runManager;
	private final ChartDataPreviewServiceHelper chartDataPreviewServiceHelper;
	private final IAlxMessageSource messageSource;
	private final ChartRepository chartRepository;
	private final ExperimentManager experimentManager;
	private final ContainerStatisticsManager containerStatisticsManager;
	/**
	 * Read from the property alx.charts.show-preview-on-rc-prototype-dashboard, which defaults to
	 * false. When no stored run exists, true makes the persistable graph and table methods build
	 * their data from the preview container. With false they return a chart holding only its id
	 * and type.
	 */
	private final boolean showPreviewOnRcPrototypeDashboard;
	private final ExecutionService executionService;
	private final ChartDataServiceCustomTableHelper customTableHelper;
	/**
	 * Keyed by chart id; only groupAndAggregate reads or writes it.
	 */
	private final Map<Long, GroupingTableParameters> collapsedTableGroups = new HashMap<>();
	private final GroupingTableManager groupingTableManager;
	private final ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper;
	private final GroupingTableService groupingTableService;

	public ChartDataService(RunManager runManager, ChartDataPreviewServiceHelper chartDataPreviewServiceHelper, IAlxMessageSource messageSource, ChartRepository chartRepository, ExperimentManager experimentManager, ContainerStatisticsManager containerStatisticsManager, @Value("${alx.charts.show-preview-on-rc-prototype-dashboard:false}") boolean showPreviewOnRcPrototypeDashboard, ExecutionService executionService, GroupingTableManager groupingTableManager, ChartDataServiceCustomGraphHelper chartDataServiceCustomGraphHelper, GroupingTableService groupingTableService, ChartDataServiceCustomTableHelper customTableHelper)
	{
		this.runManager = runManager;
		this.chartDataPreviewServiceHelper = chartDataPreviewServiceHelper;
		this.messageSource = messageSource;
		this.chartRepository = chartRepository;
		this.experimentManager = experimentManager;
		this.containerStatisticsManager = containerStatisticsManager;
		this.showPreviewOnRcPrototypeDashboard = showPreviewOnRcPrototypeDashboard;
		this.executionService = executionService;
		this.groupingTableManager = groupingTableManager;
		this.chartDataServiceCustomGraphHelper = chartDataServiceCustomGraphHelper;
		this.groupingTableService = groupingTableService;
		this.customTableHelper = customTableHelper;
	}

	/**
	 * Retrieves metadata (i.e. table headers) for live table chart data preview operation for a given experiment.
	 *
	 * @param rcId    id of a prototype experiment.
	 * @param request parameters of the chart data preview request.
	 * @return table headers for the table chart data preview dialog.
	 * @throws ManagerException.ElementNotFoundException            when a chart, statistics, or experiment with a given id does not exist.
	 */
	@Transactional(readOnly = true)
	public ApiChartMetadata getTableChartDataPreviewMetadata(long rcId, ApiChartPreviewDataRequest request)
	{
		// The temporary chart is built from the request rather than loaded, so its id is 0 and its
		// type may have been switched to CUSTOM_TABLE by buildTempChartData.
		val data = experimentManager.getRC(rcId);
		val chartData = buildTempChartData(request, data);
		// A custom-table preview over more than one statistic gets an empty metadata object
		// instead of headers; with exactly one statistic it goes on to normal header building.
		if(chartData.getChartType() == ChartType.CUSTOM_TABLE)
		{
			if(chartData.getStatistics().size() > 1)
			{
				return new ApiChartMetadata();
			}
		}
		val apiChartMetadata = getApiChartMetadata(rcId, chartData);
		// Preview headers are display only. After mapColumnToApiView has set each column's
		// filterable and sortable flags, every column is switched to neither, whatever its column
		// kind.
		apiChartMetadata.properties.forEach(apm -> {
			apm.filterable = false;
			apm.sortable = false;
		});
		return apiChartMetadata;
	}

	/**
	 * Retrieves metadata (i.e. table headers) for table chart data for a given experiment.
	 *
	 * @param rcId        id of a prototype experiment.
	 * @param chartId     id of the step specific statistics chart.
	 * @param groupMode   is group mode enabled
	 * @return table headers for the table chart.
	 * @throws ManagerException.ElementNotFoundException            when a chart, or experiment with a given id does not exist.
	 */
	@Transactional(readOnly = true)
	public ApiChartMetadata getTableMetadata(long rcId, long chartId, boolean groupMode)
	{
		// Only TABLE and CUSTOM_TABLE charts pass. A chart of any other type raises the same
		// ElementNotFoundException as a missing id.
		val chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		return getApiChartMetadata(rcId, chartData);
	}

	/**
	 * Retrieves graph data of a chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @return graph data of the wanted chart.
	 */
	@Transactional
	public ApiGraphChartData getGraphChartData(long rcId, long chartId)
	{
		// Any executor type counts here. RUNNING or PAUSE reads the live experiment's container.
		// Every other state, and having no executor at all, reads the stored run.
		val executor = executionService.getExecutor(rcId);

		if(executor != null)
		{
			val state = executor.getState().getGenericState();

			if(state == GenericState.RUNNING || state == GenericState.PAUSE)
			{
				return getRuntimeChartData(rcId, chartId);
			}
			else
			{
				return getPersistableGraphChartData(rcId, chartId);
			}
		}
		else
		{
			return getPersistableGraphChartData(rcId, chartId);
		}
	}

	/**
	 * Retrieves graph data of a chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @param lines   list of shown graph lines
	 * @return graph data of the wanted chart.
	 */
	@Transactional
	public ApiGraphChartData setShownLinesGraphChartData(long rcId, long chartId, List<Integer> lines)
	{
		// Uses the same routing as getGraphChartData. Both targets save the shown-lines list
		// before rebuilding, so the list is stored whichever branch runs.
		val executor = executionService.getExecutor(rcId);

		if(executor != null)
		{
			val state = executor.getState().getGenericState();

			if(state == GenericState.RUNNING || state == GenericState.PAUSE)
			{
				return setShownLinesRuntimeChartData(rcId, chartId, lines);
			}
			else
			{
				return setShownLinesPersistableGraphChartData(rcId, chartId, lines);
			}
		}
		else
		{
			return setShownLinesPersistableGraphChartData(rcId, chartId, lines);
		}
	}

	/**
	 * Retrieves graph data of an end state chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @return graph data of the wanted chart.
	 */
	@Transactional(readOnly = true)
	public ApiGraphChartData getPersistableGraphChartData(long rcId, long chartId)
	{
		// Three sources are tried in order: the stored run, then the preview container if the
		// dashboard flag is set, otherwise a bare chart with only id and mapped type.
		val chartData = requireChartDataOfType(chartId, ChartType.LINE, ChartType.BARCHART, ChartType.BMWLineChart, ChartType.HISTORGAM_CHART);

		val run = runManager.getRunByRcId(rcId);

		if(run != null)
		{
			val container = run.getStatisticsContainer();
			// Only the statistics the chart requires are loaded into the run's container before
			// the graphs are built from it.
			containerStatisticsManager.loadItemsInto(container, chartData.getRequiredStatisticsNames());
			return buildApiGraphChartData(container, chartData, rcId);
		}
		else if(showPreviewOnRcPrototypeDashboard)
		{
			val preview = getContainerForChartDataPreview(chartData, experimentManager.getRC(rcId));
			return buildApiGraphChartData(preview, chartData, rcId);
		}
		else
		{
			return new ApiGraphChartData(chartId, ChartDataServiceMappings.to(chartData.getChartType()));
		}
	}

	/**
	 * Retrieves graph data of an end state chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @param lines   list of shown graph lines
	 * @return graph data of the wanted chart.
	 */
	@Transactional
	public ApiGraphChartData setShownLinesPersistableGraphChartData(long rcId, long chartId, List<Integer> lines)
	{
		var chartData = requireChartDataOfType(chartId, ChartType.LINE, ChartType.BARCHART, ChartType.BMWLineChart, ChartType.HISTORGAM_CHART);
		// The list is saved before getPersistableGraphChartData runs. That method fetches the
		// chart again by id, so the rebuilt graph is produced after the new selection is stored.
		chartData.setShown(lines);
		chartRepository.save(chartData);
		return getPersistableGraphChartData(rcId, chartId);
	}

	/**
	 * Retrieves graph data of a runtime chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @return graph data of the wanted chart.
	 */
	public ApiGraphChartData getRuntimeChartData(long rcId, long chartId)
	{
		// This method has no transaction of its own. The chart type is validated in both branches,
		// so a wrong or missing chart id still throws even when no live experiment exists.
		val experiment = executionService.getExperiment(rcId);

		if(experiment != null)
		{
			val container = experiment.getResult().getStatisticsContainer();
			val chartData = requireChartDataOfType(chartId, ChartType.LINE, ChartType.BARCHART, ChartType.BMWLineChart, ChartType.HISTORGAM_CHART);
			return buildApiGraphChartData(container, chartData, rcId);
		}
		else
		{
			// With no live experiment for rcId, the caller gets a bare chart with id and type and
			// no graph entities.
			val tempChartData = requireChartDataOfType(chartId, ChartType.LINE, ChartType.BARCHART, ChartType.BMWLineChart, ChartType.HISTORGAM_CHART);
			return new ApiGraphChartData(chartId, ChartDataServiceMappings.to(tempChartData.getChartType()));
		}
	}

	/**
	 * Retrieves graph data of a runtime chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @param lines   list of shown graph lines
	 * @return graph data of the wanted chart.
	 */
	@Transactional
	public ApiGraphChartData setShownLinesRuntimeChartData(long rcId, long chartId, List<Integer> lines)
	{
		// Stores the visible-lines selection first, then builds the graph from the live container
		// through getRuntimeChartData.
		var chartData = requireChartDataOfType(chartId, ChartType.LINE, ChartType.BARCHART, ChartType.BMWLineChart, ChartType.HISTORGAM_CHART);
		chartData.setShown(lines);
		chartRepository.save(chartData);
		return getRuntimeChartData(rcId, chartId);
	}

	private List<CustomTableData> getCustomTablesFromRunContainer(IExperimentRun run, List<IStatistics> needCollect)
	{
		IContainer container = run.getStatisticsContainer();
		Settings settings = container.getSettings();

		if(settings != null)
		{
			return needCollect.stream().flatMap(s -> container.getCustomTableData(s.getName()).stream()).collect(Collectors.toList());
		}

		return List.of();
	}

	/**
	 * Retrieves table data of a chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @param skip    an optional parameter that allows clients to request only a subset of items, instead of the whole list.
	 * @param take    an optional parameter that allows clients to request only a subset of items, instead of the whole list.
	 * @param request parameters of sorting, grouping and filtering.
	 * @return table data of the wanted chart.
	 */
	public ApiTableChartData getPersistableTableChartData(long rcId, long chartId, int skip, int take, ApiTablePropertiesRequest request, Locale locale)
	{
		// The stored run is read with runtime=false, so the cache and partial-build branches of
		// buildApiTableChartData apply. In the no-run preview branch, skip and take are ignored
		// and the preview's 30-row cap is used instead.
		val chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		val run = runManager.getRunByRcId(rcId);

		if(run != null)
		{
			val container = run.getStatisticsContainer();
			containerStatisticsManager.loadItemsInto(container, chartData.getRequiredStatisticsNames());

			return buildApiTableChartData(container, chartData, request, locale, false, skip, take, rcId);
		}
		else
		{
			if(showPreviewOnRcPrototypeDashboard)
			{
				return getApiTableChartDataPreview(rcId, request, chartData, locale);
			}
			else
			{
				// Without a run and without the dashboard flag, the table is returned with only
				// its id and TABLE type.
				return new ApiTableChartData(chartId, ApiChartType.TABLE);
			}
		}
	}

	/**
	 * Computes the values of the totals row for a stored run. The required statistics are loaded
	 * and the chart is registered first. Custom table ids are then collected, and it is noted
	 * whether any custom table shows its name. An empty list comes back when there is no run or
	 * when the plain-table build yields null rows.
	 */
	public List<ApiIdValueObject> getPersistableTableTotal(long rcId, long chartId, ApiTablePropertiesRequest request, Locale locale)
	{
		final var chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		val run = runManager.getRunByRcId(rcId);
		if(chartData != null && run != null)
		{
			final IContainer container = run.getStatisticsContainer();
			containerStatisticsManager.loadItemsInto(container, chartData.getRequiredStatisticsNames());

			// The chart is registered with the container before its custom table data is read in
			// the loop below.
			chartData.register(container);
			val customTableIdList = new ArrayList<Long>();
			boolean containsTableName = false;
			// containsTableName becomes true as soon as one custom table entry has showName set,
			// and it is passed unchanged to both total helpers.
			for(final CustomTableData ctd : chartData.getCustomTableData())
			{
				customTableIdList.add(ctd.getId());
				if(ctd.isShowName())
				{
					containsTableName = true;
				}
			}
			// Custom tables are totalled from their custom table ids. Plain tables are first built
			// in full with buildTable, and the totals come from those rows.
			if(chartData.getChartType() == ChartType.CUSTOM_TABLE)
			{
				final var columnMeta = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, new LocalizedMessages(locale, messageSource));
				return customTableHelper.getTotalFromCustomTableData(customTableIdList, columnMeta, containsTableName, request);
			}
			else
			{
				final Pair<List<ApiTableChartData.Row>, Integer> r1 = customTableHelper.buildTable(chartData, request, new LocalizedMessages(locale, messageSource), container, rcId);
				if(r1.getFirst() != null)
				{
					var columnMeta = ChartDataServiceTableHelper.buildTableColumnMeta(chartData, new LocalizedMessages(locale, messageSource));
					return customTableHelper.getTotalFromTableData(r1.getFirst(), columnMeta, containsTableName, request);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Live counterpart of getPersistableTableTotal. The chart type check runs outside the try, so
	 * a missing chart still throws. Inside the try, any exception yields an empty list, including
	 * the one raised when executionService has no experiment for rcId.
	 */
	private List<ApiIdValueObject> getRuntimeTableTotal(long rcId, long chartId, ApiTablePropertiesRequest request, Locale locale)
	{
		val chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		if(chartData == null)
		{
			return Collections.emptyList();
		}
		final var experiment = executionService.getExperiment(rcId);
		try
		{
			final IContainer container = experiment.getResult().getStatisticsContainer();
			chartData.register(container);
			boolean containsTableName = false;
			for(var ctd : chartData.getCustomTableData())
			{
				if(ctd.isShowName())
				{
					containsTableName = true;
				}
			}
			// At runtime the custom table rows are built in memory from the chart data, and the
			// totals are taken from those rows rather than from custom table ids.
			if(chartData.getChartType() == ChartType.CUSTOM_TABLE)
			{
				final var columnMeta = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, new LocalizedMessages(locale, messageSource));
				final var tableRows = ChartDataServiceTableHelper.buildCustomTable(chartData, request, new LocalizedMessages(locale, messageSource));
				return customTableHelper.getTotalFromTableData(tableRows.getFirst(), columnMeta, containsTableName, request);
			}
			else
			{
				final var columnMeta = ChartDataServiceTableHelper.buildTableColumnMeta(chartData, new LocalizedMessages(locale, messageSource));
				final var tableRows = customTableHelper.buildTable(chartData, request, new LocalizedMessages(locale, messageSource), container, rcId);
				return customTableHelper.getTotalFromTableData(tableRows.getFirst(), columnMeta, containsTableName, request);
			}
		}
		catch(Exception e)
		{
			return Collections.emptyList();
		}
	}

	/**
	 * Retrieves table data of a chart with a given id for a prototype experiment with a given id.
	 *
	 * @param rcId    an id of a prototype experiment.
	 * @param chartId an id of a chart.
	 * @param skip    an optional parameter that allows clients to request only a subset of items, instead of the whole list.
	 * @param take    an optional parameter that allows clients to request only a subset of items, instead of the whole list.
	 * @param request parameters of sorting, grouping and filtering.
	 * @return table data of the wanted chart.
	 */
	@Transactional
	public ApiTableChartData getTableChartData(long rcId, long chartId, int skip, int take, ApiTablePropertiesRequest request, Locale locale)
	{
		// Unlike graph routing, the live path here requires a SimExecutor in RUNNING or PAUSE. Any
		// other executor type reads the stored run even while it is running.
		val executor = executionService.getExecutor(rcId);
		if(executor != null)
		{
			val state = executor.getState().getGenericState();
			if(executor instanceof SimExecutor)
			{
				if(state == GenericState.RUNNING || state == GenericState.PAUSE)
				{
					return getRuntimeTableChartData(rcId, chartId, skip, take, request, locale);
				}
				else
				{
					return getPersistableTableChartData(rcId, chartId, skip, take, request, locale);
				}
			}
			else
			{
				return getPersistableTableChartData(rcId, chartId, skip, take, request, locale);
			}
		}
		else
		{
			return getPersistableTableChartData(rcId, chartId, skip, take, request, locale);
		}
	}

	/**
	 * Collapse state is keyed by chart id together with ChartData.class, the same key that
	 * buildApiTableChartData passes to prepareGroups. Collapsing therefore affects later table
	 * calls for this chart.
	 */
	public void collapseChartData(long chartId, ApiTableCollapseGroupRequest request)
	{
		groupingTableService.collapse(chartId, ChartData.class, request);
	}

	private ApiTableChartData getRuntimeTableChartData(long rcId, long chartId, int skip, int take, ApiTablePropertiesRequest request, Locale locale)
	{
		// Only the container access and table build are guarded. Any exception there, including a
		// missing live experiment, yields an empty TABLE chart carrying the chart id.
		val chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		val experiment = executionService.getExperiment(rcId);
		try
		{
			IContainer container = experiment.getResult().getStatisticsContainer();

			return buildApiTableChartData(container, chartData, request, locale, true, skip, take, rcId);
		}
		catch(Exception e)
		{
			return new ApiTableChartData(chartId, ApiChartType.TABLE);
		}
	}

	/**
	 * Retrieves live data of a line chart specified by a data transfer object.
	 *
	 * @param rcId    id of a prototype experiment.
	 * @param request parameters of the chart data preview request.
	 * @return live chart data.
	 * @throws ManagerException.ElementNotFoundException            when a chart, statistics, or experiment with a given id does not exist.
	 */
	@Transactional(readOnly = true)
	public ApiGraphChartData getLineChartDataPreview(long rcId, ApiChartPreviewDataRequest request)
	{
		// The preview can be any chart type the request maps to. Its graphs are built from the
		// run, live or dummy container chosen by getContainerForChartDataPreview.
		var data = experimentManager.getRC(rcId);
		val tempChartData = buildTempChartData(request, data);
		val preview = getContainerForChartDataPreview(tempChartData, experimentManager.getRC(rcId));
		return buildApiGraphChartData(preview, tempChartData, rcId);
	}

	/**
	 * Retrieves live data of a table chart specified by a data transfer object.
	 *
	 * @param rcId    id of a prototype experiment.
	 * @param request parameters of the chart data preview request.
	 * @return live chart data.
	 * @throws ManagerException.ElementNotFoundException            when a chart, statistics, or experiment with a given id does not exist.
	 */
	@Transactional(readOnly = true)
	public ApiTableChartData getTableChartDataPreview(long rcId, ApiChartPreviewDataRequest request, Locale locale)
	{
		IExperimentData data = experimentManager.getRC(rcId);
		ChartData tempChartData = buildTempChartData(request, data);
		if(tempChartData.getChartType() == ChartType.CUSTOM_TABLE)
		{
			// Same rule as the metadata preview: a custom table over several statistics returns an
			// empty table, so headers and data agree.
			if(tempChartData.getStatistics().size() > 1)
			{
				return new ApiTableChartData();
			}
		}
		// The preview ignores sorting, grouping and filtering, because it always passes an empty
		// properties request.
		return getApiTableChartDataPreview(rcId, ApiTablePropertiesRequest.empty(), tempChartData, locale);
	}

	@NotNull
	private ApiTableChartData getApiTableChartDataPreview(long rcId, ApiTablePropertiesRequest request, ChartData chartData, Locale locale)
	{
		IContainer preview = getContainerForChartDataPreview(chartData, experimentManager.getRC(rcId));
		var runtime = false;
		// The runtime flag follows the same SimExecutor RUNNING-or-PAUSE rule as
		// getTableChartData. It selects the in-memory build branches of buildApiTableChartData.
		var executor = executionService.getExecutor(rcId);
		if(executor != null)
		{
			var state = executor.getState().getGenericState();
			if(executor instanceof SimExecutor)
			{
				if(state == GenericState.RUNNING || state == GenericState.PAUSE)
				{
					runtime = true;
				}
			}
		}
		ApiTableChartData tableChartData = buildApiTableChartData(preview, chartData, request, locale, runtime, 0, PREVIEW_MAX_LINES, rcId);
		tableChartData.totalEntityCount = Math.min(PREVIEW_MAX_LINES, tableChartData.totalEntityCount);
		return tableChartData;
	}

	/**
	 * Maps column metadata to a view of such metadata used by the API.
	 *
	 * @param column metadata of a column.
	 * @return converted metadata of the column.
	 */
	public ApiChartMetadata.ApiPropertyMetadata mapColumnToApiView(TableHelper.ColumnMeta column)
	{
		// The editor is chosen by the column's subclass. The flag after the three fixed booleans
		// comes from checkSpecialGroupableColumns for number columns. It is false for big integer
		// and date columns, and true for every other column kind, which uses the overload without
		// an editor.
		if(column instanceof TableHelper.NumberColumn)
		{
			return new ApiChartMetadata.ApiPropertyMetadata(column.id, column.displayName, EditorEnum.DOUBLE_EDITOR, true, true, false,
					ChartDataServiceTableHelper.checkSpecialGroupableColumns(column), column.showEmptyAsNA);
		}
		else if(column instanceof TableHelper.BigIntegerColumn)
		{
			return new ApiChartMetadata.ApiPropertyMetadata(column.id, column.displayName, EditorEnum.BIG_INTEGER_EDITOR, true, true, false, false, column.showEmptyAsNA);
		}
		else if(column instanceof TableHelper.DateColumn)
		{
			return new ApiChartMetadata.ApiPropertyMetadata(column.id, column.displayName, EditorEnum.DATE_TIME_EDITOR, true, true, false, false, column.showEmptyAsNA);
		}
		else
		{
			return new ApiChartMetadata.ApiPropertyMetadata(column.id, column.displayName, true, true, false, true, column.showEmptyAsNA);
		}
	}

	@NotNull
	private ApiChartMetadata getApiChartMetadata(long rcId, ChartData chartData)
	{
		// The container is resolved as for a preview, either run, live or dummy, and the chart is
		// registered with it before the column builders run. The column meta builders receive null
		// messages here.
		IExperimentData rc = experimentManager.getRC(rcId);
		IContainer container = getContainerForChartDataPreview(chartData, rc);
		chartData.register(container);

		switch(chartData.getChartType())
		{
			case CUSTOM_TABLE:
				List<ApiChartMetadata.ApiPropertyMetadata> properties = ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, null)
						.stream().map(this::mapColumnToApiView).collect(Collectors.toList());
				return new ApiChartMetadata(String.valueOf(chartData.getId()), chartData.getName(), ApiChartType.TABLE, properties);
			case TABLE:
				// These five experiment types use the statistics-table column builder; every other
				// type uses the plain table builder. The same type list selects the graph helper
				// in buildApiGraphChartData and the columns in getColumnMeta.
				if(rc.getType().isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION,
						ExperimentType.LAST_MILE_OPTIMIZATION, ExperimentType.COST_TO_SERVE))
				{
					properties = ChartDataServiceTableHelper.buildStatsTableColumnMeta(chartData, null)
							.stream().map(this::mapColumnToApiView).collect(Collectors.toList());
				}
				else
				{
					properties = ChartDataServiceTableHelper.buildTableColumnMeta(chartData, null)
							.stream().map(this::mapColumnToApiView).collect(Collectors.toList());
				}
				return new ApiChartMetadata(String.valueOf(chartData.getId()), chartData.getName(), ApiChartType.TABLE, properties);
			// Only the two table kinds have headers. Graph chart types reaching this method raise
			// UnimplementedException.
			default:
				throw new ManagerException.UnimplementedException("Chart metadata of type '" + chartData.getChartType() + "' is not supported yet");
		}
	}

	@NotNull
	private ApiGraphChartData buildApiGraphChartData(IContainer container, ChartData chartData, long rcId)
	{
		// Registration must come first, because the graph helpers read the chart's statistics from
		// the container registered here.
		chartData.register(container);

		final var apiChartData = new ApiGraphChartData();
		apiChartData.id = chartData.getId();
		apiChartData.type = ChartDataServiceMappings.to(chartData.getChartType());

		IExperimentData rc = experimentManager.getRC(rcId);

		if(rc.getType().isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION,
				ExperimentType.LAST_MILE_OPTIMIZATION, ExperimentType.COST_TO_SERVE))
		{
			// The third argument is true when rcId has no stored run, for example while showing a
			// preview or live data.
			apiChartData.entityList = chartDataServiceCustomGraphHelper.buildGraphs(chartData, rc, !runManager.hasRun(rcId), true);
		}
		else
		{
			apiChartData.entityList = ChartDataServiceGraphHelper.buildGraphs(chartData);
		}
		// The reported count is the number of graph entities built, with no paging applied.
		apiChartData.totalEntityCount = apiChartData.entityList.size();

		// Every chart type except BARCHART shows an x axis.
		apiChartData.showX = chartData.getChartType() != ChartType.BARCHART;

		return apiChartData;
	}

	@NotNull
	private ApiTableChartData buildApiTableChartData(IContainer container,
			ChartData chartData,
			ApiTablePropertiesRequest request,
			Locale locale,
			boolean runtime,
			int skip,
			int take,
			long rcId)
	{
		// The cache key is the chart id. Grouping needs three things at once: the chart's grouped
		// flag, a non-null request and group mode enabled in that request. Missing any one gives
		// the ungrouped branches.
		chartData.register(container);
		final long cacheKey = chartData.getId();
		final boolean makeGroups = chartData.getGrouped() && request != null && request.isGroupModeEnabled();
		final var localizedMessages = new LocalizedMessages(locale, messageSource);
		GroupingTemplate requestTemplate = null;
		Pair<List<Row>, Integer> result;
		GroupsPrepareParameters prepareParameters;
		if(chartData.getChartType() == ChartType.CUSTOM_TABLE)
		{
			if(runtime)
			{
				// At runtime custom tables are rebuilt in memory on every call and grouped only if
				// makeGroups is set. The cache is never consulted here.
				result = ChartDataServiceTableHelper.buildCustomTable(chartData, request, localizedMessages);
				prepareParameters = new GroupsPrepareParameters(makeGroups, false, true, false, take, skip);
			}
			else
			{
				if(makeGroups)
				{
					requestTemplate = buildRequestTemplate(chartData, request.tableProperties);
					// The cached rows are used only if the key exists and the template saved on
					// the chart matches the one built from this request. The GroupedTableCache
					// here serves only for that comparison.
					if(groupingTableManager.checkKey(cacheKey, ChartData.class))
					{
						final var tableCache = new GroupedTableCache(chartData.getTemplate(), new ArrayList<>());
						if(tableCache.checkGroupingTemplate(requestTemplate))
						{
							// applying buffered data
							result = groupingTableManager.getFromCache(cacheKey, ChartData.class, skip, take);
							prepareParameters = new GroupsPrepareParameters(false, false, false, true, take, skip);
						}
						else
						{
							// reload if grouping template has been changed via request
							groupingTableManager.removeFromCache(cacheKey, ChartData.class);
							result = customTableHelper.buildCustomTableFull(chartData, request, localizedMessages);
							prepareParameters = new GroupsPrepareParameters(true, true, true, false, take, skip);
						}
					}
					else
					{
						result = customTableHelper.buildCustomTableFull(chartData, request, localizedMessages);
						prepareParameters = new GroupsPrepareParameters(true, true, true, false, take, skip);
					}
				}
				else
				{
					// Without grouping, only the page given by skip and take is built for a stored
					// custom table.
					result = customTableHelper.buildCustomTablePartial(skip, take, chartData, request, localizedMessages);
					prepareParameters = new GroupsPrepareParameters(false, false, false, false, take, skip);
				}
			}
		}
		else if(runtime)
		{
			// Runtime plain tables are built in full from the live container, with grouping
			// applied when makeGroups is set.
			result = customTableHelper.buildTable(chartData, request, localizedMessages, container, rcId);
			prepareParameters = new GroupsPrepareParameters(makeGroups, false, true, false, take, skip);
		}
		else if(makeGroups)
		{
			requestTemplate = buildRequestTemplate(chartData, request.tableProperties);
			// Plain tables use the same cache rule as custom tables: a matching saved template
			// reads the page from the cache, and anything else evicts or simply rebuilds in full.
			if(groupingTableManager.checkKey(cacheKey, ChartData.class))
			{
				final var tableCache = new GroupedTableCache(chartData.getTemplate(), new ArrayList<>());
				if(tableCache.checkGroupingTemplate(requestTemplate))
				{
					// applying buffered data
					result = groupingTableManager.getFromCache(cacheKey, ChartData.class, skip, take);
					prepareParameters = new GroupsPrepareParameters(false, false, false, true, take, skip);
				}
				else
				{
					// reload if grouping template has been changed via request
					groupingTableManager.removeFromCache(cacheKey, ChartData.class);
					result = customTableHelper.buildTable(chartData, request, localizedMessages, container, rcId);
					prepareParameters = new GroupsPrepareParameters(true, true, true, false, take, skip);
				}
			}
			else
			{
				result = customTableHelper.buildTable(chartData, request, localizedMessages, container, rcId);
				prepareParameters = new GroupsPrepareParameters(true, true, true, false, take, skip);
			}
		}
		else
		{
			result = customTableHelper.buildTable(chartData, request, localizedMessages, container, rcId);
			// Ungrouped plain tables are built in full, and prepareGroups handles paging with take
			// and skip.
			prepareParameters = new GroupsPrepareParameters(false, false, true, false, take, skip);

		}
		// The template is saved only on branches that create groups, after the cache check above.
		// The next grouped request is therefore compared against the template that produced the
		// current groups.
		if(prepareParameters.createGroups() && request != null && request.isGroupModeEnabled())
		{
			saveRequestTemplate(chartData, request.tableProperties);
		}

		// Column meta is rebuilt on every call with localized messages, using the same chart-type
		// and experiment-type choice as getColumnMeta.
		final List<ColumnMeta> columnMeta = getColumnMeta(rcId, chartData, localizedMessages);
		// prepareGroups turns the rows into the page to return. Its second value becomes
		// totalEntityCount.
		final var groupedRows = groupingTableService.prepareGroups(ChartData.class, chartData.getId(), columnMeta, result, request,
				requestTemplate, prepareParameters, localizedMessages);

		final var tableData = new ApiTableChartData();
		tableData.id = chartData.getId();
		tableData.type = ApiChartType.TABLE;
		tableData.entityList = groupedRows.getFirst();
		tableData.totalEntityCount = groupedRows.getSecond();
		// The technical row count is computed only after entityList has been assigned.
		tableData.computeTotalTechnicalRowCount();
		return tableData;
	}

	private List<ColumnMeta> getColumnMeta(long rcId, ChartData chartData, LocalizedMessages localizedMessages)
	{
		// CUSTOM_TABLE is checked before the experiment type, so a custom table always gets custom
		// columns. A null experiment type falls through to plain table columns.
		final boolean isCustomTable = chartData.getChartType().equals(ChartType.CUSTOM_TABLE);
		final var rc = experimentManager.getRC(rcId);
		final var type = rc.getType();
		if(isCustomTable)
		{
			return ChartDataServiceTableHelper.buildCustomTableColumnMeta(chartData, localizedMessages);
		}
		if(type != null && type.isOneOf(ExperimentType.GFA, ExperimentType.GFA_WITH_ROADS, ExperimentType.NETWORK_OPTIMIZATION,
				ExperimentType.LAST_MILE_OPTIMIZATION, ExperimentType.COST_TO_SERVE))
		{
			return ChartDataServiceTableHelper.buildStatsTableColumnMeta(chartData, localizedMessages);
		}
		else
		{
			return ChartDataServiceTableHelper.buildTableColumnMeta(chartData, localizedMessages);
		}
	}

	/**
	 * The source is chosen in order: the stored run, with its required statistics loaded, then the
	 * live experiment's container, then dummy data generated from the chart's statistics. The live
	 * container is used without loadItemsInto.
	 */
	private IContainer getContainerForChartDataPreview(@NotNull ChartData tempChartData, @NotNull IExperimentData experimentData)
	{
		val run = runManager.getRun(experimentData);
		IContainer container = null;
		if(run == null)
		{
			IExperiment<?> experiment = executionService.getExperiment(experimentData.getId());

			if(experiment != null)
			{
				container = experiment.getResult().getStatisticsContainer();
			}

			if(container == null)
			{
				container = chartDataPreviewServiceHelper.dummyData(experimentData, tempChartData.getStatistics()).getStatisticsContainer();
			}
		}
		else
		{
			container = run.getStatisticsContainer();
			containerStatisticsManager.loadItemsInto(container, tempChartData.getRequiredStatisticsNames());
		}

		return container;
	}

	@NotNull
	private ChartData buildTempChartData(@NotNull ApiChartPreviewDataRequest request, @NotNull IExperimentData experimentData)
	{
		// The temporary chart gets id 0 and a fixed i18n key as its name. COST_TO_SERVE
		// experiments are always accumulative, whatever the request says.
		val chartData = new ChartData(ChartDataServiceMappings.from(request.type));
		chartData.setId(0L);
		chartData.setName("i18n-StatisticsChartLegend_Preview");
		chartData.setAccumulative(experimentData.getType() == ExperimentType.COST_TO_SERVE || request.accumulative);
		chartData.setDetailKeys(new ArrayList<>(request.detailKeys));
		chartData.reSetShown();
		val statisticsSettings = experimentData.getStatisticsSettings();
		// Each requested configuration id must exist in the experiment's statistics settings. One
		// unknown id fails the whole preview with ElementNotFoundException naming that id.
		for(val observedStatisticConfigurationId : request.observedStatisticConfigurationIds)
		{
			val statistic = statisticsSettings.getStatistic(observedStatisticConfigurationId);
			if(statistic == null)
			{
				throw new ManagerException.ElementNotFoundException("Could not find statistics configuration by ID: " + observedStatisticConfigurationId);
			}

			chartData.addStatistics(statistic);
		}
		// If any added statistic has value type CustomTable, the requested chart type is replaced
		// by CUSTOM_TABLE.
		if(chartData.getStatistics().stream().anyMatch(s -> s.getValueType() == ValueType.CustomTable))
		{
			chartData.setChartType(ChartType.CUSTOM_TABLE);
		}
		// Each request filter becomes a Filter with its key and the ids of its selected values.
		chartData.setFilters(request.filters.stream().map(f -> new Filter(
				f.key, f.values.stream().map(o -> o.id).collect(Collectors.toList()))).collect(Collectors.toList()));
		return chartData;
	}

	private ChartData requireChartDataOfType(long chartId, ChartType... types)
	{
		// A chart of the wrong type is reported exactly like a missing one. Set.of rejects
		// duplicate types, so each caller must pass distinct types.
		Set<ChartType> typeSet = Set.of(types);
		return chartRepository.findById(chartId)
				.filter(c -> typeSet.contains(c.getChartType()))
				.orElseThrow(() -> new ManagerException.ElementNotFoundException(chartId));
	}

	private Pair<List<Row>, Integer> groupAndAggregate(ChartData chartData, ApiTablePropertiesRequest request, List<Row> rows, LocalizedMessages localizedMessages)
	{
		// Group mode alone saves the template, while rows are grouped only when the request names
		// at least one group column. Otherwise the chart's collapse state is dropped and the rows
		// come back unchanged.
		final ApiTableProperties properties = request != null ? request.tableProperties : null;
		if(request != null && request.isGroupModeEnabled())
		{
			saveRequestTemplate(chartData, properties);
		}
		if(properties != null && properties.groupIdList != null && !properties.groupIdList.isEmpty())
		{

			if(!collapsedTableGroups.containsKey(chartData.getId()))
			{
				collapsedTableGroups.put(chartData.getId(), new GroupingTableParameters());
			}

			GroupingTableParameters groupingTableParameters = collapsedTableGroups.get(chartData.getId());
			GroupedTable rootGroup = customTableHelper.createGroups(null, rows, request);
			List<ApiTableChartData.Row> result = new ArrayList<>();
			sortAndAggregateToRows(rootGroup, result, groupingTableParameters, properties, localizedMessages);

			return Pair.of(result, result.size());
		}
		else
		{
			collapsedTableGroups.remove(chartData.getId());
		}

		return Pair.of(rows, rows.size());
	}

	private void sortAndAggregateToRows(final GroupedTable rootTable, List<ApiTableChartData.Row> rows,
										final GroupingTableParameters groupingTableParameters, ApiTableProperties properties,
										LocalizedMessages localizedMessages)
	{
		if(Boolean.TRUE.equals(groupingTableParameters.getCollapseAll()))
		{
			groupingTableParameters.computeCollapsedRows(rootTable.getSubGroupsAsList());
			groupingTableParameters.setCollapseAll(false);
		}
		else if(!groupingTableParameters.getCollapseAllInSubgroup().isEmpty())
		{
			groupingTableParameters.computeCollapsedRowsInSubgroup(rootTable.getSubGroupsAsList());
			groupingTableParameters.getCollapseAllInSubgroup().values().remove(false);
		}

		final List<String> collapsedRows = groupingTableParameters.getCollapsedRows();
		rootTable.doSort(preparedSort(properties), localizedMessages);
		rootTable.doAggregate(properties.aggregation);
		rootTable.doIndex();
		rootTable.appendToRowsList(rows, collapsedRows);

	}

	private List<ApiTableProperties.Sort> preparedSort(ApiTableProperties properties)
	{
		List<ApiTableProperties.Sort> sortBy = properties.sortBy;
		List<ApiIdNameObject> groupIdList = properties.groupIdList;
		if(sortBy != null && !sortBy.isEmpty())
		{
			List<String> sortPropertiesIds = new ArrayList<>();
			for(final ApiTableProperties.Sort sort : sortBy)
			{
				sortPropertiesIds.add(sort.property);
			}

			List<ApiTableProperties.Sort> preparedSortBy = new ArrayList<>();
			for(final ApiIdNameObject groupBy : groupIdList)
			{
				final String groupName = groupBy.id;
				if(!sortPropertiesIds.contains(groupName))
				{
					preparedSortBy.add(new ApiTableProperties.Sort(groupBy.id, SortOrder.ASC));
				}
				else
				{
					sortBy.stream()
							.filter(e -> e.property.equals(groupName))
							.findFirst().ifPresent(preparedSortBy::add);
					sortPropertiesIds.remove(groupName);
				}
			}
			for(final String sortProperty: sortPropertiesIds)
			{
				for(final ApiTableProperties.Sort sort : sortBy)
				{
					if(sort.property.equals(sortProperty))
					{
						preparedSortBy.add(sort);
					}
				}
			}
			return preparedSortBy;
		}
		else if(groupIdList != null && !groupIdList.isEmpty())
		{
			List<ApiTableProperties.Sort> preparedSortBy = new ArrayList<>();
			for(final ApiIdNameObject group : groupIdList)
			{
				final String groupName = group.getId();
				preparedSortBy.add(new ApiTableProperties.Sort(groupName, SortOrder.ASC));
			}
			return preparedSortBy;
		}

		return sortBy;
	}

	private void appendRowIndex(List<Row> rows)
	{
		AtomicLong index = new AtomicLong();
		rows.forEach(r ->
		{
			if(!r.technical)
			{
				r.setRowIndex(index.getAndIncrement());
			}
		});
	}

	/**
	 * Synchronized on the service instance so that template writes are serialized. Null properties
	 * leave the previously saved template in place.
	 */
	private synchronized void saveRequestTemplate(ChartData chartData, ApiTableProperties tableProperties)
	{
		if(tableProperties == null)
		{
			return;
		}

		final var sortTemplate = buildRequestTemplate(chartData, tableProperties);
		chartData.setTemplate(sortTemplate);
		chartRepository.save(chartData);
	}

	/**
	 * The template records the chart's required statistics names. It also records each kind of
	 * table parameter the request actually carries: aggregations, groups, filters and sorts. Null
	 * properties yield a null template.
	 */
	private GroupingTemplate buildRequestTemplate(ChartData chartData, ApiTableProperties tableProperties)
	{
		if(tableProperties == null)
		{
			return null;
		}
		final var sortTemplate = new GroupingTemplate();
		sortTemplate.setStatisticsNames(new ArrayList<>(chartData.getRequiredStatisticsNames()));
		if(tableProperties.containsAggregationParameters())
		{
			for(var aggregationValue : tableProperties.aggregation.propertiesList)
			{
				// The aggregation type is stored as its enum constant name, which
				// getTablePreferences turns back into an AggregationType with valueOf.
				sortTemplate.getAggregations().add(new GroupingAggregation(aggregationValue.key, aggregationValue.value.name()));
			}
		}
		if(tableProperties.containsGroupingParameters())
		{
			for(var apiIdNameObject : tableProperties.groupIdList)
			{
				sortTemplate.getGroupIdList().add(new GroupingObject(apiIdNameObject.getId(), apiIdNameObject.getName()));
			}
		}
		if(tableProperties.containsFilterParameters())
		{
			for(var filterProperty : tableProperties.filter.propertiesList)
			{
				sortTemplate.getFilter().getPropertiesList().add(new GroupingFilter.PropertyValue(filterProperty.key, filterProperty.value));
			}
		}
		if(tableProperties.containsSortingParameters())
		{
			for(var sortProperty : tableProperties.sortBy)
			{
				sortTemplate.getSortBy().add(new GroupingSort(sortProperty.property, sortProperty.order));
			}
		}
		return sortTemplate;
	}

	private GroupingTemplate getRequestTemplate(ChartData chartData)
	{
		return chartData.getTemplate();
	}

	public ApiTablePreferencesResponse getTablePreferences(long chartId)
	{
		// Only group columns and aggregations are returned from the saved template. Its filters
		// and sort entries stay stored but are not reported.
		final var chartData = requireChartDataOfType(chartId, ChartType.TABLE, ChartType.CUSTOM_TABLE);
		final GroupingTemplate template = getRequestTemplate(chartData);
		final var response = new ApiTablePreferencesResponse();
		// A chart that has never saved a template gets an empty preferences response.
		if(template == null)
		{
			return new ApiTablePreferencesResponse();
		}

		if(template.getGroupIdList() != null && !template.getGroupIdList().isEmpty())
		{
			for(final var idName : template.getGroupIdList())
			{
				response.groupIdList.add(new ApiIdNameObject(idName.getId(), idName.getName()));
			}
		}
		if(template.getAggregations() != null && !template.getAggregations().isEmpty())
		{
			for(final var a : template.getAggregations())
			{
				// valueOf throws IllegalArgumentException if a stored name matches no
				// AggregationType constant.
				final var type = AggregationType.valueOf(a.getValue());
				final var value = new Aggregation.AggregationValue(a.getKey(), type);
				response.aggregation.propertiesList.add(value);
			}
		}

		return response;
	}

	public List<ApiIdValueObject> getTableTotal(long rcId, long chartId, ApiTablePropertiesRequest request, Locale locale)
	{
		// Totals are computed only when the request carries aggregation parameters. Otherwise the
		// result is an empty list without touching any container.
		if(request.containsAggregationParameters())
		{
			// Routing matches getTableChartData: only a SimExecutor in RUNNING or PAUSE computes
			// live totals, and every other case uses the stored run.
			val executor = executionService.getExecutor(rcId);
			if(executor != null)
			{
				val state = executor.getState().getGenericState();
				if(executor instanceof SimExecutor)
				{
					if(state == GenericState.RUNNING || state == GenericState.PAUSE)
					{
						return getRuntimeTableTotal(rcId, chartId,request, locale);
					}
					else
					{
						return getPersistableTableTotal(rcId, chartId, request, locale);
					}
				}
				else
				{
					return getPersistableTableTotal(rcId, chartId, request, locale);
				}
			}
			else
			{
				return getPersistableTableTotal(rcId, chartId, request, locale);
			}
		}
		else
		{
			return Collections.emptyList();
		}
	}
}
