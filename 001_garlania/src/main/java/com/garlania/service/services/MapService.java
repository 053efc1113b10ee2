/*
 * Serves the map view: it turns facilities from a scenario or from run-configuration results into
 * map labels, connection polylines and progress statuses, and applies map edits such as adding,
 * removing, retyping and moving facilities. Scenario reads go through PersistableService and
 * result reads through MapDataProvider. Every label is built by toApiFacilityLabel or
 * toApiFacilityLabelWithIterationId, both on top of toApiFacility. Edits are built as commands and
 * run by CommonManager on behalf of the requesting username. The class holds only injected
 * collaborators and no mutable state, so concurrent calls share nothing here beyond those beans.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.api.map.ApiConnection;
import com.garlania.service.api.map.ApiConvertFacilityRequest;
import com.garlania.service.api.map.ApiFacility;
import com.garlania.service.api.map.ApiFacilityLabel;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.api.map.ApiIndexSelectionNavigationRequest;
import com.garlania.service.api.map.ApiMapStatusResponse;
import com.garlania.service.api.map.FacilityLabelType;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.LocationChangeCommand;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.MapContext;
import com.garlania.service.business.gis.connections.ConnectionManager;
import com.garlania.service.business.gis.connections.MapConnectionsProvider;
import com.garlania.service.business.gis.connections.geometry.EqualsSegmentConnectionNetworkReducer;
import com.garlania.service.business.gis.connections.geometry.IConnectionNetworkReducer;
import com.garlania.service.business.map.MapDataProvider;
import com.garlania.service.business.map.MapStatus;
import com.garlania.service.business.map.MapStatusManager;
import com.garlania.service.business.presentation.ADataProvider;
import com.garlania.service.business.presentation.gis.GISFacilityLabel;
import com.garlania.service.business.presentation.gis.dataproviders.DataProviderUtil;
import com.garlania.service.business.util.StreamUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.persistable.PersistableRepositoryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MapService {
    private static final Logger log = LoggerFactory.getLogger(MapService.class);
    private final com.garlania.service.business.PersistableManager persistableManager;
    private final com.garlania.service.business.ScenarioManager scenarioManager;
    private final PersistableRepositoryProvider persistableRepositoryProvider;
    private final CustomTypeManager customTypeManager;
    /**
     * Runs the edit commands built in this class under the requesting username, either as a ready
     * ICommand or as a lambda that builds one.
     */
    private final CommonManager commonManager;
    private final IAlxMessageSource messageSource;
    /**
     * Supplies the facilities of a scenario, builds the command that creates a facility, and
     * resolves table row indexes for getFacilityIndexById.
     */
    private final PersistableService persistableService;
    /**
     * Produces the raw connection coordinate arrays and the progress statuses for both scenarios
     * and results.
     */
    private final MapConnectionsProvider mapConnectionsProvider;

    /**
     * Extracts facility labels from run-configuration results, for either a single result or a
     * compare table.
     */
    private final MapDataProvider mapDataProvider;
    private final TableManager tableManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;

    private final com.garlania.service.services.ExecutionService executionService;

    private final com.garlania.service.business.ExperimentManager experimentManager;
    private final com.garlania.service.business.RunManager runManager;
    private final MapStatusManager mapStatusManager;
    /**
     * Told through invalidateScenario about every scenario whose facilities update moved.
     */
    private final ConnectionManager connectionManager;

    public MapService(com.garlania.service.business.PersistableManager persistableManager, com.garlania.service.business.ScenarioManager scenarioManager,
                      PersistableRepositoryProvider persistableRepositoryProvider, CustomTypeManager customTypeManager,
                      IAlxMessageSource messageSource, CommonManager commonManager,
                      PersistableService persistableService, MapConnectionsProvider mapConnectionsProvider,
                      MapDataProvider mapDataProvider, TableManager tableManager, ALXOnlineRouteProvider alxOnlineRouteProvider,
                      ExecutionService executionService, com.garlania.service.business.ExperimentManager experimentManager,
                      com.garlania.service.business.RunManager runManager, MapStatusManager mapStatusManager, ConnectionManager connectionManager) {
        this.persistableManager = persistableManager;
        this.scenarioManager = scenarioManager;
        this.persistableRepositoryProvider = persistableRepositoryProvider;
        this.customTypeManager = customTypeManager;
        this.messageSource = messageSource;
        this.commonManager = commonManager;
        this.persistableService = persistableService;
        this.mapConnectionsProvider = mapConnectionsProvider;
        this.mapDataProvider = mapDataProvider;
        this.tableManager = tableManager;
        this.alxOnlineRouteProvider = alxOnlineRouteProvider;
        this.executionService = executionService;
        this.experimentManager = experimentManager;
        this.runManager = runManager;
        this.mapStatusManager = mapStatusManager;
        this.connectionManager = connectionManager;
    }

    /**
     * Facilities without a location are dropped first because toApiFacility reads the location
     * unconditionally. The peek resolves each custom type as the element passes through, before it
     * is mapped. The transaction keeps the facility's associations loadable while the labels are
     * built.
     */
    @Transactional
    public List<ApiFacilityLabel> getFacilityLabelsForScenario(long scenarioId) {
        return persistableService.getPersistables(scenarioId, FacilityData.class).stream()
                .filter(f -> f.getLocation() != null)
                .peek(f -> customTypeManager.resolveCustomType(f.getCustomType()))
                .map(this::toApiFacilityLabel)
                .collect(Collectors.toList());
    }

    /**
     * The location check comes first in the && so that isVisibleFacility only ever sees located
     * facilities. Apart from that, the pipeline matches getFacilityLabelsForScenario.
     */
    @Transactional
    public List<ApiFacilityLabel> getFacilityLabelsForScenarioFiltered(long scenarioId, ApiFilterRequest filterRequest) {
        return persistableService.getPersistables(scenarioId, FacilityData.class).stream()
                .filter(f -> f.getLocation() != null && DataProviderUtil.isVisibleFacility(f, filterRequest))
                .peek(f -> customTypeManager.resolveCustomType(f.getCustomType()))
                .map(this::toApiFacilityLabel)
                .collect(Collectors.toList());
    }

    /**
     * A null resultIndex means result 0. The same facility can appear in several result labels,
     * and distinctByKey keeps only the first label per facility data. For example, two labels for
     * facility A followed by one for B give two entries, and A's labelData, alwaysShowLabel and
     * backward come from A's first label. Labels here are not checked for a location, so any
     * facility without one would make toApiFacility throw.
     */
    @Transactional
    public List<ApiFacilityLabel> getFacilityLabelsForRunConfiguration(long rcId, @Nullable Integer resultIndex, MapMode mapMode) {
        List<GISFacilityLabel> gisFacilityLabels = mapDataProvider.extractFromResult(rcId,
                resultIndex == null ? 0 : resultIndex,
                ADataProvider::getFacilityLabels,
                false,
                null,
                mapMode);
        return gisFacilityLabels.stream()
                .filter(StreamUtil.distinctByKey(GISFacilityLabel::getFacilityData))
                .map(this::toApiFacilityLabel)
                .collect(Collectors.toList());
    }

    /**
     * Visibility is filtered before deduplication, so the label kept for a facility is its first
     * visible one. The list returned by toList() is unmodifiable.
     */
    @Transactional
    public List<ApiFacilityLabel> getFacilityLabelsForRunConfigurationFiltered(long rcId, @Nullable Integer resultIndex, ApiFilterRequest filterRequest, MapMode mapMode) {
        List<GISFacilityLabel> gisFacilityLabels = mapDataProvider.extractFromResult(rcId,
                resultIndex == null ? 0 : resultIndex,
                ADataProvider::getFacilityLabels,
                false,
                null,
                mapMode);
        return gisFacilityLabels.stream()
                .filter(f -> DataProviderUtil.isVisibleFacility(f.getFacilityData(), filterRequest))
                .filter(StreamUtil.distinctByKey(GISFacilityLabel::getFacilityData))
                .map(this::toApiFacilityLabel)
                .toList();
    }

    /**
     * A null resultIndex selects compare-table extraction, which returns a map from facility id to
     * iteration ids together with the labels. The filter request is forwarded to it only in the
     * MILK_RUNS and MILK_RUNS_ALL modes. With an index, a single result is read and paired with an
     * empty map.
     */
    @Transactional
    public List<ApiFacilityLabel> getFacilityLabelsForRunConfigurationFilteredCompareTable(long rcId, @Nullable Integer resultIndex,
                                                                                           ApiFilterRequest filterRequest, MapMode mapMode) {
        Pair<Map<Long, Set<Long>>, List<GISFacilityLabel>> gisFacilityLabelsMap = resultIndex == null ? mapDataProvider.extractFromResultByResultIdCompareTable(rcId,
                ADataProvider::getFacilityLabels,
                false,
                mapMode.isOneOf(MapMode.MILK_RUNS, MapMode.MILK_RUNS_ALL) ? filterRequest : null,
                mapMode) : Pair.of(new HashMap<>(), mapDataProvider.extractFromResultByResultId(rcId,
                resultIndex,
                ADataProvider::getFacilityLabels,
                false,
                null));
        // An empty map sends the call down the plain path. This happens for a given index and also
        // when compare extraction finds no iterations. Deduplication here is keyed by facility id
        // rather than by the facility object, and facilities with a null id are excluded before
        // the key is taken.
        if (gisFacilityLabelsMap.getFirst().isEmpty()) {
            List<GISFacilityLabel> gisFacilityLabels = gisFacilityLabelsMap.getSecond();
            return gisFacilityLabels.stream()
                    .filter(f -> DataProviderUtil.isVisibleFacility(f.getFacilityData(), filterRequest))
                    .filter(o -> o.getFacilityData().getId() != null)
                    .filter(StreamUtil.distinctByKey(o -> o.getFacilityData().getId()))
                    .map(this::toApiFacilityLabel)
                    .toList();

        } else {
            // Each label here is built straight from the facility data, so labelData,
            // alwaysShowLabel and backward are not copied. The output is sorted by facility id.
            // For example, the map {7: {2, 5}} gives facility 7 the iteration ids "2" and "5", in
            // the set's iteration order.
            Map<Long, Set<Long>> facilityIdIterationMap = gisFacilityLabelsMap.getFirst();
            List<GISFacilityLabel> gisFacilityLabels = gisFacilityLabelsMap.getSecond();
            return gisFacilityLabels.stream()
                    .filter(f -> DataProviderUtil.isVisibleFacility(f.getFacilityData(), filterRequest))
                    .filter(o -> o.getFacilityData().getId() != null)
                    .filter(StreamUtil.distinctByKey(o -> o.getFacilityData().getId()))
                    .map(facilityLabel -> toApiFacilityLabelWithIterationId(facilityLabel.getFacilityData(), facilityIdIterationMap))
                    .sorted(Comparator.comparing(o -> o.id)).toList();
        }
    }

    /**
     * The bounding corners, zoom, straight flag, filter and username are forwarded to the
     * connections provider. The connections come back as flat float arrays, are reduced, and are
     * then reshaped into point pairs.
     */
    public List<ApiConnection> getApiConnections(Long scenarioId,
                                                 Long rcId,
                                                 Integer resultIndex,
                                                 boolean straight,
                                                 int zoom,
                                                 Double northWestLat,
                                                 Double northWestLng,
                                                 Double southEastLat,
                                                 Double southEastLng,
                                                 Integer screenWidth,
                                                 Integer screenHeight,
                                                 ApiFilterRequest filterRequest, MapMode mapMode,
                                                 String requestedUsername) {
        // A selected milk-run hash is attached only when rcId is non-null and its run
        // configuration is a LastMileOptimizationData. In every other case the hash is null.
        MapContext mapContext = MapContext.builder()
                .scenarioId(scenarioId)
                .rcId(rcId)
                .mapMode(mapMode)
                .resultIndex(resultIndex)
                .selectedMilkRunHash(null != rcId && experimentManager.getRC(rcId) instanceof LastMileOptimizationData rc ? rc.getSelectedMilkRunHash() : null)
                .build();
        List<float[]> connections = mapConnectionsProvider.getConnections(mapContext, straight,
                zoom,
                filterRequest, requestedUsername, northWestLat, northWestLng, southEastLat, southEastLng);
        // A new reducer is created on every call. It merges equal segments across connections, so
        // the list can shrink before it is reshaped.
        IConnectionNetworkReducer reducer = new EqualsSegmentConnectionNetworkReducer();
        List<float[]> reducedConnections = reducer.reduce(connections);
        // The point count is the total number of floats halved. For example, arrays of length 6
        // and 4 give 5 points. The sums are computed even when debug logging is off, because
        // arguments are evaluated before the call.
        log.debug("Reduced. Points were {}, become {}", connections.stream().mapToDouble(c -> c.length).sum() / 2, reducedConnections.stream().mapToDouble(c -> c.length).sum() / 2);
        // each connection is a flat array of coordinate pairs
        return reducedConnections.stream().map(connection -> {
            // Consecutive floats become one point through integer halving. For example, [a,b,c,d]
            // becomes [[a,b],[c,d]], while an odd-length array of 5 yields 2 points and its last
            // float is ignored.
            float[][] pts = new float[connection.length / 2][2];
            for (int i = 0; i < pts.length; i++) {
                pts[i][0] = connection[2 * i];
                pts[i][1] = connection[2 * i + 1];
            }
            return ApiConnection.builder().points(pts).build();
        }).toList();
    }

    /**
     * Copies the total, current and status of the scenario's connection-building progress into the
     * API response.
     */
    public ApiMapStatusResponse getMapStatusFromScenario(@NotNull Long scenarioId, @NotNull String requestedUsername) {
        MapStatus status = mapConnectionsProvider.getMapStatusFromScenario(scenarioId, requestedUsername);
        return ApiMapStatusResponse.builder()
                .total(status.getTotal())
                .current(status.getCurrent())
                .status(status.getStatus())
                .build();
    }

    /**
     * Copies the same three fields as getMapStatusFromScenario, but reports progress for a run
     * configuration's results.
     */
    public ApiMapStatusResponse getMapStatusFromResult(@NotNull Long rcId, @NotNull String requestedUsername) {
        MapStatus status = mapConnectionsProvider.getMapStatusFromResult(rcId, requestedUsername);
        return ApiMapStatusResponse.builder()
                .total(status.getTotal())
                .current(status.getCurrent())
                .status(status.getStatus())
                .build();
    }

    /**
     * The command is built inside the lambda handed to execute. Because a lambda cannot assign a
     * local variable, the created facility is passed out through an AtomicReference.
     */
    @Transactional
    public ApiFacilityLabel addFacility(String commandUUID, long scenarioId, FacilityType facilityType, double latitude, double longitude, Locale locale, String requestedUsername) {
        AtomicReference<FacilityData<?>> facilityRef = new AtomicReference<>();
        commonManager.execute(() -> {
            CompoundCommand command = new CompoundCommand();
            LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
            facilityRef.set(persistableService.createFacilityCommand(commandUUID, scenarioId, facilityType, latitude, longitude, localizedMessages, command));
            return command;
        }, requestedUsername);
        // facilityRef is set only if execute ran the lambda before returning. Otherwise get() is
        // null and the mapping fails.
        return map(facilityRef.get());
    }

    /**
     * If no facilities are found for the ids, nothing is executed and the ids are returned
     * unchanged.
     */
    @Transactional
    public List<Long> removeFacilities(String commandUUID, List<Long> idList, Locale locale, String requestedUsername) {
        List<FacilityData> facilities = persistableManager.getPersistables(FacilityData.class, idList);
        if (facilities.isEmpty()) {
            return idList;
        }
        // The scenario is taken from the first facility, and all found facilities are removed in
        // one command under that scenario. This means callers must pass ids from a single
        // scenario.
        long scenarioId = facilities.get(0).getScenario().getId();
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        ICommand removeFacilitiesCommands = persistableManager.createRemovePersistablesCommand(commandUUID, scenario, facilities, new LocalizedMessages(locale, messageSource));
        commonManager.execute(removeFacilitiesCommands, requestedUsername);
        // The input list is returned as given, whatever number of facilities was actually found
        // and removed.
        return idList;
    }

    /**
     * Loads the facility, converts it to the requested type through convertFacilityData and
     * returns the converted facility. The result is an ApiFacility, not a label.
     */
    @Transactional
    public ApiFacility convert(String commandUUID, long facilityId, ApiConvertFacilityRequest request, Locale locale, String requestedUsername) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        FacilityData facilityData = persistableManager.getPersistable(FacilityData.class, facilityId);
        FacilityData updatedFacilityData = convertFacilityData(commandUUID, facilityData, request.type, localizedMessages, requestedUsername);
        return toApiFacility(updatedFacilityData);
    }

    /**
     * Every facility listed in the label is first converted to its requested type, one by one with
     * the same command UUID. The converted facilities are then moved together to the label's
     * coordinates in a single compound command. Finally, each distinct scenario among them is
     * invalidated once.
     */
    @Transactional
    public ApiFacilityLabel update(String commandUUID, ApiFacilityLabel apiFacilityLabel, Locale locale, String requestedUsername) {
        List<ApiFacility> facilityList = apiFacilityLabel.facilityList;
        List<FacilityData> facilities = facilityList.stream().map(f -> {
            FacilityData facilityData = persistableManager.getPersistable(FacilityData.class, f.id);
            return convertFacilityData(commandUUID, facilityData, f.type, new LocalizedMessages(locale, messageSource), requestedUsername);
        }).collect(Collectors.toList());
        updateFacilities(commandUUID, facilities, apiFacilityLabel.latitude, apiFacilityLabel.longitude, requestedUsername);
        facilities.stream().map(f -> f.getScenario().getId()).distinct().forEach(connectionManager::invalidateScenario);
        // The label is returned exactly as the client sent it, not rebuilt from the converted
        // facilities.
        return apiFacilityLabel;
    }

    /**
     * The custom type is resolved before any conversion. Only DC, SUPPLIER, CUSTOMER and FACTORY
     * are accepted, and any other type, GROUP for example, raises an invalid-property
     * ManagerException. A null type throws NullPointerException in the switch.
     */
    private FacilityData convertFacilityData(String commandUUID, FacilityData data, FacilityType type, LocalizedMessages localizedMessages, String requestedUsername) {
        customTypeManager.resolveCustomType(data.getCustomType());
        switch (type) {
            case DC:
                return persistableManager.convertToDC(commandUUID, data, data.getScenario(), localizedMessages, requestedUsername);
            case SUPPLIER:
                return persistableManager.convertToSupplier(commandUUID, data, data.getScenario(), localizedMessages, requestedUsername);
            case CUSTOMER:
                return persistableManager.convertToCustomer(commandUUID, data, data.getScenario(), localizedMessages, requestedUsername);
            case FACTORY:
                return persistableManager.convertToFactory(commandUUID, data, data.getScenario(), localizedMessages, requestedUsername);
            default:
                throw ManagerException.invalidPropertyValue("Facility type", type);
        }
    }

    /**
     * Builds the base label from the facility and then adds the three display fields carried only
     * by GIS labels.
     */
    @NotNull
    private ApiFacilityLabel toApiFacilityLabel(GISFacilityLabel facilityLabel) {
        ApiFacilityLabel apiFacilityLabel = toApiFacilityLabel(facilityLabel.getFacilityData());
        apiFacilityLabel.labelData = facilityLabel.getLabelExtraData();
        apiFacilityLabel.alwaysShowLabel = facilityLabel.isAlwaysShowLabel();
        apiFacilityLabel.backward = facilityLabel.isBackward();
        return apiFacilityLabel;
    }

    /**
     * The label mirrors its single facility's id, name and coordinates. Its type is matched by
     * constant name, so DC maps to FacilityLabelType.DC, and a facility type with no label
     * constant of the same name makes valueOf throw IllegalArgumentException.
     */
    @NotNull
    private ApiFacilityLabel toApiFacilityLabel(FacilityData<?> facilityData) {
        ApiFacility facility = toApiFacility(facilityData);
        ApiFacilityLabel apiFacilityLabel = new ApiFacilityLabel();
        apiFacilityLabel.facilityList = Collections.singletonList(facility);
        apiFacilityLabel.id = facility.id;
        apiFacilityLabel.type = FacilityLabelType.valueOf(facility.type.name());
        apiFacilityLabel.name = facility.name;
        apiFacilityLabel.latitude = facility.latitude;
        apiFacilityLabel.longitude = facility.longitude;
        return apiFacilityLabel;
    }

    /**
     * Builds the same fields as the plain label and adds the facility's iteration ids as strings.
     * This relies on ApiFacilityLabel creating iterationIdList, since addAll is called on it
     * directly.
     */
    @NotNull
    private ApiFacilityLabel toApiFacilityLabelWithIterationId(FacilityData<?> facilityData, Map<Long, Set<Long>> facilityIdIterationMap) {
        ApiFacility facility = toApiFacility(facilityData);
        ApiFacilityLabel apiFacilityLabel = new ApiFacilityLabel();
        apiFacilityLabel.facilityList = Collections.singletonList(facility);
        apiFacilityLabel.id = facility.id;
        apiFacilityLabel.type = FacilityLabelType.valueOf(facility.type.name());
        apiFacilityLabel.name = facility.name;
        apiFacilityLabel.latitude = facility.latitude;
        apiFacilityLabel.longitude = facility.longitude;
        Set<Long> iterations = facilityIdIterationMap.get(facility.id);
        // A facility with no entry in the map keeps an empty iteration list rather than failing.
        if (iterations != null) {
            apiFacilityLabel.iterationIdList.addAll(iterations.stream().map(String::valueOf).collect(Collectors.toList()));
        }
        return apiFacilityLabel;
    }

    /**
     * The name falls back to toString() when it is null or empty. index and filtered always start
     * at 0 and false, and iconId is 0 when there is no icon. The facility must have a location,
     * because every coordinate field reads it.
     */
    @NotNull
    public ApiFacility toApiFacility(FacilityData facilityData) {
        ApiFacility facility = new ApiFacility();
        facility.id = facilityData.getId();
        facility.type = facilityData.getFacilityType();
        facility.name = (!StringUtils.isEmpty(facilityData.getName()) ? facilityData.getName() : facilityData.toString());
        facility.latitude = facilityData.getLocation().getLatitude();
        facility.longitude = facilityData.getLocation().getLongitude();
        facility.index = 0;
        facility.filtered = false;
        facility.excluded = facilityData.isExcluded();
        facility.country = facilityData.getLocation().getCountry();
        facility.region = facilityData.getLocation().getRegion();
        facility.autofillCoordinates = facilityData.getLocation().isAutoFindCoordinates();
        facility.iconId = facilityData.getIcon() != null ? facilityData.getIcon().getId() : 0;
        return facility;
    }

    /**
     * A public entry point to the label conversion, used by addFacility and open to other callers.
     */
    @NotNull
    public ApiFacilityLabel map(FacilityData facilityData) {
        return toApiFacilityLabel(facilityData);
    }

    /**
     * Each facility gets one LocationChangeCommand that sets its location to the shared
     * coordinates. That command carries three change models: one for the facility itself, one for
     * the facility table looked up by scenario type and facility class, and one for the Location
     * table. All the commands share commandUUID and run once as a single compound command.
     */
    private void updateFacilities(String commandUUID, List<FacilityData> facilities, double latitude, double longitude, String requestedUsername) {
        CompoundCommand compoundCommand = new CompoundCommand();
        facilities.forEach(d -> {
            LocationChangeCommand<IModelObject> locationChangeCommand = new LocationChangeCommand<>(commandUUID, persistableRepositoryProvider, d.getLocation(), latitude, longitude);
            locationChangeCommand.addChangeModel(ChangeModel.builder()
                    .projectId(d.getScenario().getProjectId())
                    .scenarioId(d.getScenario().getId())
                    .facilityId(d.getId())
                    .type("facility")
                    .build());
            locationChangeCommand.addChangeModel(ChangeModel.builder()
                    .projectId(d.getScenario().getProjectId())
                    .scenarioId(d.getScenario().getId())
                    .tableId(TableManager.getTableData(d.getScenario().getType(), d.getClass()).getId())
                    .type("table-data")
                    .build());
            locationChangeCommand.addChangeModel(ChangeModel.builder()
                    .projectId(d.getScenario().getProjectId())
                    .scenarioId(d.getScenario().getId())
                    .tableId(TableManager.getTableData(d.getScenario().getType(), Location.class).getId())
                    .type("table-data")
                    .build());
            compoundCommand.addCommand(locationChangeCommand);
        });
        commonManager.execute(compoundCommand, requestedUsername);
    }

    /**
     * A null or empty selection returns an empty list before anything is looked up.
     */
    @Transactional(readOnly = true)
    public List<Integer> getFacilityIndexById(boolean isNsv, FacilityType type, ApiIndexSelectionNavigationRequest request, Locale locale) {
        if (request.selectedObjects == null || request.selectedObjects.isEmpty()) {
            return Collections.emptyList();
        }
        String tableId = request.tableId;
        ApiTableProperties tableProperties = request.tableProperties;
        List<Long> selectedObjects = request.selectedObjects;
        List<Long> selectedIds = new ArrayList<>();
        // The scenario id string is parsed as an int and then widened to long. A value outside the
        // int range or a non-numeric value throws NumberFormatException.
        long scenarioId = Integer.parseInt(request.scenarioId);
        // For GROUP, the selected ids are loaded as FacilityGroups and replaced by the id of every
        // group that getAllFacilityGroups returns for them.
        if (type.equals(FacilityType.GROUP)) {
            List<FacilityGroup> groups = persistableManager.getPersistables(FacilityGroup.class, selectedObjects);
            Collection<IFacilityGroup> innerGroups = PersistableUtilities.getAllFacilityGroups(groups);
            for (IFacilityGroup group : innerGroups) {
                selectedIds.add(group.getId());
            }
        } else {
            // For other types, the selected ids are used as they are, and this is the same list
            // object taken from the request.
            selectedIds = selectedObjects;
        }
        // The table identified by tableId, with the given properties and locale, is asked for the
        // row index of each selected id in the scenario.
        return persistableService.getTableObjectIndexesById(tableId, tableProperties, scenarioId, selectedIds, locale);
    }

}
