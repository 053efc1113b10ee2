/*
 * Draws the last-mile optimization result on the map by turning each milk run of the result into
 * facility-to-facility legs and labels, then labelling the rest of the sourcing list's facilities.
 * generateDataImpl picks the runs to draw (all of them, or only the selected one) and drops runs
 * whose depot, vehicle type or products fail the site, vehicle and product filters. It then walks
 * each kept run from depot through its stops, adding a connection label per leg and recording each
 * stop's position. Those positions feed the customer labels. The ids of the drawn depots feed
 * addFallbackFacilityLabels, which must run last because it skips every facility already in the
 * position map.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.presentation.gis.GISFacilityLabel;
import com.garlania.service.business.presentation.gis.GISLastMileOptimizationFacilityLabelExtraData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Its own fields are all final; labels and connections go through inherited methods, and filter
 * and includeFilterInfo are read from the superclass.
 */
@Slf4j
public class GISDataProviderLastMileOptimizationResult extends GISDataProviderSimResult<LastMileOptimizationRun> {

    private final LastMileOptimizationManager lastMileOptimizationManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    private final CustomTypeManager customTypeManager;
    private final ScenarioManager scenarioManager;
    /**
     * MILK_RUNS_ALL makes every run be drawn even when the experiment data names a selected run.
     */
    private final MapMode mapMode;

    public GISDataProviderLastMileOptimizationResult(
          LastMileOptimizationRun simResult,
          LastMileOptimizationManager lastMileOptimizationManager,
          ALXOnlineRouteProvider alxOnlineRouteProvider,
          CustomTypeManager customTypeManager,
          ScenarioManager scenarioManager,
          MapMode mapMode
    ) {
        super(simResult);
        this.lastMileOptimizationManager = lastMileOptimizationManager;
        this.alxOnlineRouteProvider = alxOnlineRouteProvider;
        this.customTypeManager = customTypeManager;
        this.scenarioManager = scenarioManager;
        this.mapMode = mapMode;
    }

    @Override
    protected void generateDataImpl() {
        String selectedMilkRunHash = source.getExperimentData().getSelectedMilkRunHash();
        // All runs are drawn when the map mode asks for them or no run is selected; otherwise only
        // the run whose hash equals the selected one is drawn, and customer labels then carry stop
        // positions.
        boolean allMilkRunsCase = MapMode.MILK_RUNS_ALL == mapMode || Objects.isNull(selectedMilkRunHash);

        // Maps each facility to its 1-based stop positions, gathered across every milk run drawn.
        // Customers visited by several runs collect several positions, and only customers get
        // labels from it once all runs are drawn.
        Map<IFacilityData, List<Integer>> facilityWithSequenceNumberMap = new HashMap<>();

        // initializes the scenario's unit converter
        getScenario();

        // Ids of depots whose runs passed every filter and had all stops resolved; depots missing
        // from it are marked backward by the fallback pass.
        final Set<Long> sourceFacilitiesIds = new HashSet<>();
        List<SourceDestinationSourcing> sdsList = source.getSdsList();
        // With no result there are no runs to draw, and only the fallback labels at the end are
        // added.
        if (null != source.getResult()) {
            final List<MilkRunTableRow> milkRuns = lastMileOptimizationManager.getMilkRuns(source.getResult().getNodes(), MilkRunTableRow.class, LocaleContextHolder.getLocale());

            // An empty name set, which includes the case of no filter at all, disables that filter
            // rather than rejecting every run; the same holds for the vehicle and product sets
            // below.
            final Set<String> siteNames = Optional.ofNullable(filter).map(f -> new HashSet<>(f.getSiteNames())).orElse(new HashSet<>());
            final boolean isSiteNamesSet = siteNames.size() > 0;

            final Set<String> vehicleTypeNames = Optional.ofNullable(filter).map(f -> new HashSet<>(f.getVehicleTypeNames())).orElse(new HashSet<>());
            final boolean isVehicleTypeNamesSet = vehicleTypeNames.size() > 0;

            final Set<String> productNames = Optional.ofNullable(filter).map(f -> new HashSet<>(f.getProductNames())).orElse(new HashSet<>());
            final boolean isProductNamesSet = productNames.size() > 0;

            List<MilkRunTableRow> milkRunsList = milkRuns.stream()
                  .filter(r -> allMilkRunsCase || r.getHash().equals(selectedMilkRunHash))
                  .toList();
            // If the selected hash matches no run, every run is drawn instead, while
            // allMilkRunsCase stays false, so labels still get positions and are always shown.
            if (0 == milkRunsList.size() && null != selectedMilkRunHash) {
                milkRunsList = milkRuns;
            }

            List<TimePeriod> periods = requirePeriodsFromAdditionalInfo(sdsList);
            List<Product> products = requireProductsFromAdditionalInfo(sdsList);

            List<VehicleType> vehicleTypesFromAdditionalInfo = requireVehicleTypesFromAdditionalInfo(sdsList);
            List<PathData> pathDatas = requirePathDatasFromAdditionalInfo(sdsList);

            // Custom types of the path data are resolved once, before any path lookups in the run
            // loop.
            pathDatas.forEach(pd -> customTypeManager.resolveCustomType(pd.getCustomType()));

            milkRunLoop:
            for (MilkRunTableRow milkRun : milkRunsList) {
                final List<IFacilityData> facilities = new ArrayList<>();

                // The depot is matched by id among the sourcing entries' source wrappers, first
                // match winning; a run whose depot is not found is skipped with a warning.
                final Long sourceFacilityId = milkRun.getSource().getFacilityIdOrFromWrapper();
                final ISourceData sourceFacility =
                      sdsList.stream().map(SourceDestinationSourcing::getSourceWrapper).toList().stream()
                            .filter(f -> f.getId().equals(sourceFacilityId))
                            .findFirst()
                            .orElse(null);
                if (null == sourceFacility) {
                    log.warn("Failed to get source facility.");
                    continue milkRunLoop;
                }

                if (isSiteNamesSet && !siteNames.contains(sourceFacility.getName())) {
                    continue;
                }

                final Long vehicleTypeId = milkRun.getVehicleTypeOrWrapper().getId();
                final VehicleType vehicleType =
                      vehicleTypesFromAdditionalInfo.stream()
                            .filter(v -> v.getId().equals(vehicleTypeId))
                            .findFirst()
                            .orElse(null);
                if (null == vehicleType) {
                    log.warn("Failed to get vehicle type.");
                    continue;
                }

                if (isVehicleTypeNamesSet && !vehicleTypeNames.contains(vehicleType.getName())) {
                    continue;
                }
                // Only those of the run's products that appear in the additional info are checked,
                // and the run is skipped unless one of them has a filtered name, so with the
                // product filter set a run whose product ids match no known product is skipped
                // too.
                if (isProductNamesSet && products
                      .stream()
                      .filter(p -> milkRun.getProductsIds().contains(p.getId()))
                      .noneMatch(p -> productNames.contains(p.getName()))) {
                    continue;
                }

                // The stop list is the depot, then the destinations in the run's order, then the
                // depot again when vehicles return to depots.
                facilities.add(sourceFacility);
                final List<Long> destinationFacilitiesIdList =
                      milkRun.getDestination().stream().map(LastMileOptimizationNode::getFacilityIdOrFromWrapper).toList();
                final List<IDestinationData> destinationFacilities =
                      requireDestinationsFromAdditionalInfo(sdsList, destinationFacilitiesIdList);
                // A shorter list means some destination id was not found among the sourcing
                // entries; positions are list indices, so a partial route would shift them, and
                // the whole run is skipped instead.
                if (null == destinationFacilities || destinationFacilities.size() != milkRun.getDestination().size()) {
                    log.warn("Some facilities could not be found.");
                    continue;
                }
                // The depot id is recorded only once the run is known to be drawn.
                sourceFacilitiesIds.add(sourceFacility.getId());
                facilities.addAll(destinationFacilities);

                if (source.getExperimentData().isReturnVehiclesToDepots()) {
                    facilities.add(sourceFacility);
                }

                // Leg i joins stop i and stop i+1. Example with depot S, stops A and B and
                // returning vehicles: the list is S, A, B, S, the legs are S to A, A to B and B to
                // S, A gets position 1 and B position 2, and neither S entry gets one.
                final int facilitiesCount = facilities.size();
                for (int i = 0; i < facilitiesCount - 1; ++i) {
                    IFacilityData from = facilities.get(i);
                    IFacilityData to = facilities.get(i + 1);

                    // Only the leg's start is recorded, and index 0 is skipped, so the depot gets
                    // no position from this step.
                    if (i > 0) {
                        facilityWithSequenceNumberMap.computeIfAbsent(from, (_iF) -> new ArrayList<>()).add(i);
                    }

                    Set<ConnectionKey> keys = new HashSet<>();
                    // With filter info each leg carries one key per product and period, built with
                    // the run's vehicle type and fixed flags; otherwise the key set stays empty.
                    if (includeFilterInfo) {
                        products.forEach(product ->
                              periods.forEach(period -> {
                                  VehicleType vehicle = milkRun.getVehicleTypeOrWrapper();
                                  boolean isStraight = true;
                                  boolean isInventory = true;
                                  boolean isDemand = true;
                                  boolean isPath = true;
                                  boolean isTopological = true;
                                  boolean isConflict = false;
                                  keys.add(new ConnectionKey(from, to, product, vehicle, period, isStraight, isInventory, isDemand, isPath, isTopological, isConflict));
                              })
                        );
                    }

                    // Expected paths over all periods decide whether the leg is drawn straight,
                    // along a route, or both; the break only ends the current period's scan once
                    // both kinds have been seen.
                    boolean hasStraightPaths = false;
                    boolean hasNonStraightPaths = false;

                    for (TimePeriod p : periods) {
                        VehicleType v = milkRun.getVehicleTypeOrWrapper();
                        List<PathData> paths = ScenarioUtilities.getExpectedPaths(getScenario(), from, to, v, p, alxOnlineRouteProvider);
                        for (PathData pd : paths) {
                            if (pd.isStraight()) {
                                hasStraightPaths = true;
                            }
                            if (!pd.isStraight()) {
                                hasNonStraightPaths = true;
                            }
                            if (hasStraightPaths && hasNonStraightPaths) {
                                break;
                            }
                        }
                    }
                    if (hasStraightPaths) {
                        addConnectionLabel(from.getLocation(), to.getLocation(), true, keys);
                    }

                    if (hasNonStraightPaths) {
                        addConnectionLabel(from.getLocation(), to.getLocation(), false, keys);
                    }

                    // A leg with no expected path is still drawn as a non-straight connection, so
                    // every leg of a drawn run appears on the map.
                    if (!hasStraightPaths && !hasNonStraightPaths) {
                        addConnectionLabel(from.getLocation(), to.getLocation(), false, keys);
                    }
                }
                // Without the return leg the last stop never starts a leg, so it gets position
                // count minus one here; for S, A, B that is B at 2. A run with no stops records
                // position 0 for its depot this way.
                if (!source.getExperimentData().isReturnVehiclesToDepots()) {
                    facilityWithSequenceNumberMap.computeIfAbsent(facilities.get(facilitiesCount - 1), (_iF) -> new ArrayList<>()).add(facilitiesCount - 1);
                }
            }

            // Only customers are labelled from the positions; other facilities in the map get no
            // label here, and the fallback pass skips them as well.
            facilityWithSequenceNumberMap.entrySet().stream()
                  .filter(entry -> entry.getKey() instanceof CustomerData)
                  .forEach(entry -> {
                      GISFacilityLabel facilityLabel = addFacilityLabel((FacilityData<?>) entry.getKey());
                      if (null != facilityLabel) {
                          // Positions are attached only when a single run is drawn, because with
                          // all runs the lists mix indices from different runs.
                          if (!allMilkRunsCase) {
                              facilityLabel.setLabelExtraData(GISLastMileOptimizationFacilityLabelExtraData.builder().positions(entry.getValue()).build());
                          }

                          boolean hasPositions = entry.getValue().size() > 0;
                          facilityLabel.setAlwaysShowLabel(!allMilkRunsCase && hasPositions);
                          facilityLabel.setBackward(!hasPositions);
                      }
                  });
        }

        addFallbackFacilityLabels(sdsList, facilityWithSequenceNumberMap, sourceFacilitiesIds);
    }

    /**
     * Labels each non-excluded facility of the sourcing list that the run drawing did not record,
     * never forcing the label to show. Facilities are gathered by id, destination before source
     * for each entry, so the first wrapper seen for an id is the one labelled. A label is backward
     * unless its facility is the depot of a drawn run; with no result the id set is empty and
     * every fallback label is backward.
     */
    private void addFallbackFacilityLabels(
          List<SourceDestinationSourcing> sdsList,
          Map<IFacilityData, List<Integer>> facilityWithSequenceNumberMap,
          Set<Long> sourceFacilitiesIds
    ) {
        LinkedHashMap<Long, IFacilityData> longIFacilityDataMap = new LinkedHashMap<>();
        for (SourceDestinationSourcing sds : sdsList) {
            if (sds == null)
                continue;

            longIFacilityDataMap.putIfAbsent(sds.getDestinationWrapper().getId(), sds.getDestinationWrapper());
            longIFacilityDataMap.putIfAbsent(sds.getSourceWrapper().getId(), sds.getSourceWrapper());
        }

        for (IFacilityData facility : longIFacilityDataMap.values()) {
            if (!(facility instanceof FacilityData<?> facilityData))
                continue;

            if (facilityData.isExcluded())
                continue;

            // The lookup relies on the facility object's equality against the keys recorded while
            // drawing runs, not on its id.
            if (!facilityWithSequenceNumberMap.containsKey(facilityData)) {
                GISFacilityLabel facilityLabel = addFacilityLabel(facilityData);
                if (facilityLabel != null) {
                    facilityLabel.setAlwaysShowLabel(false);
                    facilityLabel.setBackward(!sourceFacilitiesIds.contains(facilityData.getId()));
                }
            }
        }
    }

    /**
     * Returns the destination wrappers for the requested ids in request order, keeping the first
     * wrapper per id and dropping ids with no match, so the caller detects missing stops by a
     * shorter list. Example: ids 7, 3, 7 with only 7 known give the wrapper for 7 twice, length 2
     * instead of 3.
     */
    private List<IDestinationData> requireDestinationsFromAdditionalInfo(List<SourceDestinationSourcing> sdsList, List<Long> destinationFacilitiesIdList) {
        Map<Long, IDestinationData> map = new LinkedHashMap<>();
        sdsList
              .stream()
              .filter(Objects::nonNull)
              .map(SourceDestinationSourcing::getDestinationWrapper)
              .filter(destinationDataWrapper -> destinationFacilitiesIdList.contains(destinationDataWrapper.getId()))
              .forEach(destinationDataWrapper -> map.putIfAbsent(destinationDataWrapper.getId(), destinationDataWrapper));

        return destinationFacilitiesIdList.stream()
              .filter(map::containsKey)
              .map(map::get)
              .toList();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Initializes the scenario's unit converter on every call, so each per-period path lookup in
     * the leg loop repeats it.
     */
    @Override
    public Scenario getScenario() {
        final Scenario scenario = source.getScenario();
        this.scenarioManager.initUnitConverter(scenario);
        return scenario;
    }
}
