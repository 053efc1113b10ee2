/*
 * Manages variations for variation and comparison experiments, along with the parameter tables and
 * result tables behind them. A client pages a link list or sourcing split table through
 * getParameterPersistableTableData, which records the page and request and merges stored and
 * pending values. It then edits rows through updateByIndex, which keeps only the edited entries in
 * the in-memory caches. createVariation and updateVariation then build the variator from those
 * caches in getVariationParams and clear them afterwards. Results are taken from the live run
 * while it is running or paused, otherwise from the stored run, and are flattened into filtered,
 * sorted and paged table rows.
 */
package com.garlania.service.services.variation;

import static com.garlania.data.util.ReflectionUtil.getFieldValue;
import static com.garlania.service.api.charts.ApiChartType.TABLE;
import static com.garlania.service.meta.table.EditorEnum.DOUBLE_EDITOR;
import static com.garlania.service.meta.table.EditorEnum.SWITCH_EDITOR;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableWrapper;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.experiment.variation.AVariationRun;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.accessor.CustomTypeParameterAccessor;
import com.garlania.data.experiment.variation.accessor.FieldAccessor;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.NumberRangeVariator;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariatorEntry;
import com.garlania.data.project.table.SortOrder;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiChartMetadata.ApiPropertyMetadata;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.experiment.variation.ApiMultipleLinkListData;
import com.garlania.service.api.experiment.variation.ApiNumberRangeData;
import com.garlania.service.api.experiment.variation.ApiVariation;
import com.garlania.service.api.experiment.variation.ApiVariationType;
import com.garlania.service.api.experiment.variation.body.MultipleLinkBody;
import com.garlania.service.api.experiment.variation.body.NumberRangeBody;
import com.garlania.service.api.mapper.table.PersistableDataMapper;
import com.garlania.service.api.mapper.table.TableMetadataMapper;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.experiment.variation.VariationMapper;
import com.garlania.service.execution.IExecutor;
import com.garlania.service.execution.state.GenericState;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.repository.rc.variation.VariationRepository;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.VariationResultsExportHelper;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class VariationService {
  private final RunManager runManager;
  private final PersistableService persistableService;
  private final ExperimentManager experimentManager;
  private final VariationRepository variationRepository;
  private final ScenarioManager scenarioManager;

  /**
   * Column layout shared by the LINK_LIST and MULTIPLE_LINK_LIST parameter tables. It is built in
   * createTempTable and used both for table metadata and for mapping each entry to an API row.
   */
  private PersistableTableData<? extends IPersistable> linkListTableData;
  /**
   * Column layout of the SOURCING_SPLIT parameter table, with a source column and three numeric
   * columns, built in createTempTable.
   */
  private PersistableTableData<? extends IPersistable> sourcingSplitTableData;
  private final ExecutionService executionService;
  private final EntityManager entityManager;
  private final CustomTypeManager customTypeManager;
  private final IAlxMessageSource messageSource;
  /**
   * Pending table edits, keyed rcId, then variationId ("new" for an unsaved variation), then
   * objectId, then entry id. The variators built in getVariationParams are read from here rather
   * than from the request body. Any create, update or delete clears the entries of that rc and
   * variation.
   */
  private Map<Long, Map<String, Map<Long, Map<Long, VariationPersistableTableEntry>>>> linkListCache;
  /**
   * Same nesting and clearing rules as linkListCache, but holds sourcing split entries with their
   * min, max and step values. getSourcingSplitEntries reads it when a SOURCING_SPLIT variator is
   * built.
   */
  private Map<Long, Map<String, Map<Long, Map<Long, VariationSourcingSplitTableEntry>>>> sourcingSplitCache;
  /**
   * Last skip and take per rc, stored by getParameterPersistableTableData. updateByIndex reads it
   * so that it fetches the same page of values the client is looking at, and clearCaches drops it.
   */
  private Map<Long, Pair<Integer, Integer>> skipTakeMap;
  /**
   * Last table request per key "rcId_objectId_tableId", stored by getParameterPersistableTableData
   * and read back by multiValueEditorForSwitch to rebuild the same filtered and sorted rows.
   */
  private Map<String, ApiTablePropertiesRequest> propertiesRequestMap;
  /**
   * Used to turn the untyped dto.getData() into typed variator bodies by writing it to JSON and
   * reading it back as the wanted class.
   */
  private Gson gson;

  /**
   * Runs once after injection. It defines the column ids, localization keys and editors of the two
   * parameter tables and creates the caches. The "min", "max" and "step" column ids are the same
   * strings that updateByIndex switches on when writing a cell.
   */
  @PostConstruct
  private void createTempTable() {
    linkListTableData = PersistableTableData.create(VariationPersistableTableEntry.class, "Variation_List_TableName",
        true, new ScenarioType[] { ScenarioType.SIM });
    linkListTableData.addColumn("value", "i18n-Variation_LinkList_Value", EditorEnum.TEXT_EDITOR);
    linkListTableData.addColumn("included", "i18n-Variation_LinkList_Included", EditorEnum.SWITCH_EDITOR);
    sourcingSplitTableData = PersistableTableData.create(VariationSourcingSplitTableEntry.class,
        "Variation_Sourcing_TableName", true, new ScenarioType[] { ScenarioType.SIM });
    sourcingSplitTableData.addColumn("source", "i18n-Variation_SourcingSplit_Source", EditorEnum.TEXT_EDITOR);
    sourcingSplitTableData.addColumn("min", "i18n-Variation_SourcingSplit_Min", EditorEnum.DOUBLE_EDITOR);
    sourcingSplitTableData.addColumn("max", "i18n-Variation_SourcingSplit_Max", EditorEnum.DOUBLE_EDITOR);
    sourcingSplitTableData.addColumn("step", "i18n-Variation_SourcingSplit_Step", EditorEnum.DOUBLE_EDITOR);
    // The top-level maps are concurrent. The inner levels are plain HashMaps created lazily by
    // updateByIndex and the fill methods.
    linkListCache = new ConcurrentHashMap<>();
    sourcingSplitCache = new ConcurrentHashMap<>();
    skipTakeMap = new ConcurrentHashMap<>();
    propertiesRequestMap = new ConcurrentHashMap<>();
    gson = new Gson();
  }

  /**
   * Builds the accessor and variator from the request and any pending table edits, adds the
   * variation as an undoable step, then reloads the stored variation to return its view.
   */
  public @NotNull ApiVariation createVariation(Long rcId, ApiVariation dto, String requestedUsername) {
    Pair<IAccessor, IVariator> params = getVariationParams(rcId, dto);
    Variation<?> variation = new Variation<>(params.getFirst(), params.getSecond());
    long addedVariationId = experimentManager.addVariationUndoable(rcId, variation, requestedUsername);
    // Must run after getVariationParams, because that method reads the pending edits. An unsaved
    // variation's edits live under "new", so a null dto.id clears that slot, and the rc's stored
    // skip and take are dropped too.
    clearCaches(rcId, dto.id == null ? "new" : String.valueOf(dto.id));
    Variation<?> addedVariation = experimentManager.getVariationByIdAndRc(addedVariationId, rcId);
    // Custom types on the accessed object are resolved before mapping, so the returned view
    // carries them.
    if (null != addedVariation.getAccessor()) {
      Object object = addedVariation.getAccessor().getObject();
      customTypeManager.resolveCustomTypes(object);
    }
    return VariationMapper.mapToView(addedVariation);
  }

  /**
   * Builds a command that replaces the ScenarioVariator's "values" with the given scenarios. The
   * command is only returned here, not executed. The rc must be a ComparisonExperimentData whose
   * variation holds a ScenarioVariator, or the casts throw ClassCastException.
   */
  public ICommand createScenarioVariation(Long rcId, Collection<Long> scenarioIds) {
    List<Scenario> scenarios = scenarioManager.getScenarios(scenarioIds);
    ComparisonExperimentData data = (ComparisonExperimentData) experimentManager.getRC(rcId);
    ScenarioVariator variator = (ScenarioVariator)data.getVariation().getVariator();
    PropertyChangeCommand<ScenarioVariator, List<Scenario>> variatorValuesChangeCommand = new PropertyChangeCommand<>(entityManager, 
      variator, "values", scenarios);
    // The change model tags the command with project, scenario and rc ids and the type
    // "experiment-settings", so the change is attributed to that rc's settings.
    variatorValuesChangeCommand.addChangeModel(ChangeModel.builder().projectId(data.getProjectId()).scenarioId(data.getScenarioId()).rcId(data.getId()).type("experiment-settings").build());
    return variatorValuesChangeCommand;
  }

  /**
   * Throws EntityNotFoundException before anything changes if the variation id is unknown.
   * Otherwise it deletes the variation as an undoable step and drops any pending table edits kept
   * for it.
   */
  @Transactional
  public void deleteVariation(Long rcId, Long variationId, String requestedUsername) {
    Variation<?> variation = variationRepository.findById(variationId)
        .orElseThrow(EntityNotFoundException::new);
    experimentManager.deleteVariationUndoable(rcId, variation, requestedUsername);
    clearCaches(rcId, String.valueOf(variationId));
  }

  /**
   * Removes only the given variation's slot, so pending edits of other variations of the same rc
   * are kept. The skip and take pair is removed for the whole rc. A missing rc level is skipped
   * rather than failing.
   */
  private void clearCaches(Long rcId, String variationId) {
    Optional.ofNullable(linkListCache.get(rcId)).ifPresent(m -> m.remove(variationId));
    Optional.ofNullable(sourcingSplitCache.get(rcId)).ifPresent(m -> m.remove(variationId));
    skipTakeMap.remove(rcId);
  }

  /**
   * Requires a non-null id, then applies the rebuilt accessor and variator to the stored variation
   * as an undoable step. The returned view is mapped from the same entity instance that was passed
   * to updateVariationUndoable.
   */
  @Transactional
  public @NotNull ApiVariation updateVariation(Long rcId, ApiVariation dto, String requestedUsername) {
    if (dto.getId() == null) {
      throw new IllegalArgumentException("variationId should be not null");
    }

    // Built before clearCaches, because the variator values come from the pending edits of this
    // variation.
    Pair<IAccessor, IVariator> params = getVariationParams(rcId, dto);
    Variation<?> variation = variationRepository.findById(dto.id)
        .orElseThrow(EntityNotFoundException::new);
    IVariator variator = params.getSecond();
    IAccessor accessor = params.getFirst();
    experimentManager.updateVariationUndoable(rcId, variation, variator, accessor, requestedUsername);
    clearCaches(rcId, String.valueOf(dto.id));

    return VariationMapper.mapToView(variation);
  }

  /**
   * Describes the result table columns: iteration and description, then five columns for each
   * statistic that is not a template. Returns only those two columns when no results exist yet.
   */
  public ApiChartMetadata getResultMeta(Long rcId) {
    List<VariationResult> result = getVariationResult(rcId);

    List<ApiPropertyMetadata> propertyMetadata = new ArrayList<>();
    propertyMetadata.add(new ApiPropertyMetadata("iteration", Messages.Text_Iteration));
    propertyMetadata.add(new ApiPropertyMetadata("description", Messages.ChartService_Description));

    AtomicInteger counter = new AtomicInteger(0);
    // Columns are derived from the first result only, so every result is expected to list the same
    // non-template statistics in the same order.
    result.stream().findFirst()
        .ifPresent((res) -> res.getResults().stream().filter(item -> !item.isTemplate()).forEach(item -> {
          int index = counter.incrementAndGet();
          // Suffixes start at 1. With two non-template statistics, for example, the keys are
          // statistics1, min1, max1, mean1, stdDev1, statistics2 and so on, 12 columns in all.
          propertyMetadata.add(new ApiPropertyMetadata("statistics" + index, Messages.DashboardExportChartStatisticsName));
          propertyMetadata.add(new ApiPropertyMetadata("min" + index, Messages.Text_Min, DOUBLE_EDITOR));
          propertyMetadata.add(new ApiPropertyMetadata("max" + index, Messages.Text_Max, DOUBLE_EDITOR));
          propertyMetadata.add(new ApiPropertyMetadata("mean" + index, Messages.Text_Mean, DOUBLE_EDITOR));
          propertyMetadata.add(new ApiPropertyMetadata("stdDev" + index, Messages.Text_Std_Dev, DOUBLE_EDITOR));
        }));

    return new ApiChartMetadata("variationResult", Messages.Variation_Result, TABLE, propertyMetadata);
  }

  /**
   * Flattens each variation result into one row, using the same cell keys as getResultMeta. It
   * then filters, sorts and pages the rows in memory from the request.
   */
  public ApiTableChartData getResultData(Long rcId, final ApiTablePropertiesRequest request
    , int skip, int take) {
    List<VariationResult> result = getVariationResult(rcId);

    List<ApiTableChartData.Row> rows = new ArrayList<>();
    result.forEach(r -> {
      List<ApiTableChartData.Cell> values = new ArrayList<>();
      // The stored index is zero-based and shown as one-based, so index 0 appears as iteration 1.
      values.add(new ApiTableChartData.Cell("iteration", r.getIndex() + 1));
      values.add(new ApiTableChartData.Cell("description", r.getDescription()));

      AtomicInteger counter = new AtomicInteger(0);
      r.getResults().stream().filter(item -> !item.isTemplate()).forEach(item -> {
        int index = counter.incrementAndGet();
        values.add(new ApiTableChartData.Cell("statistics" + index, item.getName()));
        values.add(new ApiTableChartData.Cell("min" + index, item.getMin()));
        values.add(new ApiTableChartData.Cell("max" + index, item.getMax()));
        values.add(new ApiTableChartData.Cell("mean" + index, item.getMean()));
        values.add(new ApiTableChartData.Cell("stdDev" + index, item.getStdDev()));
      });

      rows.add(new ApiTableChartData.Row(values));
    });


    ApiTableChartData data = new ApiTableChartData(rcId, ApiChartType.TABLE);

    List<ApiTableChartData.Row> filteredAndSorted = new ArrayList<>(rows);
    // Filters accumulate. A row survives each filter only if it has a cell with that key whose
    // text contains the filter value, ignoring case.
    for (ApiTableProperties.PropertyValue value : request.tableProperties.filter.propertiesList) {

      filteredAndSorted = filteredAndSorted.stream().filter(row -> row.propertiesList.stream()
          .anyMatch(cell -> cell.key.equals(value.key) && StringUtils.containsAnyIgnoreCase(cell.value.toString(), value.value))).collect(toList());
    }

    // With no sort given, the request's own sortBy list gets "iteration" ascending added, so the
    // caller's request object is changed.
    if (request.tableProperties.sortBy.isEmpty()) {
      request.tableProperties.sortBy.add(new ApiTableProperties.Sort("iteration", SortOrder.ASC));
    }

    for(ApiTableProperties.Sort sort : request.tableProperties.sortBy) {
      // Each sort key re-sorts the previous result, and the sort is stable. The last key in sortBy
      // is therefore the primary order. Skip and take are applied after this loop.
      filteredAndSorted = filteredAndSorted.stream().sorted((r1, r2) -> {
        Comparable<Object> left = extractRowValueAsComparable(r1, sort.property);
        Comparable<Object> right = extractRowValueAsComparable(r2, sort.property);
        // Rows lacking a value for the sort key always go after rows that have one, whatever the
        // sort direction. Two missing values compare as equal.
        if (left == null || right == null) {
          return left == right ? 0 : (left == null ? 1 : -1);
        }
        int res = left.compareTo(right);
        return sort.order == SortOrder.ASC ? res : -res;
      })
          .collect(toList());
    }

    // totalEntityCount is the row count after filtering but before skip and take. For example, 25
    // matching rows with skip 20 and take 10 return 5 rows and a total of 25.
    data.entityList = filteredAndSorted.stream().skip(skip).limit(take).collect(toList());
    data.totalEntityCount = filteredAndSorted.size();
    return data;
  }

  /**
   * Applies each non-empty filter value in turn as a case-insensitive substring match on the
   * entry's field of that name. Entries whose field is missing or null are dropped.
   */
  private <T extends NotPersistable> List<T> getFilteredNotPersistableList(List<T> tableEntryList,
                                                                           ApiTableProperties.Filter filter,
                                                                           LocalizedMessages localizedMessages) {
    List<T> resultList = tableEntryList;
    for (ApiTableProperties.PropertyValue propertyValue : filter.propertiesList) {
      // An empty value puts no restriction on that column.
      if (propertyValue.value.isEmpty()) {
        continue;
      }
      resultList = resultList.stream()
          .filter(p -> {
            Object persistablePropertyValue = extractPersistablePropertyValue(p, propertyValue.key, localizedMessages);
            return null != persistablePropertyValue &&
                    StringUtilities
                        .containsIgnoreCase(persistablePropertyValue.toString(), propertyValue.value);
          }).collect(Collectors.toList());
    }
    return resultList;
  }

  /**
   * Re-sorts the list once per sort key in the order given. Values that are not Comparable,
   * including missing fields, sort after the others in both directions.
   */
  private <T extends NotPersistable> List<T> getSortedNotPersistableList(List<T> tableEntryList,
                                                                         List<ApiTableProperties.Sort> sortBy,
                                                                         LocalizedMessages localizedMessages) {
    List<T> resultList = tableEntryList;
    for (ApiTableProperties.Sort sort : sortBy) {
      resultList = resultList.stream()
          .sorted((r1, r2) -> {
            Comparable left = extractPersistablePropertyValueAsComparable(r1, sort.property, localizedMessages);
            Comparable right = extractPersistablePropertyValueAsComparable(r2, sort.property, localizedMessages);
            // Descending order swaps the operands instead of negating, so the null handling above
            // still puts missing values last.
            if (null != left && null != right) {
              return sort.order == SortOrder.ASC ? (left.compareTo(right)) : (right.compareTo(left));
            } else if (null != left) {
              return -1;
            } else if (null != right) {
              return 1;
            } else {
              return 0;
            }
          }).collect(Collectors.toList());
    }
    return resultList;
  }

  /**
   * Returns null for values that are not Comparable, which the sort then treats like missing
   * values.
   */
  private Comparable extractPersistablePropertyValueAsComparable(Object entry,
                                                                 String property, LocalizedMessages localizedMessages) {
    Object propertyValue = extractPersistablePropertyValue(entry, property, localizedMessages);
    return propertyValue instanceof Comparable ? (Comparable)propertyValue : null;
  }

  /**
   * Looks up the field by reflection on the entry's runtime class. Returns null when no such field
   * exists.
   */
  private Object extractPersistablePropertyValue(Object entry, String property, LocalizedMessages localizedMessages) {
    Field field = ReflectionUtil.getField(property, entry.getClass());
    if (null == field) return null;
    Object object = ReflectionUtil.getFieldValue(field, entry);
    // Linked persistables are replaced by their localized display text, so filtering and sorting
    // work on what the user sees, not on object identity.
    if (object instanceof IPersistable) {
      return localizedMessages.getComplexMessage(object.toString());
    }
    return object;
  }

  /**
   * Returns the first non-null value of the cell with that key, cast to Comparable. Returns null
   * when no such cell exists or every matching value is null.
   */
  private Comparable<Object> extractRowValueAsComparable(ApiTableChartData.Row row, String property) {
    return row.propertiesList.stream()
        .filter(r -> r.key.equals(property))
        .map(ApiTableChartData.Cell::getValue)
        .filter(v -> v != null)
        .map(Comparable.class::cast)
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns the results of the live run while its executor is RUNNING or PAUSE. Otherwise it uses
   * the run stored for the rc, and returns an empty list when there is none.
   */
  public List<VariationResult> getVariationResult(Long rcId) {
    IExecutor<?, ?> executor = executionService.getExecutor(rcId);
    AVariationRun<?> run;
    if (executor != null) {
      var state = executor.getState().getGenericState();
      if (state == GenericState.RUNNING || state == GenericState.PAUSE) {
        run = (AVariationRun<?>)executor.getExperimentRun();
      } else {
        run = (AVariationRun<?>)runManager.getRunByRcId(rcId);
      }
    } else {
      run = (AVariationRun<?>)runManager.getRunByRcId(rcId);
    }
    // Covers an rc that has never been run.
    if (run == null) return List.of();
    List<VariationResult> results = run.getResults();
    IExperimentData experimentData = experimentManager.getRC(rcId);
    // Only statistics whose configuration is marked to be collected are kept, matched by
    // statistics name.
    List<String> names = experimentData.getStatisticsSettings().getStatisticsConfigurations().stream()
        .filter(StatisticsConfiguration::isCollect)
        .map(s -> s.getStatistics().getName())
        .collect(Collectors.toList());
    // Filters each result's statistics in place, so the run's own result objects lose the other
    // statistics, not a copy.
    results.forEach(r -> r.getResults().removeIf(item -> !names.contains(item.getName())));
    return results.stream()
        .sorted(Comparator.comparingInt(AbstractOptimizationResult::getIndex))
        .collect(Collectors.toList());
  }

  /**
   * Turns the request into an accessor for the chosen object's parameter and a variator for the
   * chosen type. Link list and sourcing split values come from the pending-edit caches, not from
   * the request body.
   */
  private Pair<IAccessor, IVariator> getVariationParams(Long rcId, ApiVariation dto) {
    String variationId = String.valueOf(dto.id);
    // String.valueOf on a null id yields "null", which is mapped to the "new" slot that unsaved
    // variations use in the caches.
    if (variationId == null || variationId.equals("null")) {
      variationId = "new";
    }
    // set accessors
    ApiVariationType type = ApiVariationType.valueOf(dto.getVariationType().getId());
    String objectType = dto.objectType.id;

    Long objectId = Long.valueOf(dto.object.id);
    String parameterId = dto.parameter.id;
    IPersistable persistable = persistableService.getPersistable(objectType, objectId);

    IAccessor accessor;

    // For multi-customized objects, a real Java field with that name wins. Otherwise the parameter
    // is treated as a custom type parameter of the object.
    if (persistable instanceof IGenericMultiCustomizedObject) {
      if (ReflectionUtil.hasField(parameterId, persistable.getClass())) {
        accessor = new FieldAccessor(persistable, parameterId);
      } else {
        accessor = new CustomTypeParameterAccessor((IPersistableMultiCustomizedObject) persistable, parameterId);
      }
    } else {
      accessor = new FieldAccessor(persistable, parameterId);
    }
    // set variators
    IVariator variator = null;
    // Serialized once and parsed below into the body class that matches the variation type.
    String dataJson = gson.toJson(dto.getData());
    switch (type) {
      case LINK_LIST:
        LinkListVariator lv = new LinkListVariator();
        // getPersistables requires cached edits for this rc, variation and object. When any level
        // is missing it throws NullPointerException rather than returning an empty list.
        lv.setValues(getPersistables(rcId, variationId, objectId));
        variator = lv;
        break;
      case MULTIPLE_LINK_LIST:
        MultipleLinkListVariator mlv = new MultipleLinkListVariator();
        mlv.setValues(getPersistables(rcId, variationId, objectId));
        // Only the minimum and maximum counts come from the body. The selectable values come from
        // the cache, as for a plain link list.
        MultipleLinkBody mlb = (MultipleLinkBody) ((ApiMultipleLinkListData) gson.fromJson(dataJson, ApiMultipleLinkListData.class))
          .getBody();
        mlv.setMinValues(mlb.getMinNumberValues());
        mlv.setMaxValues(mlb.getMaxNumberValues());
        variator = mlv;
        break;
      case SOURCING_SPLIT:
        SourcingSplitVariator sv = new SourcingSplitVariator();
        // Same cache requirement as the link list case, here on the sourcing split cache.
        sv.setEntries(getSourcingSplitEntries(rcId, variationId, objectId));
        variator = sv;
        break;
      // The only type configured purely from the request body, with no table involved.
      case NUMBER_RANGE:
        NumberRangeVariator nv = new NumberRangeVariator();
        NumberRangeBody nrb = (NumberRangeBody) ((ApiNumberRangeData) gson.fromJson(dataJson,
          ApiNumberRangeData.class)).getBody();
        nv.setMin(nrb.getMin());
        nv.setMax(nrb.getMax());
        nv.setStep(nrb.getStep());
        variator = nv;
        break;
      // Any other type leaves the variator null and returns only the accessor.
      default:
        break;
    }
    return Pair.of(accessor, variator);
  }

  /**
   * Uses getById, so the entity is resolved by id through the repository rather than through the
   * rc.
   */
  public @NotNull ApiVariation getVariation(Long id) {
    return VariationMapper.mapToView(variationRepository.getById(id));
  }

  /**
   * True when the caches hold at least one included link entry or at least one sourcing split
   * entry with a value for this rc, variation and object.
   */
  public Boolean hasData(Long rcId, String variationId, Long objectId) {
    return hasPersistables(rcId, variationId, objectId) || hasSourcingSplitEntries(rcId, variationId, objectId);
  }

  /**
   * The NullPointerException raised when a cache level is absent is taken to mean "no data".
   */
  private boolean hasPersistables(Long rcId, String variationId, Long objectId) {
    try {
      return !getPersistables(rcId, variationId, objectId).isEmpty();
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * Same absent-level handling as hasPersistables, for the sourcing split cache.
   */
  private boolean hasSourcingSplitEntries(Long rcId, String variationId, Long objectId) {
    try {
      return !getSourcingSplitEntries(rcId, variationId, objectId).isEmpty();
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * Returns the linked values of the cached entries whose included flag is set, in map iteration
   * order.
   */
  private List<IPersistable> getPersistables(Long rcId, String variationId, Long objectId) {
    return linkListCache.get(rcId).get(variationId).get(objectId).values().stream()
        .filter(VariationPersistableTableEntry::isIncluded)
        .map(VariationPersistableTableEntry::getValue)
        .collect(Collectors.toList());
  }

  /**
   * Keeps entries with at least one of max, min or step set, and turns each into a variator entry.
   * The source is cast to FacilityData.
   */
  private List<SourcingSplitVariatorEntry> getSourcingSplitEntries(Long rcId, String variationId, Long objectId) {
    return sourcingSplitCache.get(rcId).get(variationId).get(objectId).values().stream()
        .filter(entry -> ObjectUtils.anyNotNull(entry.getMax(), entry.getMin(), entry.getStep()))
        .map(entry -> new SourcingSplitVariatorEntry((FacilityData) entry.getSource(), entry.getMin(),
            entry.getMax(), entry.getStep()))
        .collect(Collectors.toList());
  }

  /**
   * Returns the value of the first filter property, or null when any level of the request is
   * absent or the list is empty.
   */
  private String extractSearchText(ApiTablePropertiesRequest request) {
    if (request != null) {
      ApiTableProperties properties = request.tableProperties;
      if (properties != null) {
        ApiTableProperties.Filter filter = properties.filter;
        if (filter != null) {
          List<ApiTableProperties.PropertyValue> propertiesList = filter.propertiesList;
          if (propertiesList != null && !propertiesList.isEmpty()) {
            ApiTableProperties.PropertyValue propertyValue = propertiesList.get(0);
            return propertyValue.value;
          }
        }
      }

    }
    return null;
  }

  /**
   * Link list and multiple link list share one table layout. Sourcing split has its own. Any other
   * type gets null.
   */
  public ApiTableMetadata getParameterTableMeta(ApiVariationType variationType) {
    ApiTableMetadata metadata = null;
    switch (variationType) {
      case LINK_LIST, MULTIPLE_LINK_LIST :
        metadata = TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(linkListTableData);
        break;
      case SOURCING_SPLIT:
        metadata = TableMetadataMapper.INSTANCE.tableDataToApiTableMetadata(sourcingSplitTableData);
        break;
    }

    // Buttons are removed from the metadata before it is returned.
    if (metadata != null) {
      metadata.buttons = null;
    }
    return metadata;
  }

  /**
   * Chooses the editor for a multi-cell edit. Link list tables go to the switch logic, sourcing
   * split always offers a double editor starting at 0.0, and other types get null.
   */
  public ApiEditorValue multiValueEditor(Long rcId,
                             String objectType, Long objectId, String parameterId, ApiVariationType variationType,
                             String variationId, ApiIndexSelectionValueRequest request) {
    switch (variationType) {
      case LINK_LIST, MULTIPLE_LINK_LIST :
        return multiValueEditorForSwitch(rcId, objectType, objectId, parameterId, variationType, variationId, request);
      case SOURCING_SPLIT :
        return ApiEditorValue.builder().editor(DOUBLE_EDITOR).value(0.0).build();
    }
    return null;
  }

  /**
   * Works out which editor and initial value to show for the selected cells. Only when all
   * selected columns use the switch editor does it compute a shared boolean value.
   */
  private ApiEditorValue multiValueEditorForSwitch(Long rcId, String objectType,
                                       Long objectId, String parameterId, ApiVariationType variationType,
                                       String variationId, ApiIndexSelectionValueRequest request) {
    // The columns touched by the selection, each counted once.
    List<String> editableColumns = request.indexSelectionList.stream().map(x -> x.columnId).distinct().toList();
    ApiTableMetadata parameterTableData = getParameterTableMeta(variationType);
    List<EditorEnum> editors = parameterTableData.properties.stream()
        .filter(x -> editableColumns.contains(x.id))
        .map(x -> x.editor).distinct().toList();
    // Columns with different editors, or none matched, give an empty editor and value.
    if (editors.size() != 1) {
      return ApiEditorValue.builder().editor(null).value(null).build();
    }
    // A single non-switch editor is returned without a value.
    if (editors.get(0) != EditorEnum.SWITCH_EDITOR) {
      return ApiEditorValue.builder().editor(editors.get(0)).build();
    }
    // Uses the same key format as getParameterPersistableTableData, which stored the request with
    // tableId in the last position. With no stored request, an empty one is used.
    String key = rcId + "_" + objectId + "_" + objectType;
    ApiTablePropertiesRequest propertiesRequest =
        propertiesRequestMap.getOrDefault(key, ApiTablePropertiesRequest.empty());
    // Rebuilds the rows the client sees with the stored filter and sort. This call also overwrites
    // the rc's stored skip and take with (0, 0), which updateByIndex reads later.
    ApiTableData persistableTableData =
        getParameterPersistableTableData(rcId, objectType, parameterId, objectId, variationId, 0, 0, variationType,
            propertiesRequest, LocaleContextHolder.getLocale());
    // Maps each row position to the value of the first selected column in that row, defaulting to
    // false when the row lacks it.
    Map<Integer, Object> booleanParameters = IntStream.range(0, persistableTableData.entityList.size())
        .boxed()
        .collect(toMap(i -> i,
            i -> ((ApiClassData)persistableTableData.entityList.get(i)).propertiesList.stream()
                .filter(p -> editableColumns.contains(p.key)).findFirst().map(p -> p.value).orElse(false)));
    // Collapses the distinct values of the selected rows. All true gives true, all false gives
    // false, and mixed values give false. An empty selection gives true.
    Object result = request.indexSelectionList.stream()
        .map(x -> booleanParameters.get(x.rowFrom)).distinct()
        .reduce((left, right) -> false).orElse(true);

    return ApiEditorValue.builder().editor(SWITCH_EDITOR).value(result).build();
  }

  /**
   * Applies one value to ranges of rows, identified by their positions in the filtered and sorted
   * table. The edited entries are stored in the pending-edit cache rather than written to the
   * database.
   */
  public void updateByIndex(Long rcId, String tableId,
                            String parameterId, Long objectId, String variationId,
                            ApiVariationType variationType, ApiIndexSelectionValueRequest request, Locale locale) {
    IExperimentData experimentData = experimentManager.getRC(rcId);
    if (variationType == ApiVariationType.NUMBER_RANGE) {
      throw new IllegalArgumentException("Tables exist only for link data types");
    }

    if (!(experimentData instanceof VariationExperimentData)) {
      throw new IllegalArgumentException("Rc is not valid for variation experiment");
    }
    Long scenarioId = experimentData.getScenarioId();
    // Without a recorded page, the values are fetched from position 0 with up to 1000 rows.
    Pair<Integer, Integer> skipTake = skipTakeMap.get(rcId);
    // The rows must be rebuilt exactly as the client saw them, so that rowFrom and rowTo point at
    // the same entries.
    List<? extends IPersistable> values = persistableService.getParameterAvailableValues(
        scenarioId, tableId, parameterId, objectId,
        Optional.ofNullable(skipTake).map(Pair::getFirst).orElse(0),
        Optional.ofNullable(skipTake).map(Pair::getSecond).orElse(1000),
        variationType);

    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

    switch (variationType) {
      case LINK_LIST, MULTIPLE_LINK_LIST:
        List<VariationPersistableTableEntry> persistableTableEntries = values.stream()
            .map(VariationPersistableTableEntry::new)
            .peek(e -> e.setObjectId(objectId))
            .collect(Collectors.toList());
        // Boolean.parseBoolean is true only for "true" in any case. Any other text sets included
        // to false.
        Boolean boolValue = Boolean.parseBoolean((String) request.value);
        // Earlier pending edits are laid over the fresh entries first, so rows outside the
        // selection keep their cached state when they are merged back.
        mergeDataFromListCache(rcId, variationId, objectId, persistableTableEntries);
        // The request's filter and sort must match the ones used to display the table, or the row
        // positions select different entries.
        List<VariationPersistableTableEntry> sortedPersistableTableEntries = getSortedNotPersistableList(
          getFilteredNotPersistableList(persistableTableEntries, request.tableProperties.filter, localizedMessages),
          request.tableProperties.sortBy,
          localizedMessages
        );
        List<VariationPersistableTableEntry> entriesForMerge = new ArrayList<>();

        // Ranges are inclusive. rowFrom 2 with rowTo 4 changes three rows.
        request.indexSelectionList.forEach(index -> {
          for (int i = index.rowFrom; i <= index.rowTo; i++) {
            sortedPersistableTableEntries.get(i).setIncluded(boolValue);
            entriesForMerge.add(sortedPersistableTableEntries.get(i));
          }
        });

        // Missing cache levels are created on demand, so the first edit of an rc, variation or
        // object starts a fresh map.
        if (!linkListCache.containsKey(rcId)) {
          linkListCache.put(rcId, new HashMap<>());
        }
        if (!linkListCache.get(rcId).containsKey(variationId)) {
          linkListCache.get(rcId).put(variationId, new HashMap<>());
        }
        if (!linkListCache.get(rcId).get(variationId).containsKey(objectId)) {
          linkListCache.get(rcId).get(variationId).put(objectId, new HashMap<>());
        }
        // Entries are keyed by id, so editing the same row again replaces the earlier entry.
        entriesForMerge.forEach(e -> linkListCache.get(rcId).get(variationId).get(objectId).put(e.getId(), e));
        break;
      case SOURCING_SPLIT :
        // Each entry records the object it belongs to before filtering and sorting.
        List<VariationSourcingSplitTableEntry> sourcingSplitTableEntries = values.stream()
            .map(VariationSourcingSplitTableEntry::new).peek(e -> e.setObjectId(objectId))
            .collect(Collectors.toList());
        mergeDataFromSourcingCache(rcId, variationId, objectId, sourcingSplitTableEntries);

        List<VariationSourcingSplitTableEntry> sortedSourcingSplitTableEntries = getSortedNotPersistableList(
          getFilteredNotPersistableList(sourcingSplitTableEntries,request.tableProperties.filter, localizedMessages),
          request.tableProperties.sortBy,
          localizedMessages
        );

        List<VariationSourcingSplitTableEntry> sourcingEntriesForMerge = new ArrayList<>();

        // The value is parsed again for each range. A string that is not a number skips that range
        // without changing anything.
        request.indexSelectionList.forEach(index -> {
          Double value;
          // The client may send the number as text or as a JSON number.
          if (request.value instanceof String) {
            try {
              value = Double.parseDouble((String)request.value);
            } catch (NumberFormatException e) {
              return;
            }
          } else {
            value = ((Number)request.value).doubleValue();
          }
          // Inclusive range, as for link lists.
          for (int i = index.rowFrom; i <= index.rowTo; i++) {
            String column = index.columnId;
            int columnIndex = -1;
            // Maps the column id to a setter index. Any other column leaves the entry unchanged,
            // yet it is still added to the merge list.
            switch (column) {
              case "max" -> columnIndex = 1;
              case "min" -> columnIndex = 0;
              case "step" -> columnIndex = 2;
            }
            switch (columnIndex) {
              case 0 -> sortedSourcingSplitTableEntries.get(i).setMin(value);
              case 1 -> sortedSourcingSplitTableEntries.get(i).setMax(value);
              case 2 -> sortedSourcingSplitTableEntries.get(i).setStep(value);
            }
            // The same entry is added once per selected column, and the later cache put by id
            // keeps a single copy.
            sourcingEntriesForMerge.add(sortedSourcingSplitTableEntries.get(i));
          }
        });

        // Same lazy level creation as the link list branch, here for the sourcing split cache.
        if (!sourcingSplitCache.containsKey(rcId)) {
          sourcingSplitCache.put(rcId, new HashMap<>());
        }
        if (!sourcingSplitCache.get(rcId).containsKey(variationId)) {
          sourcingSplitCache.get(rcId).put(variationId, new HashMap<>());
        }
        if (!sourcingSplitCache.get(rcId).get(variationId).containsKey(objectId)) {
          sourcingSplitCache.get(rcId).get(variationId).put(objectId, new HashMap<>());
        }
        sourcingEntriesForMerge.forEach(e -> sourcingSplitCache.get(rcId).get(variationId).get(objectId)
            .put(e.getId(), e));
        break;
    }
  }

  /**
   * Returns one page of selectable values for a parameter as table rows. Stored variator values
   * are merged first, then pending edits, so cached edits win over what the database holds.
   */
  public ApiTableData getParameterPersistableTableData(Long rcId,
      String tableId, String parameterId, Long objectId, String variationId,
      int skip, int take,
      ApiVariationType variationType, ApiTablePropertiesRequest request,
                                                Locale locale) {
    // Remembered so that later index-based edits and editor lookups rebuild this same page with
    // this same filter and sort.
    skipTakeMap.put(rcId, Pair.of(skip, take));
    propertiesRequestMap.put(rcId + "_" + objectId + "_" + tableId, request);
    IExperimentData experimentData = experimentManager.getRC(rcId);
    if (variationType == ApiVariationType.NUMBER_RANGE) {
      throw new IllegalArgumentException("Tables exist only for link data types");
    }
    if (!(experimentData instanceof VariationExperimentData)) {
      throw new IllegalArgumentException("Rc is not valid for variation experiment");
    }
    Long scenarioId = experimentData.getScenarioId();
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    // Skip and take are passed to the value query, so filtering and sorting below only ever see
    // this page.
    List<? extends IPersistable> values = persistableService.getParameterAvailableValues(
        scenarioId, tableId, parameterId, objectId, skip, take, variationType);

    // Custom types are resolved before the values are wrapped, so the table shows resolved data.
    values.forEach(customTypeManager::resolveCustomTypes);
    ApiTableData apiTableData = new ApiTableData();
    List<ApiClassData> apiClassData = null;
    switch (variationType) {
      case LINK_LIST, MULTIPLE_LINK_LIST:
        List<VariationPersistableTableEntry> tableEntryList = values.stream().map(VariationPersistableTableEntry::new)
                .collect(Collectors.toList());
        // For a saved variation, values already in its variator are marked included. The "new"
        // slot has nothing in the database.
        mergeDataFromDb(variationId, mergeLinkListValues(tableEntryList, objectId));
        // Pending edits override the database state, including switching an included value off.
        mergeDataFromListCache(rcId, variationId, objectId, tableEntryList);
        // For a saved variation, every entry of this page, with its merged state, goes into the
        // cache. getPersistables can then rebuild the full variator on update, not only the edited
        // rows.
        fillLinkListCacheFromDb(rcId, variationId, objectId, tableEntryList);

        apiClassData = getSortedNotPersistableList(getFilteredNotPersistableList(tableEntryList,
                        request.tableProperties.filter, localizedMessages),
                request.tableProperties.sortBy, localizedMessages)
            .stream()
            .map(e -> PersistableDataMapper.INSTANCE.instanceToApiClassData((PersistableTableData) linkListTableData, e))
            .collect(Collectors.toList());
        break;
      case SOURCING_SPLIT :
        List<VariationSourcingSplitTableEntry> sourcingSplitTableEntries = values.stream().map(VariationSourcingSplitTableEntry::new)
            .collect(Collectors.toList());
        // Same order as the link list case. Stored min, max and step come first, then pending
        // edits, then the page is cached for saved variations.
        mergeDataFromDb(variationId, mergeSourcingSplitValues(sourcingSplitTableEntries, objectId));
        mergeDataFromSourcingCache(rcId, variationId, objectId, sourcingSplitTableEntries);
        fillSourcingSplitCacheFromDb(rcId, variationId, objectId, sourcingSplitTableEntries);

        apiClassData = getSortedNotPersistableList(getFilteredNotPersistableList(sourcingSplitTableEntries,
                        request.tableProperties.filter, localizedMessages),
                request.tableProperties.sortBy, localizedMessages)
            .stream()
            .map(e -> PersistableDataMapper.INSTANCE.instanceToApiClassData((PersistableTableData) sourcingSplitTableData, e))
            .collect(Collectors.toList());
        break;
    }
    // The count is the number of rows on this page after filtering, not a total across pages.
    apiTableData.totalEntityCount = null != apiClassData? apiClassData.size() : 0L;
    apiTableData.entityList = apiClassData;
    return apiTableData;
  }

  /**
   * Copies the included flag from cached entries onto the fresh entries with the same id. Nothing
   * happens when any cache level is missing, and cached ids absent from data are ignored.
   */
  private void mergeDataFromListCache(Long rcId, String variationId, Long objectId,
      List<VariationPersistableTableEntry> data) {
    Map<Long, VariationPersistableTableEntry> entryMap;
    if (
        linkListCache.get(rcId) == null
            || linkListCache.get(rcId).get(variationId) == null
            || (entryMap = linkListCache.get(rcId).get(variationId).get(objectId)) == null
    ) {
      return;
    }
    entryMap.values().forEach(e -> {
      for (VariationPersistableTableEntry entry : data) {
        if (e.getId().equals(entry.getId())) {
          entry.setIncluded(e.isIncluded());
        }
      }
    });
  }

  /**
   * Copies min, max and step from cached entries onto fresh entries with the same id, including
   * null values. Returns early when any cache level is missing.
   */
  private void mergeDataFromSourcingCache(Long rcId, String variationId, Long objectId,
      List<VariationSourcingSplitTableEntry> data) {
    Map<Long, VariationSourcingSplitTableEntry> entryMap;
    if (
        sourcingSplitCache.get(rcId) == null
            || sourcingSplitCache.get(rcId).get(variationId) == null
            || (entryMap = sourcingSplitCache.get(rcId).get(variationId).get(objectId)) == null
    ) {
      return;
    }
    entryMap.values().forEach(e -> {
      for (VariationSourcingSplitTableEntry entry : data) {
        if (e.getId().equals(entry.getId())) {
          entry.setMin(e.getMin());
          entry.setMax(e.getMax());
          entry.setStep(e.getStep());
        }
      }
    });
  }

  /**
   * Only saved variations have a numeric id. "new" is skipped, and an unknown id leaves the data
   * unchanged.
   */
  private void mergeDataFromDb(String variationId, Consumer<Variation<?>> consumer) {
    if (!variationId.equals("new")) {
      Long id = Long.parseLong(variationId);
      variationRepository.findById(id)
          .ifPresent(consumer);
    }
  }

  /**
   * Marks as included each entry whose id matches a persistable in the stored link list or
   * multiple link list variator. It only ever sets the flag to true.
   */
  private Consumer<Variation<?>> mergeLinkListValues(List<VariationPersistableTableEntry> data, Long objectId) {
    return v -> {
      if (v.getVariator() instanceof LinkListVariator
          || v.getVariator() instanceof MultipleLinkListVariator) {
        // The variator's "values" field is read by reflection and expected to hold wrapped
        // persistables.
        List<PersistableWrapper<?>> variatorList = (List<PersistableWrapper<?>>)getFieldValue("values", v.getVariator());
        variatorList.stream()
            .map(PersistableWrapper::getPersistable)
            .forEach(p -> {
              for (VariationPersistableTableEntry entry : data) {
                if (entry
                    .getId()
                    .equals(p.getId())) {
                  entry.setIncluded(true);
                }
              }
            });
      }
    };
  }

  /**
   * Puts every given entry into the cache of a saved variation, creating levels as needed.
   * Existing cached entries with the same id are replaced by these already-merged objects.
   */
  private void fillSourcingSplitCacheFromDb(Long rcId, String variationId, Long objectId,
      List<VariationSourcingSplitTableEntry> stored) {
    if (!variationId.equals("new")) {
      if (!sourcingSplitCache.containsKey(rcId)) {
        sourcingSplitCache.put(rcId, new ConcurrentHashMap<>());
      }
      if (!sourcingSplitCache.get(rcId).containsKey(variationId)) {
        sourcingSplitCache.get(rcId).put(variationId, new HashMap<>());
      }
      if (!sourcingSplitCache.get(rcId).get(variationId).containsKey(objectId)) {
        sourcingSplitCache.get(rcId).get(variationId).put(objectId, new HashMap<>());
      }
      stored.forEach(e -> sourcingSplitCache.get(rcId).get(variationId).get(objectId).put(e.getId(), e));
    }
  }

  /**
   * Link list counterpart of fillSourcingSplitCacheFromDb. Nothing is cached for the "new" slot,
   * where only edited rows are kept.
   */
  private void fillLinkListCacheFromDb(Long rcId, String variationId, Long objectId,
      List<VariationPersistableTableEntry> stored) {
    if (!variationId.equals("new")) {
      if (!linkListCache.containsKey(rcId)) {
        linkListCache.put(rcId, new ConcurrentHashMap<>());
      }
      if (!linkListCache.get(rcId).containsKey(variationId)) {
        linkListCache.get(rcId).put(variationId, new HashMap<>());
      }
      if (!linkListCache.get(rcId).get(variationId).containsKey(objectId)) {
        linkListCache.get(rcId).get(variationId).put(objectId, new HashMap<>());
      }
      stored.forEach(e -> linkListCache.get(rcId).get(variationId).get(objectId).put(e.getId(), e));
    }
  }

  /**
   * Copies min, max and step from the stored sourcing split variator onto entries whose id matches
   * the variator entry's source id.
   */
  private Consumer<Variation<?>> mergeSourcingSplitValues(List<VariationSourcingSplitTableEntry> data, Long objectId) {
    return v -> {
      if (v.getVariator() instanceof SourcingSplitVariator) {
        // The variator's "entries" field is read by reflection.
        List<SourcingSplitVariatorEntry> variatorList = (List<SourcingSplitVariatorEntry>)getFieldValue("entries", v.getVariator());
        variatorList
            .forEach(e -> {
              for (VariationSourcingSplitTableEntry entry : data) {
                if (entry
                    .getId()
                    .equals(e
                        .getSource()
                        .getId())) {
                  entry.setMin(e.getMin());
                  entry.setMax(e.getMax());
                  entry.setStep(e.getStep());
                }
              }
            });
      }
    };
  }

  /**
   * Views of all variations of the rc, in ascending id order. The rc must be a
   * VariationExperimentData, or the cast throws ClassCastException.
   */
  public @NotNull List<ApiVariation> getVariations(Long rcId) {
    VariationExperimentData data = (VariationExperimentData) experimentManager.getRC(rcId);
    return data.getVariations().stream()
        .map(VariationMapper::mapToView)
        .sorted(Comparator.comparingLong(ApiVariation::getId))
        .collect(Collectors.toList());
  }

  /**
   * Builds an export helper with localized messages for the given locale and this service, and
   * returns the helper's name and byte content pair.
   */
  @Transactional(readOnly = false)
  public Pair<String, byte[]> exportVariationResults(long rcId, Locale locale) {
    VariationResultsExportHelper variationResultsExportHelper = new VariationResultsExportHelper(runManager,
        new LocalizedMessages(locale, messageSource), this);
    return variationResultsExportHelper.exportVariationResults(rcId);

  }
}
