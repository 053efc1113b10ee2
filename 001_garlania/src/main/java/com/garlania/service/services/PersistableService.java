/*
 * Backs the table screens of a scenario: it pages and counts filtered, sorted rows, edits cells by
 * object id or by row index, adds and removes rows, builds editor and option data for selected
 * cells, expands rows into value combinations, and converts between row indexes and object ids.
 * Every index-based method re-runs the same filtered and sorted query (getPersistables with
 * Properties built from the request's tableProperties), so a row index only points at the intended
 * object while the client sends the table properties it displayed. Most edits become commands from
 * PersistableManager that CommonManager.execute runs under the requesting user name. A
 * per-scenario, per-table flag telling whether a table holds any parameterized objects is cached;
 * it is filled at startup and recomputed on background threads after each change. Location
 * autofill jobs are queued on one single-thread executor.
 */
package com.garlania.service.services;

import com.garlania.data.DisplayName;
import com.garlania.data.DynamicName;
import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableList;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Link;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.project.table.Properties;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.event.OccurrenceType;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiExpandByIndexResponse;
import com.garlania.service.api.ApiExpandableFieldsByIndexResponse;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.ApiUpdateByIndexResponse;
import com.garlania.service.api.experiment.variation.ApiVariationType;
import com.garlania.service.api.icon.ApiIconSimple;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.mapper.table.PersistableDataMapper;
import com.garlania.service.api.table.ApiIdIndexObject;
import com.garlania.service.api.table.ApiIdSelectionValueRequest;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionExpandRequest;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.PersistableExpandGenerator;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.UniverseValuesManager;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.data.GroupNameComparator;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.business.gis.geo_search.ALXLocationManager;
import com.garlania.service.business.gis.geo_search.ALXLocationProvider;
import com.garlania.service.business.gis.geo_search.AutofillExecutionRequest;
import com.garlania.service.business.gis.geo_search.AutofillExecutionResponse;
import com.garlania.service.business.specification.PropertyBasedSortSpecification;
import com.garlania.service.business.specification.PropertyBasedSpecification;
import com.garlania.service.business.validation.Status;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ATableData;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableCategory;
import com.garlania.service.repository.PartialDataRequest;
import com.garlania.service.repository.persistable.MeasurementUnitsRepository;
import com.garlania.service.repository.scenario.ScenarioRepository;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;

/**
 * Spring service; the cache map, the executor and the lock below live in this one bean, so they
 * are shared by all requests and by the background threads this class starts.
 */
@Service
@Slf4j
public class PersistableService {

    /**
     * Only cells whose column editor is in this set can get an option list from options(...); any
     * other editor makes that method throw UnprocessableException before anything is loaded.
     */
    private final EnumSet<EditorEnum> OPTIONS_EDITORS = EnumSet.of(EditorEnum.COMBO, EditorEnum.COMBO_MULTI, EditorEnum.CUSTOM);

    private final CommonManager commonManager;
    private final ScenarioManager scenarioManager;
    private final ScenarioRepository scenarioRepository;
    private final MeasurementUnitsRepository measurementUnitsRepository;
    private final TableManager tableManager;
    private final PersistableManager persistableManager;
    private final ApiToDomainMapper apiToDomainMapper;
    private final CustomTypeManager customTypeManager;
    private final UniverseValuesManager universeValuesManager;
    private final IAlxMessageSource messageSource;
    private final PersistableServiceFacilityDataHelper facilityDataHelper;
    private final ALXLocationProvider alxLocationProvider;
    private final BusinessConfiguration businessConfiguration;
    private final List<String> excludedObjectTypeOptions = List.of("MilkRunData_TableName", "CashFlow_TableName", "SiteChangeState_TableName");
    /**
     * Maps scenario id to table id to the result of hasParameters. initCache, loadOntoCache,
     * updateCache and getCachedValue all write it, partly from background threads, which is why
     * both levels are ConcurrentHashMap. The values are boxed results of a primitive boolean, so a
     * present key never maps to null.
     */
    private final Map<Long, Map<String, Boolean>> persistableExistCache = new ConcurrentHashMap<>();
    private final ALXLocationManager ALXLocationManager;
    /**
     * A single worker thread, so autofill jobs run one after another in the order they were
     * submitted.
     */
    private final ExecutorService executorService;
    /**
     * Held while an autofill request is prepared and submitted, so the prepare step and the submit
     * step of one caller cannot interleave with those of another caller.
     */
    private final ReentrantLock locker;
    private final NotificationService notificationService;

    public PersistableService(CommonManager commonManager,
                              ScenarioManager scenarioManager,
                              ScenarioRepository scenarioRepository,
                              MeasurementUnitsRepository measurementUnitsRepository,
                              TableManager tableManager,
                              PersistableManager persistableManager,
                              ApiToDomainMapper apiToDomainMapper,
                              CustomTypeManager customTypeManager,
                              UniverseValuesManager universeValuesManager,
                              IAlxMessageSource messageSource,
                              PersistableServiceFacilityDataHelper facilityDataHelper,
                              ALXLocationProvider alxLocationProvider,
                              BusinessConfiguration businessConfiguration,
                              ALXLocationManager ALXLocationManager,
                              NotificationService notificationService) {
        this.commonManager = commonManager;
        this.scenarioManager = scenarioManager;
        this.scenarioRepository = scenarioRepository;
        this.measurementUnitsRepository = measurementUnitsRepository;
        this.tableManager = tableManager;
        this.persistableManager = persistableManager;
        this.apiToDomainMapper = apiToDomainMapper;
        this.customTypeManager = customTypeManager;
        this.universeValuesManager = universeValuesManager;
        this.messageSource = messageSource;
        this.facilityDataHelper = facilityDataHelper;
        this.alxLocationProvider = alxLocationProvider;
        this.businessConfiguration = businessConfiguration;
        // The executor is created here rather than injected, so every autofill job of every
        // request shares this one thread.
        this.executorService = Executors.newSingleThreadExecutor();
        this.locker = new ReentrantLock();
        this.ALXLocationManager = ALXLocationManager;
        this.notificationService = notificationService;
    }

    /**
     * Runs once after construction. It fills the cache on a daemon thread so that bean startup
     * does not wait for it. For each scenario id and each SIM table it calls hasParameters, which
     * queries up to 3000 rows, so the total work grows with scenarios times tables. Each scenario
     * gets a fresh inner map here, which replaces any map that another thread had already put for
     * that scenario.
     */
    @PostConstruct
    private void initCache() {
        Thread cacheLoadThread = new Thread(() -> {
            // The table ids taken from the SIM table list become the inner keys of the cache.
            List<String> tableNames = TableManager.getTableDatas(ScenarioType.SIM, TableCategory.ALL).stream()
                    .map(PersistableTableData::getId)
                    .collect(toList());
            scenarioManager.getScenarioIds().forEach(scenarioId -> {
                persistableExistCache.put(scenarioId, new ConcurrentHashMap<>());
                tableNames.forEach(tableId -> {
                    boolean exist = hasParameters(scenarioId, tableId);
                    persistableExistCache.get(scenarioId).put(tableId, exist);
                });
            });
            log.debug("Persistable exist meta loaded onto cache");
        });
        // A daemon thread does not keep the JVM alive, so shutdown does not wait for an unfinished
        // cache load.
        cacheLoadThread.setDaemon(true);
        cacheLoadThread.setName("table-data-cache-loader");
        cacheLoadThread.start();
    }

    /**
     * Asynchronous warm-up for one scenario and table pair; the method returns at once. A value is
     * computed only when the pair is absent, so an entry that is already cached is left as it is,
     * even if it is stale.
     */
    public void loadOntoCache(Long scenarioId, String tableId) {
        Thread cacheLoadThread = new Thread(() -> {
            // Creates the inner map for a scenario id that has no entry yet, for example one that
            // initCache did not cover.
            if (!persistableExistCache.containsKey(scenarioId)) {
                persistableExistCache.put(scenarioId, new ConcurrentHashMap<>());
            }
            if (!persistableExistCache.get(scenarioId).containsKey(tableId)) {
                boolean exist = hasParameters(scenarioId, tableId);
                persistableExistCache.get(scenarioId).put(tableId, exist);
                log.debug("Cached: {} for Scenario({}) table({})", exist, scenarioId, tableId);
            }
        });
        cacheLoadThread.setDaemon(true);
        cacheLoadThread.setName("table-data-cache-loader");
        cacheLoadThread.start();
    }

    /**
     * Synchronous lookup used by getParametrizedObjectTypes. On a miss it runs hasParameters on
     * the caller's thread and stores the result; later calls return the stored flag until
     * updateCache replaces it.
     */
    private Boolean getCachedValue(Long scenarioId, String tableId) {
        if (!persistableExistCache.containsKey(scenarioId)) {
            persistableExistCache.put(scenarioId, new ConcurrentHashMap<>());
        }
        if (persistableExistCache.get(scenarioId).containsKey(tableId)) {
            return persistableExistCache.get(scenarioId).get(tableId);
        }
        boolean exist = hasParameters(scenarioId, tableId);
        persistableExistCache.get(scenarioId).put(tableId, exist);
        return exist;
    }

    /**
     * Recomputes the flag without checking the cache first, on a new daemon thread, so the caller
     * returns before the new value is stored. A read made just after a change can therefore still
     * see the old flag. Every mutating method in this class calls it, and so does the autofill job
     * when it finishes.
     */
    private void updateCache(Long scenarioId, String tableId) {
        Thread cacheLoadThread = new Thread(() -> {
            if (!persistableExistCache.containsKey(scenarioId)) {
                persistableExistCache.put(scenarioId, new ConcurrentHashMap<>());
            }
            boolean exist = hasParameters(scenarioId, tableId);
            persistableExistCache.get(scenarioId).put(tableId, exist);
        });
        log.debug("Persistable exist cache updated");
        cacheLoadThread.setDaemon(true);
        cacheLoadThread.setName("table-data-cache-loader");
        cacheLoadThread.start();
    }

    /**
     * Returns one page of rows together with the total number of rows that match the filters. For
     * example, with 60 matching rows, skip 50 and take 25 give 10 rows and a count of 60.
     */
    @Transactional
    public ApiTableData data(long scenarioId, String tableId, int skip, int take, ApiTablePropertiesRequest request, Locale locale) {
        // Only the lookup's own effect matters here; the returned scenario is not used.
        scenarioManager.getScenario(scenarioId);
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        // The same Properties object drives both the page query and the count, so the count
        // matches the filtered set rather than the page.
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        List<? extends IPersistable> persistables = getPersistables(scenarioId, tableId, properties, locale, skip, take);
        // Custom types are resolved on each row before mapping, so the API mapper sees resolved
        // values.
        persistables.forEach(customTypeManager::resolveCustomTypes);
        Long count = countPersistables(scenarioId, td, properties, locale);
        return PersistableDataMapper.INSTANCE.instanceToApiTableData(td, persistables, count);
    }

    /**
     * Counts with exactly the same PropertyBasedSpecification and scenario restriction that
     * getPropertyBasedSpecification builds for the row query. This keeps the count consistent with
     * the pages; if the two specifications diverge, paging and index lookups drift apart.
     */
    private <T extends IPersistable> Long countPersistables(long scenarioId,
                                                            PersistableTableData<T> td,
                                                            Properties properties,
                                                            Locale locale) {
        Class<T> dataClass = td.getDataClass();
        return scenarioRepository.countPersistables(dataClass, new PropertyBasedSpecification<>(
                dataClass,
                properties,
                this.translate(locale),
                this.reverseTranslate(locale),
                this::getCustomTypes,
                this::getCustomTypeNameMessageCode,
                this::getInheritedClassNameMessageCodes,
                this::getInheritedClassNameMessageCodesInheritingClass,
                this::getDisplayNamePropertyPath,
                this::getDisplayNameAnnotatedInheritedClasses,
                this::getInheritedClassNameRoots,
                this::loadUnits,
                scenarioId
        ).and(scenarioIdIs(scenarioId)));
    }

    /**
     * Parses the API value once, against the column of the first selection, and applies that one
     * value to every id in every selection through setNotUndoable. No command is built and
     * CommonManager.execute is not called. Each selection's own columnId chooses the property that
     * gets written, so all selections need to take values of the same type. An empty
     * idSelectionList makes get(0) throw IndexOutOfBoundsException.
     */
    @Transactional
    public void updateById(long scenarioId, String tableId, ApiIdSelectionValueRequest idSelectionValue) {
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        PersistableColumnData<IPersistable> columnData = tableManager.getColumnData(tableId, idSelectionValue.idSelectionList.get(0).columnId);
        Object value = apiToDomainMapper.parseValueFromApiValue(td, columnData, idSelectionValue.value, scenarioId);
        // The scenario, the persistable and the column are looked up again for each id inside the
        // nested loops.
        idSelectionValue.idSelectionList
                .forEach(apiIdColumnSelection -> apiIdColumnSelection.idList
                        .forEach(persistableId -> this.persistableManager.setNotUndoable(
                                this.scenarioManager.getScenario(scenarioId),
                                this.persistableManager.getPersistable(td.getDataClass(), persistableId),
                                this.tableManager.getColumnData(tableId, apiIdColumnSelection.columnId).getPropertyName(),
                                value
                        )));
        updateCache(scenarioId, tableId);
    }

    /**
     * Applies one value to every cell in the requested row ranges, finding the rows by index
     * through the same filtered and sorted query the client displayed. The value is parsed once,
     * against the first selection's column. Each set command goes into one CompoundCommand that is
     * executed once, so the whole edit is a single command. Rows whose current value already
     * equals the new value add no command, and setting autoFindCoordinates to true queues the
     * location for asynchronous autofill instead of producing a set command.
     */
    @Transactional
    public ApiUpdateByIndexResponse updateByIndex(String commandUUID,
                                                  long scenarioId,
                                                  String tableId,
                                                  ApiIndexSelectionValueRequest request,
                                                  Locale locale,
                                                  String requestedUsername) {
        ApiUpdateByIndexResponse apiUpdateByIndexResponse = new ApiUpdateByIndexResponse();
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        // Requires a non-empty indexSelectionList; otherwise get(0) throws.
        PersistableColumnData<IPersistable> columnData = tableManager.getColumnData(tableId, request.indexSelectionList.get(0).columnId);
        Object value = apiToDomainMapper.parseValueFromApiValue(td, columnData, request.value, scenarioId);
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        scenarioManager.initDefaultProjectUnits(scenario);
        // Collects every set command of this request, so they run together in one execute call at
        // the end.
        CompoundCommand updateCompoundCommand = new CompoundCommand();

        List<Location> locationsToAutofill = new ArrayList<>();

        // Each normalized range is read as one page: it starts at rowFrom and holds take() rows.
        for (ApiIndexColumnSelection apiIdColumnSelection : request.normalizeAndGetIndexSelectionList()) {
            List<? extends IPersistable> list =
                    getPersistables(scenarioId, tableId, properties, locale, apiIdColumnSelection.rowFrom, apiIdColumnSelection.take());

            // If any row in the range is a facility, the response's isRefreshTable flag is set.
            if (list.stream().anyMatch(AFacilityData.class::isInstance)) {
                apiUpdateByIndexResponse.isRefreshTable = true;
            }

            list.forEach(persistable -> {
                // For a CustomType value, each row gets a new CustomType of the same class, bound
                // to that row and filled with the scenario's defaults, so rows never share one
                // instance. The row is cast to IGenericMultiCustomizedObject and throws
                // ClassCastException if it does not implement that type. There is no equality
                // check on this branch, so a command is added even when the type is unchanged.
                if (value instanceof CustomType) {
                    CustomType<?> newCt = new CustomType<>(((CustomType<?>) value).getCls(), (IGenericMultiCustomizedObject) persistable);
                    customTypeManager.setDefaultValues(newCt, scenario);
                    ICommand cmd = persistableManager.createSetCommand(commandUUID,
                            tableId,
                            scenario,
                            persistable,
                            tableManager.getColumnData(tableId, apiIdColumnSelection.columnId).getPropertyName(),
                            newCt, new LocalizedMessages(locale, messageSource));
                    updateCompoundCommand.addCommand(cmd);
                } else {
                    // The old value is read with the scenario, so it is compared the same way
                    // PersistableManager reads the property.
                    String propertyName = tableManager.getColumnData(tableId, apiIdColumnSelection.columnId).getPropertyName();
                    Object oldValue = PersistableManager.getValue(scenario, persistable, propertyName);

                    // This branch casts the row to Location and unboxes the value. True adds the
                    // row to the autofill list, and false adds nothing, so this method builds no
                    // set command for autoFindCoordinates.
                    if (propertyName.equals("autoFindCoordinates")) {
                        Location location = (Location) persistable;
                        boolean isAutofill = (boolean) value;
                        if (isAutofill) {
                            locationsToAutofill.add(location);
                        }
                    } else if (Objects.equals(value, oldValue)) {
                        // Returning from the lambda skips only the current row, which works like
                        // continue; equal values are compared with Objects.equals, so two nulls
                        // also count as unchanged.
                        return;
                    } else {
                        ICommand cmd = persistableManager.createSetCommand(commandUUID,
                                tableId,
                                scenario,
                                persistable,
                                propertyName,
                                value, new LocalizedMessages(locale, messageSource));
                        updateCompoundCommand.addCommand(cmd);

                        // For an occurrenceType change on an Event, a second command resets
                        // occurrenceTime; it is added after the type command, so it runs after it.
                        fillEventOccurrenceTimeWhenTypeChanged(commandUUID, tableId, value, scenario, updateCompoundCommand, persistable, propertyName,
                                new LocalizedMessages(locale, messageSource));
                    }

                }
            });
        }
        // An empty compound command is not executed, so an edit that changes nothing leaves no
        // command behind.
        if (!updateCompoundCommand.isEmpty()) {
            commonManager.execute(updateCompoundCommand, requestedUsername);
        }
        // The cache is refreshed even when no command ran.
        updateCache(scenarioId, tableId);

        if (!locationsToAutofill.isEmpty()) {
            // The autofill request is built only after the commands have executed, so the job sees
            // the state after the edit; its id comes from ALXLocationManager.getAutofillRequestId.
            AutofillExecutionRequest autofillRequest = AutofillExecutionRequest.builder()
                    .locations(locationsToAutofill)
                    .commandUUID(commandUUID)
                    .localizedMessages(new LocalizedMessages(locale, messageSource))
                    .scenario(scenario)
                    .projectId(scenario.getProjectId())
                    .id(ALXLocationManager.getAutofillRequestId())
                    .creationDateTime(LocalDateTime.now())
                    .tableId(tableId)
                    .requestedUsername(requestedUsername)
                    .build();
            executeAutofillLocationsAsync(autofillRequest);
        }
        return apiUpdateByIndexResponse;
    }

    /**
     * Preparation runs on the caller's thread while the lock is held; then a job is submitted to
     * the single-thread executor. That job runs the autofill, refreshes the cache for the table
     * and sends two notifications about the response. The lock covers only prepare and submit, not
     * the job itself.
     */
    public void executeAutofillLocationsAsync(AutofillExecutionRequest request) {
        locker.lock();
        try {
            ALXLocationManager.prepareAutofillLocationsAsync(request);
            // Inside the job the steps run in order: the cache refresh and the notifications
            // happen only after executeAutofillLocationsAsync returns its response.
            executorService.submit(() -> {
                AutofillExecutionResponse response = ALXLocationManager.executeAutofillLocationsAsync(request);
                updateCache(request.getScenario().getId(), request.getTableId());
                notificationService.notifyAutofillCompletedMessage(response);
                notificationService.sendAutofillNotificationMessage(response);
            });
        } finally {
            locker.unlock();
        }
    }

    /**
     * Maps "ifRangeExpression" to "ifRange" and "thenRangeExpression" to "thenRange"; any other
     * name is returned unchanged.
     */
    private String updatePropertyNameInCaseOfIC(String propertyName) {
        if (propertyName.equals("ifRangeExpression")) {
            return "ifRange";
        } else if (propertyName.equals("thenRangeExpression")) {
            return "thenRange";
        }

        return propertyName;
    }

    /**
     * Acts only on Event rows whose edited property is occurrenceType. The default occurrenceTime
     * is computed from the event when the command is created, which is before the type command has
     * run, so defaultValue sees the event with its old type.
     */
    private void fillEventOccurrenceTimeWhenTypeChanged(String commandUUID, String tableId, Object value, Scenario scenario, CompoundCommand updateCompoundCommand,
                                                        IPersistable persistable, String propertyName, LocalizedMessages localizedMessages) {
        if (persistable instanceof Event) {
            Event event = (Event) persistable;
            if (propertyName.equals("occurrenceType")) {
                OccurrenceType type = (OccurrenceType) value;
                // The cast above lets a null value through; this check stops a null type from
                // adding the occurrenceTime command.
                if (null != value) {
                    updateCompoundCommand.addCommand(persistableManager.createSetCommand(commandUUID,
                            tableId,
                            scenario,
                            persistable,
                            "occurrenceTime",
                            type.defaultValue(event), localizedMessages));
                }
            }
        }
    }

    /**
     * Loads the rows by id and removes them directly through removePersistables with the flag set
     * to true. No command UUID is used and CommonManager.execute is not called.
     */
    @Transactional
    public void removeById(long scenarioId, String tableId, List<Long> idList, Locale locale) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        Class<? extends IPersistable> dataClass = (Class<? extends IPersistable>) tableManager.getTableData(tableId).getDataClass();
        List<? extends IPersistable> persistables = persistableManager.getPersistables(dataClass, idList);
        // The localized messages passed here let the manager build its messages in the caller's
        // locale.
        persistableManager.removePersistables(scenario, persistables, true, new LocalizedMessages(locale, messageSource));
        updateCache(scenarioId, tableId);
    }

    /**
     * Removes every persistable of the table's class that scenario.getPersistables(false,
     * dataClass) returns. The request's filters are not applied, and the removal runs as one
     * command under the requesting user name.
     */
    @Transactional
    public <T extends IPersistable> void remove(String commandUUID, long scenarioId, String tableId, Locale locale, String requestedUsername) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        Class<T> dataClass = (Class<T>) tableManager.getTableData(tableId).getDataClass();
        PersistableList<T> persistablesToRemove = scenario.getPersistables(false, dataClass);
        ICommand command = persistableManager.createRemovePersistablesCommand(commandUUID, scenarioManager.getScenario(scenarioId),
                persistablesToRemove, new LocalizedMessages(locale, messageSource));
        commonManager.execute(command, requestedUsername);
        updateCache(scenarioId, tableId);
    }

    /**
     * Turns the selected row ranges into sorted, unique indexes, merges neighbouring indexes into
     * runs and fetches each run with one query. For example, ranges 2..4, 3..6 and 9..9 give the
     * indexes 2,3,4,5,6,9, and then the runs 2..6 (take 5) and 9..9 (take 1). All rows are fetched
     * before the command runs, so earlier removals cannot shift the later indexes.
     */
    @Transactional
    public <T extends IPersistable> void removeByIndex(String commandUUID,
                                                       long scenarioId,
                                                       String tableId,
                                                       ApiIndexSelectionRequest request,
                                                       Locale locale,
                                                       String requestedUsername) {
        // fetch index ranges and convert them to index to remove

        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        // rowTo is inclusive while IntStream.range excludes its end, hence the +1; distinct and
        // sorted make overlapping ranges count once and let runs be found by adjacency.
        List<Integer> indexes = request
                .indexSelectionList
                .stream().flatMapToInt(s -> IntStream.range(s.getRowFrom(), s.getRowTo() + 1))
                .distinct()
                .sorted()
                .boxed()
                .collect(toList());
        Integer rowFrom = null;
        Integer rowTo = null;
        ArrayList<IPersistable> toRemove = new ArrayList<>();
        int indexesCount = indexes.size();
        for (int i = 0; i < indexesCount; i++) {
            Integer index = indexes.get(i);
            // The first index opens a run. An index equal to rowTo + 1 extends the run; any gap
            // flushes the current run and opens a new one at that index.
            if (null == rowFrom) {
                rowFrom = rowTo = index;
            } else if ((rowTo + 1) == index) {
                rowTo = index;
            } else {
                // The flushed run holds rowTo - rowFrom + 1 rows; for example, run 2..6 fetches
                // take 5 starting at skip 2.
                toRemove.addAll(getPersistables(scenarioId, tableId, properties, locale, rowFrom, rowTo - rowFrom + 1, true));
                rowFrom = rowTo = index;
            }
        }
        // Flushes the last run. With no indexes at all, rowFrom stays null, and an empty removal
        // command is still created and executed.
        if (null != rowFrom) {
            toRemove.addAll(
                    getPersistables(scenarioId, tableId, properties, locale, rowFrom, rowTo - rowFrom + 1, true)
            );
        }

        // The last argument supplies, per class, every row that matches this table's filters in
        // this scenario, with custom type parameters fetched and no paging, because the
        // PartialDataRequest is null.
        ICommand command = persistableManager.createRemovePersistablesCommand(
                commandUUID,
                scenarioManager.getScenario(scenarioId),
                toRemove,
                new LocalizedMessages(locale, messageSource),
                clazz -> (List) scenarioRepository.getPersistablesFetchingCustomTypeParameters(clazz,
                        (Specification) getPropertyBasedSpecification(clazz, scenarioId, properties, locale),
                        (PartialDataRequest) null));
        commonManager.execute(command, requestedUsername);
        updateCache(scenarioId, tableId);
    }

    /**
     * Delegates cloning to the manager, with messages in the caller's locale.
     */
    public <T extends IPersistable> T clone(T persistable, Locale locale) {
        return persistableManager
                .clone(persistable, new LocalizedMessages(locale, messageSource));
    }

    /**
     * Checks the licence limit, creates one row, and returns its id together with its index under
     * the request's filters and sort. The index is null when the new row does not pass those
     * filters.
     */
    @Transactional
    public ApiIdIndexObject add(String commandUUID, long scenarioId, String tableId, ApiTablePropertiesRequest request, Locale locale,
                                String requestedUsername) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Class<IPersistable> dataClass = td.getDataClass();
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        IPersistable persistable;
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        // Throws a forbidden error when the limit is reached. The message is the localized
        // restriction template with five numbers formatted into it.
        ManagerException.throwForbiddenIf(!checkLicenseRestrictions(scenarioId, td, properties, locale),
                String.format(localizedMessages.getMessage(Messages.PLERestrictions_FULL_ERROR_MESSAGE),
                        100, 10, 3, 3, 10));

        // Facility classes are created through createFacilityCommand inside a command supplier.
        // The created facility comes out through an AtomicReference, because the lambda cannot
        // assign the local variable. The reference is read after execute returns, so the supplier
        // must have run by then.
        if (ReflectionUtil.isClassExtends(dataClass, FacilityData.class)) {
            AtomicReference<IPersistable> persistableAtomicReference = new AtomicReference<>();
            commonManager.execute(() -> {
                CompoundCommand command = new CompoundCommand();
                // The subclass checks run in order and the first match wins; a facility class that
                // matches none of them becomes DC.
                FacilityType facilityType = FacilityType.DC;
                if (ReflectionUtil.isClassExtends(dataClass, SupplierData.class)) {
                    facilityType = FacilityType.SUPPLIER;
                } else if (ReflectionUtil.isClassExtends(dataClass, CustomerData.class)) {
                    facilityType = FacilityType.CUSTOMER;
                } else if (ReflectionUtil.isClassExtends(dataClass, FactoryData.class)) {
                    facilityType = FacilityType.FACTORY;
                }
                // New facilities are placed at latitude 0 and longitude 0.
                persistableAtomicReference.set(createFacilityCommand(commandUUID, scenarioId, facilityType, 0., 0., new LocalizedMessages(locale, messageSource),
                        command));
                return command;
            }, requestedUsername);

            persistable = persistableAtomicReference.get();
        } else {
            // Other classes are created through the manager and added with an add command that is
            // tied to this table id.
            persistable = persistableManager.createPersistable(dataClass, scenario, true, new LocalizedMessages(locale, messageSource));
            ICommand command = persistableManager.createAddPersistableCommand(commandUUID, scenario, persistable, tableId, new LocalizedMessages(locale, messageSource));
            commonManager.execute(command, requestedUsername);
        }
        updateCache(scenarioId, tableId);

        // Runs after the add command has executed, so the new row is included in the count and the
        // index search.
        Integer addedPersistableIndex = getTableObjectIndexById(tableId, request.tableProperties, scenarioId, persistable.getId(), locale);
        return new ApiIdIndexObject(persistable.getId(), addedPersistableIndex);
    }

    /**
     * Applies only when businessConfiguration.isPLE() is true. It counts the rows that match the
     * request's filters and compares that count with a fixed limit per class: DC 10, factory 3,
     * customer 100, product 10, supplier 3. For example, 9 DC rows give 9 < 10, so the add is
     * allowed, while 10 rows forbid it. Classes not listed here, and all classes when isPLE() is
     * false, are always allowed.
     */
    private boolean checkLicenseRestrictions(long scenarioId, PersistableTableData<IPersistable> td,
                                             Properties properties, Locale locale) {
        if (businessConfiguration.isPLE()) {
            // The same count that data() returns as the total, so it depends on the current table
            // properties.
            Long countPersistables = countPersistables(scenarioId, td, properties, locale);
            Class<IPersistable> dataClass = td.getDataClass();
            if (ReflectionUtil.isClassExtends(dataClass, DCData.class)) {
                return countPersistables < 10;
            } else if (ReflectionUtil.isClassExtends(dataClass, FactoryData.class)) {
                return countPersistables < 3;
            } else if (ReflectionUtil.isClassExtends(dataClass, CustomerData.class)) {
                return countPersistables < 100;
            } else if (ReflectionUtil.isClassExtends(dataClass, Product.class)) {
                return countPersistables < 10;
            } else if (ReflectionUtil.isClassExtends(dataClass, SupplierData.class)) {
                return countPersistables < 3;
            }
        }
        return true;
    }

    /**
     * Takes the object at the rowFrom of each selection, looking at one row only and ignoring the
     * rest of each range. It then builds that cell's option list with skip 0, take 1000 and no
     * search text. The method returns true only when every selection yields an option list and all
     * the lists are equal.
     */
    private boolean checkIfCombosCanBeEditedSimultaneously(ApiIndexSelectionRequest request, long scenarioId, String tableId, Locale locale) {
        Properties properties = Utils.mapProperties(request.tableProperties, tableManager.getTableData(tableId));
        // Keys are the distinct rowFrom values; each is resolved with a one-row query against the
        // same filtered order the client uses.
        Map<Integer, Long> rowToObjectId = request.indexSelectionList
                .stream()
                .map(ApiIndexColumnSelection::getRowFrom)
                .distinct()
                .collect(Collectors
                        .toMap(s -> s, s -> {
                            List<? extends IPersistable> persistables =
                                    getPersistables(scenarioId, tableId, properties, locale, s, 1);
                            return null != persistables && persistables.size() > 0 ? persistables.get(0).getId() : null;
                        }));

        int skip = 0;
        int take = 1000;
        // Selections whose row resolved to no object are dropped here, which makes the list
        // shorter than the selection list.
        List<ApiOptionList> options = request.indexSelectionList.stream()
                .filter(s -> null != rowToObjectId.get(s.getRowFrom()))
                .map(s -> options(scenarioId, tableId, s.getColumnId(),
                        rowToObjectId.get(s.getRowFrom()), null, skip, take, locale))
                .collect(toList());
        int optionsSize = options.size();
        // A size mismatch means at least one selection pointed at a missing row.
        if (request.indexSelectionList.size() != optionsSize) {
            return false;
        }
        // Comparing each list with its neighbour through ApiOptionList.equals is enough: if every
        // adjacent pair is equal, all lists are equal.
        for (int i = 0; i < optionsSize - 1; i++) {
            if (!options.get(i).equals(options.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses the editor and initial value the client shows for a selection of cells. It returns
     * early with a message and no editor when infinity-double cells are not editable, or when a
     * column forbids group editing and a range covers more than one row. An editor is chosen only
     * when all selected columns share one editor kind; otherwise the editor stays null and the
     * value is sent as "null".
     */
    @Transactional
    public ApiEditorValue getValueAndEditor(long scenarioId, String tableId, ApiIndexSelectionRequest request, Locale locale) {

        List<ApiIndexColumnSelection> selectionRanges = request.indexSelectionList;
        PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, tableData);
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        Object value = null;
        EditorEnum editor = null;

        // Maps each editor kind to the number of distinct selected columns that use it; only the
        // key set matters, and size 1 means every selected column has the same editor.
        Map<EditorEnum, Long> editors =
                selectionRanges
                        .stream()
                        .map(r -> r.columnId)
                        .distinct()
                        .map(columnId -> tableData.getPropertyMetadata(columnId).getEditor())
                        .collect(Collectors.groupingBy(e -> e, Collectors.counting()));

        ApiEditorValue response = new ApiEditorValue();

        // Builds full API table pages for each range, through data(), just to read each cell's
        // editor and editable flag.
        List<ApiClassData.ApiPropertyData> columnData = getColumnData(scenarioId, tableId, request, locale);
        List<String> cellEditors = columnData.stream().map(pd -> pd.editor).collect(toList());
        // Both conditions are needed: an infinity-double editor among the cells, and at least one
        // cell whose editable flag is false.
        if (cellEditors.contains(EditorEnum.INFINITY_DOUBLE_EDITOR.name()) && !checkIfEditable(request, columnData)) {
            response.message = localizedMessages.getMessage("i18n-Text_ElementsAreNotEditableInfinity");
            response.editor = null;
            response.value = null;
            return response;
        }
        // A single range spanning several rows in a column marked isDisabledGroupEditing is enough
        // to stop group editing.
        if (checkIfDisabledGroupEditingForColumn(selectionRanges, tableData)) {
            response.message = localizedMessages.getMessage("i18n-Text_ElementsEditableOneByOne");
            response.editor = null;
            response.value = null;
            return response;
        }
        // For CUSTOM editors, every selected row must report the same custom editor. For COMBO
        // with two or more selections whose option lists differ, the empty branch leaves the
        // editor and value null.
        if (editors.size() == 1) {
            if (editors.containsKey(EditorEnum.CUSTOM)) {
                editor = sameCustomEditorTypeOrNull(scenarioId, tableData, properties, locale, selectionRanges);
                if (editor != null) {
                    Pair<Object, Boolean> valueAndEditable = firstValueAndEditable(scenarioId, tableId, selectionRanges, tableData, properties,
                            locale);
                    value = valueAndEditable.getFirst();
                }
            } else if (editors.containsKey(EditorEnum.COMBO) && request.indexSelectionList.size() >= 2 &&
                    !checkIfCombosCanBeEditedSimultaneously(request, scenarioId, tableId, locale)) {
            } else {
                // Takes the value of the first cell. The editor is the single shared kind if every
                // cell is editable, and NONE otherwise.
                Pair<Object, Boolean> valueAndEditable = firstValueAndEditable(scenarioId, tableId, selectionRanges, tableData, properties, locale
                );
                value = valueAndEditable.getFirst();
                Boolean allValuesEditable = valueAndEditable.getSecond();
                editor = allValuesEditable ? editors.keySet().iterator().next() : EditorEnum.NONE;
                // For the linear-expression editor the one-by-one message is always set, but the
                // editor is kept only when exactly one range covering one row is selected.
                if (editors.containsKey(EditorEnum.DIALOG_EDITOR_LINEAR_EXPRESSION_LHS)) {
                    response.message = localizedMessages.getMessage("i18n-Text_ElementsEditableOneByOne");
                    if (selectionRanges.size() > 1 || selectionRanges.get(0).rowFrom != selectionRanges.get(0).rowTo) {
                        editor = null;
                    }
                }
            }
        }
        // A null value is sent as the string "null" rather than as JSON null.
        response.value = value == null ? "null" : value;
        // The response is nullable as soon as any selected column is nullable.
        if (selectionRanges.stream().anyMatch(r -> tableData.getPropertyMetadata(r.columnId).isNullable())) {
            response.nullable = true;
        }
        response.editor = editor;
        return response;
    }

    /**
     * Reads the value and editability of every selected cell; the editable flag is the AND over
     * all cells and is false when no cell was found. Icon cells get special handling: with more
     * than one cell, a simple icon carrying the shared facility type and a null id is returned, or
     * a null value if the types differ. For example, icons of types DC, DC and SUPPLIER give
     * (null, editable). Otherwise the value comes from the first cell of the first range.
     */
    @NotNull
    private Pair<Object, Boolean> firstValueAndEditable(long scenarioId, String tableId, List<ApiIndexColumnSelection> selectionRanges,
                                                        PersistableTableData<IPersistable> tableData, Properties properties, Locale locale) {
        List<Pair<Object, Boolean>> valuesWithEditable = valuesWithEditableBySelectionRange(scenarioId, tableId, selectionRanges, tableData, properties,
                locale);

        boolean allValuesEditable = allValuesEditable(valuesWithEditable);

        // Only the first value is tested for Icon; every later value is then cast to Icon, so the
        // selected cells must all hold icons.
        if (valuesWithEditable.size() > 1 && valuesWithEditable.get(0).getFirst() instanceof Icon) {
            FacilityType ft = null;
            for (Pair<Object, Boolean> pair :
                    valuesWithEditable) {
                Icon icon = (Icon) pair.getFirst();
                if (ft == null) {
                    ft = icon.getType();
                } else {
                    if (ft != icon.getType()) {
                        return Pair.of(null, allValuesEditable);
                    }
                }
            }
            ApiIconSimple apiIcon = new ApiIconSimple();
            apiIcon.type = ft;
            apiIcon.id = null;
            return Pair.of(apiIcon, allValuesEditable);
        }

        // Throws NoSuchElementException when there is no range, or when the first row no longer
        // exists under the current filters.
        ApiIndexColumnSelection selection = selectionRanges.iterator().next();
        IPersistable persistable = getPersistables(scenarioId, tableId,
                properties, locale,
                selection.rowFrom, 1).iterator().next();
        return Pair.of(ValueToApiMapper
                .getAPIValue(tableData,
                        tableManager.getColumnData(tableId, selection.columnId),
                        persistable), allValuesEditable);
    }

    /**
     * Returns one (value, editable) pair for each row of each range, in range order. A non-null
     * per-row isValueEditable overrides the column's general isEditable flag.
     */
    private List<Pair<Object, Boolean>> valuesWithEditableBySelectionRange(long scenarioId, String tableId,
                                                                           List<ApiIndexColumnSelection> selectionRanges,
                                                                           PersistableTableData<IPersistable> tableData,
                                                                           Properties properties,
                                                                           Locale locale) {
        return selectionRanges.stream()
                .flatMap(r -> getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take()).stream()
                        .map(p -> {
                            ColumnData<?> propertyMetadata = (ColumnData<?>) tableData.getPropertyMetadata(r.columnId);
                            Boolean valueEditable = propertyMetadata.isValueEditable(p);
                            return Pair.of(ValueToApiMapper.getValue(propertyMetadata, p),
                                    valueEditable == null ? propertyMetadata.isEditable() : valueEditable);
                        })).collect(Collectors.toList());
    }

    /**
     * Returns true on the first range that spans more than one row in a column flagged
     * isDisabledGroupEditing; many single-row ranges never trigger it.
     */
    private boolean checkIfDisabledGroupEditingForColumn(List<ApiIndexColumnSelection> selectionRanges, PersistableTableData<IPersistable> tableData) {
        boolean isDisabled = false;
        for (ApiIndexColumnSelection range :
                selectionRanges) {
            if (range.take() > 1 && ((PersistableColumnData) tableData.getColumn(range.columnId)).isDisabledGroupEditing()) {
                isDisabled = true;
                break;
            }
        }
        return isDisabled;
    }

    /**
     * Returns false for an empty list; otherwise it compares every pair, value and flag together,
     * with the first pair through Utils.isValueEquals.
     */
    private boolean allValuesEqual(List<Pair<Object, Boolean>> values) {
        if (values.isEmpty()) return false;

        Object exampleValue = values.get(0);
        return values.stream().allMatch(v -> Utils.isValueEquals(v, exampleValue));
    }

    /**
     * An empty list counts as not editable.
     */
    private boolean allValuesEditable(List<Pair<Object, Boolean>> values) {
        if (values.isEmpty()) return false;

        return values.stream().allMatch(Pair::getSecond);
    }

    /**
     * Keeps only the selections whose column metadata is a PersistableColumnData, asks that column
     * for the custom editor of each selected row, and returns the editor only when exactly one
     * distinct editor comes out across all rows. It returns null when the editors differ or when
     * no rows were found.
     */
    private EditorEnum sameCustomEditorTypeOrNull(long scenarioId, PersistableTableData<IPersistable> tableData,
                                                  Properties properties, Locale locale, List<ApiIndexColumnSelection> selectionRanges) {
        List<Pair<ApiIndexColumnSelection, PersistableColumnData>> selectionWithColumnData = selectionRanges.stream().map(r -> {
            PropertyMetadata propertyMetadata = tableData.getPropertyMetadata(r.columnId);
            if (propertyMetadata instanceof PersistableColumnData) {
                return Pair.of(r, (PersistableColumnData) propertyMetadata);
            }
            return null;
        }).filter(Objects::nonNull)
                .collect(Collectors.toList());

        // distinct uses equals, and a null editor from a row counts as one more distinct value.
        List<EditorEnum> allValueDependentEditors = selectionWithColumnData
                .stream()
                .flatMap(pcd -> {
                    ApiIndexColumnSelection selection = pcd.getFirst();
                    PersistableColumnData columnData = pcd.getSecond();
                    List<IPersistable> rows = getPersistables(scenarioId, tableData.getId(), properties, locale,
                            selection.rowFrom, selection.take());
                    return rows.stream().map(columnData::getCustomEditor);
                })
                .distinct()
                .collect(Collectors.toList());
        if (allValueDependentEditors.size() == 1) {
            return allValueDependentEditors.get(0);
        }
        return null;
    }

    /**
     * Resolves the class from the static SIM table list rather than from tableManager, then loads
     * the object by id.
     */
    public IPersistable getPersistable(String tableId, Long id) {
        Class<IPersistable> cls = (Class<IPersistable>) getClassByTableId(tableId);
        return persistableManager.getPersistable(cls, id);
    }

    @Transactional(readOnly = true)
    public List<? extends IPersistable> getParameterAvailableValues(Long scenarioId, String tableId, String columnId, Long objectId, int skip, int take, ApiVariationType variationType) {
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        IPersistable persistable = persistableManager.getPersistable(td.getDataClass(), objectId);
        Scenario scenario = scenarioManager.getScenario(scenarioId);

        Object o = null;

        switch (variationType) {
            // The break leaves the switch with o set. Any other path, such as an object without a
            // custom type, no "entries" parameter or a value that is not a List, falls through to
            // the empty result.
            case SOURCING_SPLIT -> {
                if (persistable instanceof IGenericReducedCustomizedObject<?>) {
                    IGenericReducedCustomizedObject<?> customizedObject = (IGenericReducedCustomizedObject<?>) persistable;
                    Optional<ParameterEntity> parameterEntity = customizedObject.getCustomType().getParameters().stream().filter(p -> "entries".equals(p.getFieldName())).findFirst();
                    if (parameterEntity.isPresent()) {
                        // List items that are not SiteNumberEntry are skipped.
                        if (parameterEntity.get().getValue() instanceof List) {
                            o = ((List) parameterEntity.get().getValue()).stream().filter(o1 -> o1 instanceof SiteNumberEntry).map(o1 -> ((SiteNumberEntry) o1).getSite()).collect(toList());
                            break;
                        }
                    }
                }
                return Collections.emptyList();
            }

            // Arrow-form cases do not fall through, so after this block control goes to the final
            // return.
            case LINK_LIST, MULTIPLE_LINK_LIST -> {
                Field selectedField = ReflectionUtil.getField(columnId, persistable.getClass());
                if (selectedField == null) {
                    return Collections.emptyList();
                }
                Link annotation = selectedField.getAnnotation(Link.class);
                if (annotation == null) {
                    return Collections.emptyList();
                }
                ArrayList<IPersistable> availableParameters = new ArrayList<>();
                for (Class<? extends IPersistable> cls : annotation.linkType()) {
                    availableParameters.addAll(scenario.getPersistables(true, cls));
                }
                if (!availableParameters.isEmpty()) {
                    o = new ArrayList<>(availableParameters);
                }
            }
            // For collection fields, only the first element's class is checked, and a
            // non-persistable class throws IllegalArgumentException; an empty list returns empty
            // before that check.
            default -> {
                Class<?> type = ReflectionUtil.getPropertyType(columnId, persistable.getClass());
                if (type == null) {
                    return Collections.emptyList();
                }
                // A collection-typed field is returned as its current value, cast to List; a
                // persistable-typed field is answered with all scenario objects of that type.
                if (ReflectionUtil.isClassExtends(type, Collection.class)) {
                    List<?> value = (List<?>) PropertyUtil.getPropertyValue(persistable, columnId);
                    if (0 == value.size()) {
                        return Collections.emptyList();
                    }
                    type = value.get(0).getClass();
                    if (!ReflectionUtil.isClassExtends(type, IPersistable.class)) {
                        throw new IllegalArgumentException("Type is not persistable");
                    }
                    o = value;
                } else if (ReflectionUtil.isClassExtends(type, IPersistable.class)) {
                    o = scenario.getPersistables(true, type);
                } else {
                    throw new IllegalArgumentException("Type is not persistable");
                }
            }
        }

        // A null o becomes an empty list, for example when the link classes had no objects.
        return o != null ? (List) o : Collections.emptyList();
    }

    /**
     * Builds the option list for one cell. Sources are tried in order: the column's options
     * supplier, which receives the scenario, the search text and paging and also reports a total
     * size; then static combo options; then enum constants; then the custom types of the object's
     * single custom type class. Static, enum and custom type options are filtered here by their
     * localized name containing the search text, ignoring case. Supplier results are not filtered
     * here, because the supplier receives the search text itself.
     */
    @Transactional(readOnly = true)
    public ApiOptionList options(long scenarioId, String tableId, String columnId, Long objectId, String searchText, int skip, int take, Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        PersistableColumnData<IPersistable> cd = tableManager.getColumnData(tableId, columnId);
        // The editor is checked before the object is loaded, so unsupported columns fail without
        // touching the database.
        if (!OPTIONS_EDITORS.contains(cd.getEditor())) {
            throw new ManagerException.UnprocessableException(
                    "Options only supported for column editors " + OPTIONS_EDITORS);
        }
        IPersistable persistable = persistableManager.getPersistable(td.getDataClass(), objectId);

        List<?> list;
        Method columnAccessor = ValueToApiMapper.getColumnAccessor(td, cd);
        Class<?> type = columnAccessor.getReturnType();
        Long size = null;
        if (cd.getComboOptionsSupplier() != null) {
            // Empty search text is passed to the supplier as null.
            ScenarioContext context =
                    new ScenarioContext(persistable.getScenario(), StringUtilities.isEmpty(searchText) ? null : searchText, skip, take, locale);
            Pair<List<?>, Long> pair = cd.getComboOptionsSupplier().apply(context);
            list = pair.getFirst();
            size = pair.getSecond();
        } else if (cd.getComboOptions() != null) {
            // Each static option is matched on the localized name that mapComboOption gives it.
            list = cd.getComboOptions()
                    .stream()
                    .filter(o -> StringUtilities.containsIgnoreCase(
                            localizedMessages.getMessage(ValueToApiMapper.mapComboOption(o, td, cd).name), searchText))
                    .collect(Collectors.toList());
        } else if (ReflectionUtil.isClassExtends(type, Enum.class)) {
            // Enum options come in declaration order from getEnumConstants before filtering and
            // sorting.
            list = Arrays.stream((Enum[]) type.getEnumConstants())
                    .filter(o -> StringUtilities.containsIgnoreCase(
                            localizedMessages.getMessage(ValueToApiMapper.mapComboOption(o, td, cd).name), searchText))
                    .collect(Collectors.toList());
        } else if (ReflectionUtil.isClassExtends(type, CustomType.class)) {
            // Custom types are sorted by localized name before filtering, so the filtered list
            // keeps that order.
            list = customTypeManager.getCustomTypes(((IGenericReducedCustomizedObject<?>) persistable).getSingleCustomTypeClass())
                    .stream()
                    .sorted(Comparator.comparing(ct -> localizedMessages.getMessage(
                            ValueToApiMapper.mapComboOption(ct, td, cd).name)))
                    .filter(o -> StringUtilities.containsIgnoreCase(
                            localizedMessages.getMessage(ValueToApiMapper.mapComboOption(o, td, cd).name), searchText))
                    .collect(Collectors.toList());
            // Inserts the cell's current value at position 0. An unset or empty type puts a null
            // entry first, which stands for the empty choice. A current type that is not resolved
            // is inserted first, so it shows up even when it is not among the available types.
            CustomType ct = (CustomType) ValueToApiMapper.getValue(cd, persistable);
            ct = customTypeManager.resolveCustomType(ct);
            if (ct == null || ct.isEmpty()) {
                list.add(0, null);
            } else {
                if (!ct.isResolved()) {
                    ((List) list).add(0, ct);
                }
            }
        } else {
            throw new ManagerException.UnimplementedException(
                    "Unsupported value type" + type);
        }

        // For daysOfWeek the comparator returns 0 for every pair; because Stream.sorted is stable
        // on an ordered stream, the options keep their source order. Other columns use
        // GroupNameComparator.
        var comparator = cd.getPropertyName().equals("daysOfWeek") ? (Comparator<GroupNameComparator.Element>) (o1, o2) -> 0 : new GroupNameComparator();

        // Custom types are resolved before mapping, so each option's name is built from resolved
        // data.
        list.forEach(customTypeManager::resolveCustomTypes);
        ApiOptionList apiOptionList = new ApiOptionList();
        // Null entries pass only through specialNullValueFilter; non-null options pass it
        // unchanged.
        apiOptionList.list = list.stream().filter(o -> specialNullValueFilter(o, searchText, cd.getNullValue(), localizedMessages))
                .map(o -> {
                    ApiIdNameObject apiIdNameObject = ValueToApiMapper.mapComboOption(o, td, cd);
                    // Each element carries the option, its localized complex name and whether the
                    // option's class has @DynamicName; these are what the comparator receives.
                    return new GroupNameComparator.Element(apiIdNameObject, localizedMessages.getComplexMessage(apiIdNameObject.getName()),
                            null != o && null != o.getClass().getAnnotation(DynamicName.class));
                })
                .sorted(comparator)
                .map(GroupNameComparator.Element::getObject)
                .collect(Collectors.toList());
        // size is the supplier's total when there is one; otherwise it is the length of list
        // before the null filter and the mapping.
        apiOptionList.size = size == null ? list.size() : size;
        return apiOptionList;
    }

    /**
     * Keeps any non-null option. A null option is kept when there is no search text, or when the
     * localized text of the column's null value contains the search text, ignoring case.
     */
    private boolean specialNullValueFilter(Object o, String searchText, String nullValue, LocalizedMessages localizedMessages) {
        return null != o
                || StringUtilities.isEmpty(searchText)
                || StringUtilities
                .containsIgnoreCase(localizedMessages.getMessage(nullValue), searchText);
    }

    /**
     * Options for a selection come from the cell at the first range's rowFrom. That row is looked
     * up with the unfiltered, scenario-only query, which applies no table properties. get(0)
     * throws when no row exists at that index.
     */
    @Transactional(readOnly = true)
    public ApiOptionList options(long scenarioId, String tableId, String searchText, int skip, int take, ApiIndexSelectionRequest request, Locale locale) {
        List<ApiIndexColumnSelection> selectionRanges = request.indexSelectionList;
        List<? extends IPersistable> persistables =
                getPersistables(scenarioId, tableId, selectionRanges.get(0).rowFrom, 1);
        return options(scenarioId, tableId, selectionRanges.get(0).columnId,
                persistables.get(0).getId(), searchText, skip, take, locale);
    }

    /**
     * The default row query also fetches custom types and their parameters.
     */
    @Transactional(readOnly = true)
    public <T extends IPersistable> List<T> getPersistables(long scenarioId, String tableId, Properties properties, Locale locale, int skip, int take) {
        return getPersistables(scenarioId, tableId, properties, locale, skip, take, true);
    }

    @Transactional(readOnly = true)
    public <T extends IPersistable> List<T> getPersistablesBetweenId(Class<T> cls, Long idFrom, Long idTo) {
        return persistableManager.getPersistablesBetweenId(cls, idFrom, idTo);
    }

    /**
     * Builds the row filter: property filters from Properties, with callbacks for translating
     * message codes to text and back in the locale, custom type lookups, inherited class name
     * codes, display name paths and measurement units. The result is ANDed with the scenario id
     * restriction.
     */
    private <T extends IPersistable> Specification<T> getPropertyBasedSpecification(Class<T> dataClass,
                                                                                    long scenarioId,
                                                                                    Properties properties,
                                                                                    Locale locale) {
        return new PropertyBasedSpecification<>(
                dataClass,
                properties,
                this.translate(locale),
                this.reverseTranslate(locale),
                this::getCustomTypes,
                this::getCustomTypeNameMessageCode,
                this::getInheritedClassNameMessageCodes,
                this::getInheritedClassNameMessageCodesInheritingClass,
                this::getDisplayNamePropertyPath,
                this::getDisplayNameAnnotatedInheritedClasses,
                this::getInheritedClassNameRoots,
                this::loadUnits,
                scenarioId
        ).and(scenarioIdIs(scenarioId));
    }

    /**
     * The main paged row query. The sort comes from Properties and uses translate, so sorting by
     * localized text depends on the locale. Calls with the same arguments return the same order,
     * which every index-based method depends on. The flag picks the repository method that also
     * fetches custom type parameters.
     */
    @Transactional(readOnly = true)
    public <T extends IPersistable> List<T> getPersistables(long scenarioId,
                                                            String tableId,
                                                            Properties properties,
                                                            Locale locale,
                                                            int skip,
                                                            int take,
                                                            boolean shouldFetchCustomTypesAndParameters) {
        Class<T> dataClass = (Class<T>) tableManager.getTableData(tableId).getDataClass();
        Specification<T> specification = getPropertyBasedSpecification(dataClass, scenarioId, properties, locale);

        PartialDataRequest<T> dataRequest = new PartialDataRequest<>(
                skip,
                take,
                new PropertyBasedSortSpecification<>(properties,
                        this::getInheritedClassNameMessageCodes,
                        this::getDisplayNameAnnotatedInheritedClasses,
                        this::getDisplayNamePropertyPath,
                        this.translate(locale))
        );
        return shouldFetchCustomTypesAndParameters ?
                (List<T>) scenarioRepository.getPersistablesFetchingCustomTypeParameters(dataClass, specification, dataRequest) :
                (List<T>) scenarioRepository.getPersistables(dataClass, specification, dataRequest);
    }

    /**
     * Scans only the first 3000 rows of the table in default order, with no filters, and returns
     * true if any of them has a non-empty parameter list from getParameters. Rows beyond 3000 are
     * never looked at.
     */
    @Transactional(readOnly = true)
    public boolean hasParameters(long scenarioId, String tableId) {
        return getPersistables(scenarioId, tableId, 0, 3000)
                .stream()
                .anyMatch(persistable -> !getParameters(persistable, tableId, null).isEmpty());
    }

    /**
     * Scenario-only paged query by table id, sorted by a PropertyBasedSortSpecification built
     * without properties.
     */
    @Transactional(readOnly = true)
    public <T extends IPersistable> List<? extends T> getPersistables(long scenarioId, String tableId, int skip, int take) {
        Class<T> dataClass = (Class<T>) tableManager.getTableData(tableId).getDataClass();
        return scenarioRepository.getPersistables(dataClass,
                this.scenarioIdIs(scenarioId),
                new PartialDataRequest<>(skip, take, new PropertyBasedSortSpecification()));
    }

    @Transactional(readOnly = true)
    public <T extends IPersistable> List<? extends T> getPersistables(long scenarioId, Class<T> dataClass, int skip, int take) {
        return scenarioRepository.getPersistables(dataClass,
                this.scenarioIdIs(scenarioId),
                new PartialDataRequest<>(skip, take, new PropertyBasedSortSpecification()));
    }

    /**
     * Takes every row of the class in the scenario, using Integer.MAX_VALUE as the page size.
     */
    @Transactional(readOnly = true)
    public <T extends IPersistable> List<? extends T> getPersistables(long scenarioId, Class<T> dataClass) {
        return scenarioRepository.getPersistables(dataClass,
                this.scenarioIdIs(scenarioId),
                new PartialDataRequest<>(0, Integer.MAX_VALUE, new PropertyBasedSortSpecification()));
    }

    /**
     * Delegates to the helper, which puts the facility's commands into the given compound command
     * and returns the new facility.
     */
    @Transactional
    public FacilityData<?> createFacilityCommand(String commandUUID,
                                                 long scenarioId,
                                                 @NotNull FacilityType facilityType,
                                                 double latitude,
                                                 double longitude,
                                                 LocalizedMessages localizedMessages,
                                                 CompoundCommand command) {
        return facilityDataHelper.createFacilityCommand(commandUUID, scenarioId, facilityType, latitude, longitude, localizedMessages, command);
    }

    private LocalizedMessages getLocalizedMessage(Locale locale) {
        return new LocalizedMessages(locale, messageSource);
    }

    private String toLocalizedMessage(String source, Locale locale) {
        return toLocalizedMessage(source, locale, false);
    }

    /**
     * The complex flag chooses getComplexMessage over getMessage.
     */
    private String toLocalizedMessage(String source, Locale locale, boolean complex) {
        LocalizedMessages localizedMessages = getLocalizedMessage(locale);
        return complex ? localizedMessages.getComplexMessage(source) : localizedMessages.getMessage(source);
    }

    /**
     * Returns the message unchanged when localize is false.
     */
    private String localizedIfNecessary(String message, boolean localize, Locale locale, boolean complex) {
        return localize ? toLocalizedMessage(message, locale, complex) : message;
    }

    /**
     * Searches the static SIM table list; an unknown id throws IllegalArgumentException.
     */
    private Class<?> getClassByTableId(String tableId) {

        return TableManager.getTableDatas(ScenarioType.SIM, TableCategory.ALL).stream()
                .filter(td -> td.getId().equals(tableId))
                .map(ATableData::getDataClass)
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Unknown table type: " + tableId));
    }

    public ApiOptionList getParametrizedObjectTypes(Long scenarioId, String searchText, Locale locale) {
        return getParametrizedObjectTypes(scenarioId, searchText, locale, false);
    }

    /**
     * Lists the tables whose cached flag says they hold parameterized objects. A search text keeps
     * only tables whose localized display name contains it, ignoring case. Sorting is always by
     * localized name, even when localize is false and the names are returned as message codes. A
     * cache miss runs hasParameters synchronously for that table, so the first call for a scenario
     * can be slow.
     */
    public ApiOptionList getParametrizedObjectTypes(Long scenarioId, String searchText, Locale locale, boolean localize) {
        List<ApiIdNameObject> types = TableManager.getTableDatas(ScenarioType.SIM, TableCategory.ALL).stream()
                .filter(td -> {
                    if (searchText == null) return true;
                    return StringUtils.containsAnyIgnoreCase(toLocalizedMessage(td.getTableDisplayName(), locale), searchText);
                })
                .filter(Objects::nonNull)
                .filter((td) -> getCachedValue(scenarioId, td.getId()))
                .map(td -> new ApiIdNameObject(td.getId(), td.getTableDisplayName()))
                .sorted((o1, o2) -> toLocalizedMessage(o1.getName(), locale)
                        .compareTo(toLocalizedMessage(o2.getName(), locale)))
                .map(o -> localize ? new ApiIdNameObject(o.getId(), toLocalizedMessage(o.getName(), locale)) : o)
                .collect(Collectors.toList());
        return new ApiOptionList(types);
    }

    @Transactional(readOnly = true)
    public ApiOptionList getPersistables(Long scenarioId, String tableId, Integer skip, Integer take, String searchText, Locale locale) {
        return getPersistables(scenarioId, tableId, skip, take, searchText, locale, false);
    }

    /**
     * Lists the objects of a table that are not excluded and have at least one parameter. skip and
     * take are applied to the query before these filters, so a page can return fewer than take
     * items.
     */
    @Transactional(readOnly = true)
    public ApiOptionList getPersistables(Long scenarioId, String tableId, Integer skip, Integer take, String searchText, Locale locale, boolean localize) {
        // Uses the unfiltered, scenario-only query, so the request's table properties play no part
        // here.
        List<? extends IPersistable> persistableObjectsWithParameters = getPersistables(scenarioId, tableId, skip, take).stream()
                .filter((p) -> !p.isExcluded())
                .filter(p -> !getParameters(p, tableId, null).isEmpty())
                .collect(toList());
        return convertPersistablesToApiOptionList(persistableObjectsWithParameters, searchText, locale, localize);
    }

    @Transactional(readOnly = true)
    public ApiOptionList getPersistables(Long scenarioId, Class dataClass, Integer skip, Integer take, String searchText, Locale locale) {
        return convertPersistablesToApiOptionList(getPersistables(scenarioId, dataClass, skip, take), searchText, locale, false);
    }

    /**
     * The search matches the plain localized toString of each object, ignoring case. Custom types
     * are resolved in peek, which runs after that filter and only on the objects it kept. Ids are
     * sent as strings, and names are localized as complex messages only when localize is true.
     */
    private ApiOptionList convertPersistablesToApiOptionList(List<? extends IPersistable> persistableList, String searchText, Locale locale,
                                                             boolean localize) {
        List<ApiIdNameObject> objects = persistableList.stream()
                .filter(p -> {
                    if (searchText == null) return true;
                    return StringUtils.containsAnyIgnoreCase(
                            toLocalizedMessage(p.toString(), locale), searchText);
                })
                .peek(customTypeManager::resolveCustomTypes)
                .map(p -> new ApiIdNameObject(String.valueOf(p.getId()),
                        localizedIfNecessary(p.toString(), localize, locale, true)))
                .collect(Collectors.toList());
        return new ApiOptionList(objects);
    }

    @Transactional(readOnly = true)
    public List<ApiIdNameObject> getParameters(IPersistable persistable, String tableId, String searchText) {
        return getParameters(persistable, tableId, searchText, null, false);
    }

    @Transactional(readOnly = true)
    public List<ApiIdNameObject> getParameters(IPersistable persistable, String tableId, String searchText,
                                               Locale locale, boolean localize) {
        PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);
        // Collectors.toMap throws IllegalStateException if two columns share one property name.
        Map<String, PersistableColumnData<IPersistable>> byNameParametersMap = tableData.getProperties()
                .stream()
                .collect(Collectors.toMap(ColumnData::getPropertyName, Function.identity()));
        // The filter on the annotation repeats the one that getFieldsWithAnnotation already
        // applies.
        return ReflectionUtil.getFieldsWithAnnotation(persistable.getClass(), Parameter.class).stream()
                .filter(f -> byNameParametersMap.containsKey(f.getName()) || f.getName().equals("customType"))
                .filter(f -> f.isAnnotationPresent(Parameter.class))
                .filter(f -> !f.getType().isAssignableFrom(Enum.class))
                .filter(f -> !f.getType().isAssignableFrom(String.class))
                .filter(f -> StringUtilities.containsIgnoreCase(f.getName(), searchText))
                .flatMap(f -> getCustomTypesParameters(f, persistable))
                .map(f -> new ApiIdNameObject(f.getName(),
                        localize ?
                                toLocalizedMessage(f.getAnnotation(Parameter.class).name(), locale) :
                                f.getAnnotation(Parameter.class).name()))
                .collect(Collectors.toList());
    }

    /**
     * For a parameter whose value type is CustomType, the field is read reflectively, the custom
     * type is resolved, and the parameter fields of the instance's class are returned, except
     * those whose effective value type is String. Other fields are returned as a one-element
     * stream.
     */
    private Stream<Field> getCustomTypesParameters(Field field, IPersistable persistable) {
        if (field.getAnnotation(Parameter.class).valueType() == ValueType.CustomType) {
            try {
                field.setAccessible(true);
                CustomType<?> type = (CustomType<?>) field.get(persistable);
                customTypeManager.resolveCustomType(type);
                Object instance = type.getInstance();
                List<Field> parameters = ReflectionUtil.getFieldsWithAnnotation(instance.getClass(), Parameter.class)
                        .stream()
                        .filter(f -> (getParameterValueType(f) != ValueType.String))
                        .collect(toList());
                return parameters.stream();
            } catch (Exception e) {
                // Any failure, such as a null custom type, is logged, and the method falls back to
                // returning the CustomType field itself.
                log.error("Custom type error: {}", e.getMessage());
            }
        }
        return Stream.of(field);
    }

    /**
     * The numeric editors force ValueType.Number whatever valueType the annotation declares. For
     * example, an IntEditor field is treated as Number; any other editor returns the declared
     * valueType.
     */
    private ValueType getParameterValueType(Field field) {
        Parameter parameter = field.getAnnotation(Parameter.class);
        EditorType editorType = parameter.type();
        switch (editorType) {
            case StochasticDoubleEditor:
            case IntEditor:
            case DoubleEditor:
                return ValueType.Number;
        }
        return parameter.valueType();
    }

    public ApiOptionList getParameters(Long scenarioId, String tableId, Long objectId, Integer skip,
                                       Integer take, String searchText, Locale locale, boolean localize) {
        IPersistable persistable = getPersistable(tableId, objectId);
        return new ApiOptionList(getParameters(persistable, tableId, searchText, locale, localize));
    }

    @Transactional(readOnly = true)
    public ApiOptionList getAvailableVariationTypes(Long scenarioId, String tableId,
                                                    Long objectId, String parameterName, Integer skip,
                                                    Integer take, String searchText, Locale locale,
                                                    boolean localize) {
        IPersistable persistable = getPersistable(tableId, objectId);
        ValueType type = ReflectionUtil.getFieldsWithAnnotation(persistable.getClass(), Parameter.class)
                .stream()
                .flatMap(f -> getCustomTypesParameters(f, persistable))
                .filter(f -> f.getName().equals(parameterName))
                .map(this::getParameterValueType)
                .findAny()
                .orElseThrow(() -> new EntityNotFoundException("Parameter: " + parameterName + " is not exist"));

        ApiOptionList list;
        switch (type) {
            case Link: {
                list = new ApiOptionList(List.of(new ApiIdNameObject(ApiVariationType.LINK_LIST.name(),
                        localizedIfNecessary(ApiVariationType.LINK_LIST.getDisplayName(), localize, locale,
                                false))));
                break;
            }
            case MultiLink: {
                list = new ApiOptionList(List.of(new ApiIdNameObject(ApiVariationType.MULTIPLE_LINK_LIST.name(),
                        localizedIfNecessary(ApiVariationType.MULTIPLE_LINK_LIST.getDisplayName(), localize, locale,
                                false))));
                break;
            }
            case Number: {
                list = new ApiOptionList(List.of(new ApiIdNameObject(ApiVariationType.NUMBER_RANGE.name(),
                        localizedIfNecessary(ApiVariationType.NUMBER_RANGE.getDisplayName(), localize, locale,
                                false))));
                break;
            }
            case SiteNumberList: {
                list = new ApiOptionList(List.of(new ApiIdNameObject(ApiVariationType.SOURCING_SPLIT.name(),
                        localizedIfNecessary(ApiVariationType.SOURCING_SPLIT.getDisplayName(), localize, locale,
                                false))));
                break;
            }
            default:
                list = ApiOptionList.empty();
        }
        return list;
    }

    /**
     * A JPA criteria predicate requiring scenario.id to equal scenarioId; the intersection cast
     * with Serializable makes the lambda serializable.
     */
    private <T extends IPersistable> Specification<T> scenarioIdIs(long scenarioId) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("scenario").get("id"), scenarioId);
    }

    private List<Class<?>> getCustomTypes(Class<?> customType) {
        return (List) customTypeManager.getCustomTypes(customType);
    }

    private String getCustomTypeNameMessageCode(Class<?> c) {
        return CustomTypeManager.getName(c);
    }

    private Map<Class<?>, String> getInheritedClassNameMessageCodes(Class<?> c) {
        return universeValuesManager.getInheritedClassNameMessageCodes(c);
    }

    private Map<Class<?>, String> getInheritedClassNameMessageCodesInheritingClass(Class<?> c) {
        return universeValuesManager.getInheritedClassNameMessageCodesInheritingClass(c);
    }

    private Set<Class<?>> getInheritedClassNameRoots() {
        return universeValuesManager.getInheritedClassNameRoots();
    }

    private List<String> getDisplayNamePropertyPath(Class<?> clazz) {
        DisplayName displayName = clazz.getAnnotation(DisplayName.class);
        if (displayName == null) {
            return emptyList();
        } else {
            return List.of(displayName.path());
        }
    }

    private List<Class<?>> getDisplayNameAnnotatedInheritedClasses(Class<?> clazz) {
        return universeValuesManager.getDisplayNameAnnotatedInheritedClasses(clazz);
    }

    /**
     * Reads all measurement units from the repository on every call.
     */
    private List<MeasurementUnit> loadUnits() {
        return measurementUnitsRepository.findAll();
    }

    /**
     * Maps a message code to its text in the given locale, through the message source.
     */
    private Function<String, String> translate(Locale locale) {
        return message -> messageSource.getMessage(message, locale);
    }

    /**
     * Maps in the other direction, from text to message code, ignoring case, through
     * getMessageCodeCachedIgnoreCase.
     */
    private Function<String, String> reverseTranslate(Locale locale) {
        return message -> messageSource.getMessageCodeCachedIgnoreCase(message, locale);
    }

    /**
     * Replaces each selected row with the rows generated from combinations of values in the chosen
     * fields. All add commands are grouped before all remove commands in one compound command, and
     * that command is executed once. Nothing is executed when generation does not return Status.OK
     * or produces nothing.
     */
    @Transactional
    public ApiExpandByIndexResponse expand(String commandUUID,
                                           long scenarioId,
                                           String tableId,
                                           ApiIndexSelectionExpandRequest request,
                                           Locale locale, String requestedUsername) {


        List<String> selectedFields = request.expandableFields;
        ApiExpandByIndexResponse expandByIndexResponse = new ApiExpandByIndexResponse();
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        // Selected rows are deduplicated by id and ordered by id, not by table position.
        List<? extends IPersistable> selectedObjects = getSelectedTableObjects(scenarioId, tableId, properties, request.indexSelectionList, locale);
        if (selectedObjects.isEmpty()) {
            return expandByIndexResponse;
        }
        if (selectedObjects.stream().anyMatch(AFacilityData.class::isInstance)) {
            expandByIndexResponse.isRefreshTable = true;
        }

        // Allowed types must be registered for every chosen field before generateObjects runs.
        PersistableExpandGenerator expandGenerator = new PersistableExpandGenerator(td, selectedObjects, persistableManager, customTypeManager);
        for (String fieldName : selectedFields) {
            addAvailableTypesForPersistable(td, expandGenerator, fieldName);
        }
        CompoundCommand compoundCommand = new CompoundCommand();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        Status status = expandGenerator.generateObjects(selectedFields, localizedMessages);
        // Only Status.OK leads to commands; any other status returns the response without changes.
        if (status == Status.OK) {
            CompoundCommand compoundCommandAdd = new CompoundCommand();
            CompoundCommand compoundCommandRemove = new CompoundCommand();
            // Maps each original row to its generated rows. Every key gets its own remove command,
            // whatever the number of rows generated for it.
            HashMap<IPersistable, List<IPersistable>> persistablesMap = expandGenerator.getGeneratedObjects();
            if (null != persistablesMap && !persistablesMap.isEmpty()) {
                for (IPersistable persistable :
                        persistablesMap.keySet()) {
                    List<IPersistable> persistables = persistablesMap.get(persistable);
                    for (IPersistable p : persistables) {
                        compoundCommandAdd.addCommand(persistableManager.createAddPersistableCommand(commandUUID, scenario, p, tableId, localizedMessages));
                    }
                    List<IPersistable> toRemoveList = new ArrayList<>();
                    toRemoveList.add(persistable);
                    ICommand removeCommand = persistableManager.createRemovePersistablesCommand(commandUUID,
                            scenarioManager.getScenario(scenarioId),
                            toRemoveList,
                            localizedMessages);
                    compoundCommandRemove.addCommand(removeCommand);
                }
            }
            // The add group is placed before the remove group, so the generated rows are added
            // before the originals are removed.
            if (!compoundCommandAdd.isEmpty()) {
                compoundCommand.addCommand(compoundCommandAdd);
            }
            if (!compoundCommandRemove.isEmpty()) {
                compoundCommand.addCommand(compoundCommandRemove);
            }
        }
        if (!compoundCommand.isEmpty()) {
            commonManager.execute(compoundCommand, requestedUsername);
        }
        return expandByIndexResponse;
    }

    /**
     * Reports which fields of the selection can be expanded. A field qualifies when at least one
     * selected object passes checkFieldForExpand and the count of combinations for that field
     * alone is above zero. Empty selections and selections with no qualifying field return
     * isExpandable false with a warning message code.
     */
    public ApiExpandableFieldsByIndexResponse expandable(long scenarioId, String tableId, ApiIndexSelectionValueRequest request, Locale locale) {
        ApiExpandableFieldsByIndexResponse apiExpandableFieldsByIndexResponse = new ApiExpandableFieldsByIndexResponse();
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        List<? extends IPersistable> selectedObjects = getSelectedTableObjects(scenarioId, tableId, properties, request.indexSelectionList, locale);
        if (selectedObjects.isEmpty()) {
            apiExpandableFieldsByIndexResponse.isExpandable = false;
            apiExpandableFieldsByIndexResponse.warningMessage = "i18n-Text_NoSelectedItems";
            return apiExpandableFieldsByIndexResponse;
        }
        PersistableExpandGenerator expandGenerator = new PersistableExpandGenerator(td, selectedObjects, persistableManager, customTypeManager);

        // Field names here are display names; getFieldByDisplayName maps them back to Field
        // objects.
        TreeSet<String> fields = expandGenerator.getAllFields();

        for (String fieldName : fields) {
            boolean include = false;
            Field field = expandGenerator.getFieldByDisplayName(fieldName);
            for (IPersistable p : selectedObjects) {
                // || short-circuits, so checkFieldForExpand stops being called once one object
                // qualifies.
                include = include || expandGenerator.checkFieldForExpand(p, field);
            }
            if (include) {
                addAvailableTypesForPersistable(td, expandGenerator, fieldName);
                // Allowed types are registered before counting, because the count depends on them.
                int combinationAmount = expandGenerator.calculateCombinations(Collections.singletonList(fieldName));
                if (combinationAmount > 0) {
                    apiExpandableFieldsByIndexResponse.expandableFields.add(Pair.of(fieldName, null));
                }
            }
        }

        if (apiExpandableFieldsByIndexResponse.expandableFields.isEmpty()) {
            apiExpandableFieldsByIndexResponse.isExpandable = false;
            apiExpandableFieldsByIndexResponse.warningMessage = "i18n-Text_NoExpandableFields";
            return apiExpandableFieldsByIndexResponse;
        }
        for (IPersistable object :
                selectedObjects) {
            apiExpandableFieldsByIndexResponse.expandableObjects.add(object.toString());
            // Names are added before the size check, so at most 101 are listed. For example, 150
            // objects give 101 names and andMore true, while 100 objects give 100 names and
            // andMore false.
            if (apiExpandableFieldsByIndexResponse.expandableObjects.size() > 100) {
                apiExpandableFieldsByIndexResponse.andMore = true;
                break;
            }
        }
        apiExpandableFieldsByIndexResponse.newRowsWarningAmount = 1000;
        return apiExpandableFieldsByIndexResponse;
    }

    /**
     * Registers the object types a field may take during expansion. For COMBO it is the field's
     * declared type; for COMBO_MULTI it is the single class type argument of the generic field,
     * when that class is persistable. Otherwise an empty list is registered. The column is looked
     * up by field name, so the field must also be a table column.
     */
    private void addAvailableTypesForPersistable(PersistableTableData<IPersistable> td,
                                                 PersistableExpandGenerator expandGenerator,
                                                 String fieldName) {
        ArrayList<Class<? extends IPersistable>> fieldAvailableTypes = new ArrayList<>();
        Field field = expandGenerator.getFieldByDisplayName(fieldName);
        EditorEnum editor = ((PersistableColumnData<?>) td.getColumn(field.getName())).getEditor();
        if (EditorEnum.COMBO.equals(editor)) {
            // The declared type of a COMBO field is cast to a persistable class without a check.
            fieldAvailableTypes.addAll(Arrays.asList((Class<? extends IPersistable>) field.getType()));
        } else if (EditorEnum.COMBO_MULTI.equals(editor) && field.getGenericType() instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) field.getGenericType();
            Type[] typeArguments = pt.getActualTypeArguments();
            // Type arguments that are wildcards or type variables are not Class instances and add
            // nothing.
            if (1 == typeArguments.length && typeArguments[0] instanceof Class) {
                Class<?> elementType = (Class<?>) typeArguments[0];
                if (IPersistable.class.isAssignableFrom(elementType)) {
                    fieldAvailableTypes.add((Class<? extends IPersistable>) elementType);
                }
            }
        }
        expandGenerator.addAvailableTypesForField(fieldName, fieldAvailableTypes);
    }

    /**
     * Fetches each range as one page. It then removes duplicate ids through a TreeSet keyed by
     * getId, so the result is in ascending id order. For example, ranges 0..1 and 1..2 fetch row 1
     * twice but keep it once.
     */
    public List<? extends IPersistable> getSelectedTableObjects(long scenarioId, String tableId, Properties properties,
                                                                List<ApiIndexColumnSelection> indexSelectionList, Locale locale) {
        List<? extends IPersistable> nonFilteredSelectedObjects = new ArrayList<>();
        for (ApiIndexColumnSelection apiIdColumnSelection : indexSelectionList) {
            nonFilteredSelectedObjects.addAll(
                    getPersistables(scenarioId, tableId, properties, locale,
                            apiIdColumnSelection.rowFrom, apiIdColumnSelection.take()));

        }
        // collectingAndThen copies the TreeSet into an ArrayList, keeping the ascending id order.
        return nonFilteredSelectedObjects.stream().collect(collectingAndThen(
                toCollection(() -> new TreeSet<>(Comparator.comparing(IModelObject::getId))), ArrayList::new));
    }

    /**
     * Collects the ids behind the selected rows. A facility group contributes the ids of the
     * facilities in all its inner groups, plus the inner group ids when isNsv is true. Other rows
     * contribute their own ids. The result comes from a HashSet, so its order is unspecified.
     */
    @Transactional(readOnly = true)
    public List<Long> getTableObjectIdByIndex(long scenarioId, String tableId, boolean isNsv, ApiIndexSelectionValueRequest request, Locale locale) {

        boolean isFacility = false;
        Set<Long> idByIndex = new HashSet<>();
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(request.tableProperties, td);
        List<? extends IPersistable> selectedObjects = getSelectedTableObjects(scenarioId, tableId, properties, request.indexSelectionList, locale);
        for (IPersistable selectedObject : selectedObjects) {
            // getAllFacilityGroups walks from the selected group to all groups nested in it.
            if (selectedObject instanceof FacilityGroup) {
                Collection<IFacilityGroup> innerGroups = PersistableUtilities.getAllFacilityGroups(Collections.singletonList(((FacilityGroup) selectedObject)));
                if (isNsv) innerGroups.forEach(o -> idByIndex.add(o.getId()));
                innerGroups.forEach(o -> PersistableUtilities.getFlatFacilitiesList(o).forEach(f -> idByIndex.add(f.getId())));
            } else if (selectedObject instanceof FacilityData) {
                isFacility = true;
                idByIndex.add(selectedObject.getId());
            } else {
                idByIndex.add(selectedObject.getId());
            }
        }

        // Only plain facility rows set isFacility, so a selection made of groups alone skips this
        // step. With isNsv, every scenario group whose flattened facilities include a collected id
        // is added.
        if (isFacility && isNsv) {
            List<? extends FacilityGroup> allFacilityGroupsInScenario = getPersistables(scenarioId, FacilityGroup.class);
            for (FacilityGroup group : allFacilityGroupsInScenario) {
                List<FacilityData> flatFacilitiesList = PersistableUtilities.getFlatFacilitiesList(group);
                for (FacilityData facility : flatFacilitiesList) {
                    if (idByIndex.contains(facility.getId())) {
                        idByIndex.add(group.getId());
                        break;
                    }
                }
            }
        }

        return idByIndex.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Counts the matching rows, loads all of them in table order and returns the position of the
     * id; the result is null when the row is filtered out. For example, rows with ids 7, 4 and 9
     * in sort order put id 9 at index 2.
     */
    private Integer getTableObjectIndexById(String tableId, ApiTableProperties tableProperties, long scenarioId, long persistableId, Locale locale) {
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(tableProperties, td);
        long persistablesCount = countPersistables(scenarioId, td, properties, locale);
        // The long count is cast to int to serve as the page size.
        List<IPersistable> visibleTableObjects = getPersistables(scenarioId, tableId, properties, locale, 0, (int) persistablesCount);
        int index = visibleTableObjects.stream()
                .map(IModelObject::getId)
                .collect(Collectors.toList())
                .indexOf(persistableId);
        return index >= 0 ? index : null;
    }

    /**
     * The same position lookup as above, done on a list the caller has already loaded.
     */
    private <T extends IPersistable> Integer getTableObjectsIndexesFromVisibleTableObjectsById(long persistableId, List<T> visibleTableObjects) {
        int index = visibleTableObjects.stream()
                .map(IModelObject::getId)
                .collect(Collectors.toList())
                .indexOf(persistableId);
        return index >= 0 ? index : null;
    }

    /**
     * Loads the visible rows once and looks up each id. Ids that are not visible are skipped, and
     * duplicate indexes collapse in a HashSet, so the order of the result does not follow the
     * input order.
     */
    public List<Integer> getTableObjectIndexesById(String tableId, ApiTableProperties tableProperties, long scenarioId, List<Long> listOfPersistableId, Locale locale) {
        Set<Integer> indexes = new HashSet<>();
        PersistableTableData<IPersistable> td = tableManager.getTableData(tableId);
        Properties properties = Utils.mapProperties(tableProperties, td);
        long persistablesCount = countPersistables(scenarioId, td, properties, locale);
        List<IPersistable> visibleTableObjects = getPersistables(scenarioId, tableId, properties, locale, 0, (int) persistablesCount);
        for (Long id : listOfPersistableId) {
            Integer index = getTableObjectsIndexesFromVisibleTableObjectsById(id, visibleTableObjects);
            if (index != null) {
                indexes.add(index);
            }
        }
        return new ArrayList<>(indexes);
    }

    /**
     * For each normalized range, builds that page through data() and collects the cells of the
     * selected column, one per row, in range order.
     */
    List<ApiClassData.ApiPropertyData> getColumnData(long scenarioId, String tableId, ApiIndexSelectionRequest request, Locale locale) {
        List<ApiClassData.ApiPropertyData> columnData = new ArrayList<>();
        for (ApiIndexColumnSelection selection : request.normalizeAndGetIndexSelectionList()) {
            int skip = selection.rowFrom;
            int take = selection.take();
            ApiTableData apiTableData = data(scenarioId, tableId, skip, take, request, locale);
            columnData.addAll(getColumnValues(apiTableData, selection.columnId));
        }
        return columnData;
    }

    private List<ApiClassData.ApiPropertyData> getColumnValues(ApiTableData tableData, String columnId) {
        return getColumnValues(tableData, 0, tableData.entityList.size() - 1, columnId);
    }

    /**
     * toRowIndex is inclusive, hence the +1. For an empty page, 0 to -1 becomes subList(0, 0) and
     * yields nothing; a row without the column contributes null.
     */
    private List<ApiClassData.ApiPropertyData> getColumnValues(ApiTableData tableData, int fromRowIndex, int toRowIndex, String columnId) {
        return tableData.entityList.subList(fromRowIndex, toRowIndex + 1).stream()
                .map(c -> c.propertiesList.stream()
                        .filter(p -> columnId.equals(p.key))
                        .findAny()
                        .orElse(null))
                .collect(Collectors.toList());
    }

    /**
     * Returns true when every cell's editable flag is null or true. The outer allMatch repeats the
     * same inner test for each selection, and an empty selection list gives true.
     */
    private boolean checkIfEditable(ApiIndexSelectionRequest tableSelection, List<ApiClassData.ApiPropertyData> columnProperties) {
        return tableSelection.indexSelectionList
                .stream()
                .allMatch(selection -> columnProperties
                        .stream()
                        .allMatch(cp -> cp.editable == null || cp.editable));
    }
}
