/*
 * Turns flat table rows into grouped, sorted and aggregated rows, and can cache them through
 * GroupingTableManager and cut out a skip/take page. prepareGroups is the entry point, and its
 * GroupsPrepareParameters choose which of these steps run. Collapse state is kept per object class
 * and key, created when a request has group columns and dropped when it has none. The collapse and
 * cache methods pass their calls straight to the manager.
 */
package com.garlania.service.services;

import static com.garlania.service.services.ChartDataServiceTableHelper.rowsApplySkipAndTake;

import com.garlania.data.project.table.SortOrder;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.ApiTableChartData.Row;
import com.garlania.service.api.table.ApiTableCollapseGroupRequest;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.GroupingTableManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.TableHelper.ColumnMeta;
import com.garlania.service.services.grouping.GroupedTable;
import com.garlania.service.services.grouping.GroupingTableParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service @RequiredArgsConstructor
public class GroupingTableService {

	private final ChartDataServiceCustomTableHelper customTableHelper;
	private final GroupingTableManager groupingTableManager;
	/**
	 * Maps object class to key to collapse parameters. ConcurrentHashMap at both levels lets
	 * requests for different classes or keys update it at the same time.
	 */
	private final Map<Class<?>, Map<Long, GroupingTableParameters>> classToCollapsedTableGroups = new ConcurrentHashMap<>();

	/**
	 * With createGroups set, the rows are grouped and cached only if cacheRows is set, the key is
	 * not cached yet and a template was given. Without it, the given rows are used and numbered
	 * unless they came from the cache. With applySkipTake set, a page is cut out and the source
	 * row lists are emptied.
	 */
	public Pair<List<ApiTableChartData.Row>,Integer> prepareGroups(Class<?> objectClass, Long key, List<ColumnMeta> columnMeta,
																   Pair<List<ApiTableChartData.Row>, Integer> tableRows,
																   ApiTablePropertiesRequest request,
																   GroupingTemplate newRequestTemplate,
																   GroupsPrepareParameters prepareParameters,
																   LocalizedMessages localizedMessages) {

		Pair<List<ApiTableChartData.Row>, Integer> rows;
		if (prepareParameters.createGroups) {
			rows = groupAndAggregate(objectClass, key, columnMeta, request, tableRows.getFirst(), localizedMessages);
			if (prepareParameters.cacheRows && !groupingTableManager.checkKey(key, objectClass) &&
																						newRequestTemplate != null) {
				groupingTableManager.addToCache(key, objectClass, rows.getFirst());
			}
		} else {
			rows = tableRows;
			if (!prepareParameters.fromCache) {
				appendRowIndex(rows.getFirst());
			}
		}

		Pair<List<ApiTableChartData.Row>, Integer> result;
		if (prepareParameters.applySkipTake) {
			Pair<List<ApiTableChartData.Row>, Integer> preparedRows = rowsApplySkipAndTake(rows,
																					prepareParameters.skip,
																					prepareParameters.take);
			// The page is copied into a new list before the clears below, so the returned rows
			// stay intact.
			result = Pair.of(new ArrayList<>(preparedRows.getFirst()), preparedRows.getSecond());

			// When createGroups is false, rows and tableRows are the same pair, so both clears
			// empty the same list.
			rows.getFirst().clear();
			tableRows.getFirst().clear();
		} else {
			result = rows;
		}
		return result;
	}

	/**
	 * Only non-technical rows get a number. For example, rows [data, technical, data] get indexes
	 * 0, none and 1.
	 */
	private void appendRowIndex(List<Row> rows) {
		AtomicLong index = new AtomicLong();
		rows.forEach(r -> {
			if (!r.technical) {
				r.setRowIndex(index.getAndIncrement());
			}
		});
	}

	private Pair<List<Row>, Integer> groupAndAggregate(Class<?> clazz, Long key, List<ColumnMeta> columnMeta,
													   ApiTablePropertiesRequest request, List<Row> rows,
													   LocalizedMessages localizedMessages) {
		ApiTableProperties properties = request != null ? request.tableProperties : null;
		Map<Long, GroupingTableParameters> collapsedTableGroups = classToCollapsedTableGroups.
				computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
		// Grouping happens only for a non-empty groupIdList. The returned count is the size of the
		// flattened result, including group rows.
		if (properties != null && properties.groupIdList != null && !properties.groupIdList.isEmpty()) {
			GroupingTableParameters groupingTableParameters = collapsedTableGroups.computeIfAbsent(key,
					k -> new GroupingTableParameters());
			GroupedTable rootGroup = customTableHelper.createGroups(columnMeta, rows, request);
			List<Row> result = new ArrayList<>();
			sortAndAggregateToRows(rootGroup, result, groupingTableParameters, properties, localizedMessages);
			return Pair.of(result, result.size());
		} else {
			// Turning grouping off drops the key's collapse state, so grouping again later starts
			// with nothing collapsed.
			collapsedTableGroups.remove(key);
			return Pair.of(rows, rows.size());
		}
	}

	private void sortAndAggregateToRows(GroupedTable rootTable, List<Row> rows,
										GroupingTableParameters groupingTableParameters, ApiTableProperties properties,
										LocalizedMessages localizedMessages) {
		// Collapse-all applies once and is then reset to false. In the subgroup branch,
		// values().remove(false) removes just one entry that maps to false.
		if (Boolean.TRUE.equals(groupingTableParameters.getCollapseAll())) {
			groupingTableParameters.computeCollapsedRows(rootTable.getSubGroupsAsList());
			groupingTableParameters.setCollapseAll(false);
		} else if (!groupingTableParameters.getCollapseAllInSubgroup().isEmpty()) {
			groupingTableParameters.computeCollapsedRowsInSubgroup(rootTable.getSubGroupsAsList());
			groupingTableParameters.getCollapseAllInSubgroup().values().remove(false);
		}

		List<String> collapsedRows = groupingTableParameters.getCollapsedRows();

		// The order is sort, aggregate, index, then flatten. properties is non-null here because
		// the only caller checks it first.
		rootTable.doSort(preparedSort(properties), localizedMessages);
		rootTable.doAggregate(properties.aggregation);
		rootTable.doIndex();

		rootTable.appendToRowsList(rows, collapsedRows);
	}

	// Grouped columns are sorted first (ascending unless a sort is given), followed by the remaining sorts
	private List<ApiTableProperties.Sort> preparedSort(ApiTableProperties properties) {
		List<ApiTableProperties.Sort> sortBy = properties.sortBy;
		List<ApiIdNameObject> groupIdList = properties.groupIdList;
		// For example, groups [country, city] with sortBy [city DESC, price ASC] give [country
		// ASC, city DESC, price ASC]. country has no sort, so it gets ASC, city keeps its DESC and
		// is removed from the ids, and price follows. groupIdList is assumed non-null in this
		// branch.
		if (sortBy != null && !sortBy.isEmpty()) {
			List<String> sortPropertiesIds = new ArrayList<>();
			for (ApiTableProperties.Sort sort : sortBy) {
				sortPropertiesIds.add(sort.property);
			}
			List<ApiTableProperties.Sort> preparedSortBy = new ArrayList<>();
			for (ApiIdNameObject groupBy : groupIdList) {
				String groupName = groupBy.id;
				if (!sortPropertiesIds.contains(groupName)) {
					preparedSortBy.add(new ApiTableProperties.Sort(groupBy.id, SortOrder.ASC));
				} else {
					sortBy.stream().filter(e -> e.property.equals(groupName)).findFirst().ifPresent(preparedSortBy::add);
					sortPropertiesIds.remove(groupName);
				}
			}
			for (String sortProperty : sortPropertiesIds) {
				for (ApiTableProperties.Sort sort : sortBy) {
					if (sort.property.equals(sortProperty)) {
						preparedSortBy.add(sort);
					}
				}
			}
			return preparedSortBy;
		} else if (groupIdList != null && !groupIdList.isEmpty()) {
			List<ApiTableProperties.Sort> preparedSortBy = new ArrayList<>();
			for (ApiIdNameObject group : groupIdList) {
				String groupName = group.getId();
				preparedSortBy.add(new ApiTableProperties.Sort(groupName, SortOrder.ASC));
			}
			return preparedSortBy;
		} else {
			// With no sorts and no groups, sortBy is returned unchanged, whether null or empty.
			return sortBy;
		}
	}

	public void collapse(Long key, Class<?> objectClass, ApiTableCollapseGroupRequest request) {
		// A null request, or one without the needed parameters, leaves the collapse state as it
		// is.
		if (request == null || !request.containsParameters()) {
			return;
		}
		groupingTableManager.collapse(key, objectClass, request.getRowId(), request.getType());
	}

	public boolean checkKey(Long key, Class<?> objectClass) {
		return groupingTableManager.checkKey(key, objectClass);
	}

	public Pair<List<Row>, Integer> getFromCache(Long key, Class<?> objectClass, int skip, int take) {
		return groupingTableManager.getFromCache(key, objectClass, skip, take);
	}

	public void removeFromCache(Long key, Class<?> objectClass) {
		groupingTableManager.removeFromCache(key, objectClass);
	}

	/**
	 * skip and take are read only when applySkipTake is set. fromCache only decides whether
	 * ungrouped rows get row numbers.
	 */
	public record GroupsPrepareParameters(boolean createGroups, boolean cacheRows, boolean applySkipTake,
										  boolean fromCache, int take, int skip){}
}
