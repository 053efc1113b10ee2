package com.garlania.service.business;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.statistics.Settings;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.milk_runs.MilkRunTableBaseRow;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.PersistableTableData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class contains business logic to process data for LastMileOptimization
 *
 */
@Component
public class LastMileOptimizationManager {
    
    private static final Logger log = LoggerFactory.getLogger(LastMileOptimizationManager.class);
    private final ScenarioManager scenarioManager;
    private final PersistableManager persistableManager;
    private final CommonManager commonManager;
    private final IAlxMessageSource messageSource;
    
    /**
     * Cache of table ids per persistable class
     */
    private final Map<Class<? extends IPersistable>, String> classToTableId = new ConcurrentHashMap<>();
    
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale) {
        // Without optimization data, distance and drive time are not filled in.
        return getMilkRuns(nodes, clazz, locale, null);
    }
    
    private String getCantGenerateEntityHtmlHint(@NotNull String message, List<String> values) {
        return String.format("""
                             <div class="uik-text-t200 uik-ta-left">
                               <div class="uik-flex">%s</div>
                               <ul class="uik-ul uik-ul_size_sm">
                                 %s
                               </ul>
                             </div>
                             """, message,
                             values.stream()
                                   .map(v -> String.format("<li>%s</li>", escapeHtml(v)))
                                   .collect(Collectors.joining("\n")));
    }
    
    private static String escapeHtml(String text) {
        // Null is passed through, and String.format then renders it as the text "null" inside the
        // list item.
        if (null == text) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private Map<Long, IFacilityData> requireDestinationsFromAdditionalInfo(List<SourceDestinationSourcing> sdsList) {
        List<IDestinationData> destinationFacilityList = sdsList.stream().filter(Objects::nonNull)
                                                                .map(o -> o.getDestinationWrapper()).toList();
        List<ISourceData> sourceFacilityList = sdsList.stream().filter(Objects::nonNull)
                                                      .map(o -> o.getSourceWrapper()).toList();
        List<IFacilityData> allFlist = new ArrayList<>();
        allFlist.addAll(destinationFacilityList);
        allFlist.addAll(sourceFacilityList);
        Map<Long, IFacilityData> map = new LinkedHashMap<>();
        for (IFacilityData item : allFlist
        ) {
            map.putIfAbsent(item.getId(), item);
        }
        return map;
    }
    
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale,
                                                               @Nullable LastMileOptimizationData data) {
        // Defaults to the non-info-table facility checks.
        return getMilkRuns(nodes, clazz, locale, data, false);
        
    }
    
    public <T extends MilkRunTableBaseRow> List<T> getMilkRuns(@NotNull List<LastMileOptimizationNode> nodes,
                                                               Class<T> clazz, Locale locale,
                                                               @Nullable LastMileOptimizationData data,
                                                               Boolean infoTable) {
        ArrayList<T> resultMilkRuns = new ArrayList<>();
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        // This set holds route keys already turned into rows, across all vehicles.
        HashSet<List<Long>> linesSet = new HashSet<>();
        //Init unit converter to calculate distance and drive time in proper units
        if (null != data) {
            // Distance and drive time are only computed when data is given, and they need the
            // scenario's unit converter ready.
            scenarioManager.initUnitConverter(data.getScenario());
        }
        HashMap<List<Long>, List<MilkRunTableRow>> destinationIdsToMilkRunRows = new HashMap<>();
        // Dropped orders are skipped. Vehicles are handled in ascending number and their nodes in
        // index order, so the output order is repeatable.
        nodes.stream()
             .filter(n -> !n.isDroppedOrderNode())
             .collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
             .entrySet()
             .stream()
             .sorted(Comparator.comparingInt(Map.Entry::getKey))
             .forEach(e -> {
                 List<LastMileOptimizationNode> vehicleNodes = e.getValue()
                                                                .stream()
                                                                .sorted(Comparator.comparing(
                                                                        LastMileOptimizationNode::getIndex))
                                                                .toList();
                 LastMileOptimizationNode firstNode = vehicleNodes.get(0);
                 // Each vehicle's route must start at a DEPOT node. groupingBy never makes an
                 // empty group, so get(0) always has an element.
                 assert LastMileOptimizationNode.Type.DEPOT == firstNode.getType();
                 //flags for identifying if there are orders processed with this vehicle
                 boolean hasOrders = false;
                 ArrayList<String> missingDestinations = new ArrayList<>();
                 IFacilityData firstNodeFacility = firstNode.getFacilityOrWrapper();
                 boolean hasSource = null != firstNodeFacility;
                 String sourceFacilityName = hasSource ? firstNodeFacility.getName()
                                                       : firstNode.getFacilityName();
                 VehicleType vehicleType = firstNode.getWrapperOrVehicleType();
                 boolean hasVehicle = null != vehicleType;
                 String vehicleName = hasVehicle ? vehicleType.getName()
                                                 : firstNode.getVehicleName();
                 LastMileOptimizationNode dcDepartureNode = null;
                 ArrayList<LastMileOptimizationNode> destinations = new ArrayList<>();
                 HashSet<Long> productsIds = new HashSet<>();
                 ArrayList<Long> destinationIds = new ArrayList<>();
                 long totalDriveTime = 0L;
                 Long previousFacilityId = null;
                 int nodesCount = vehicleNodes.size();
                 for (int i = 0; i < nodesCount; i++) {
                     LastMileOptimizationNode node = vehicleNodes.get(i);
                     // The last node always takes the else branch, so the final trip is closed
                     // even when no DEPOT or DC_PROCESSING node follows it. DEPOT and
                     // DC_PROCESSING nodes also close the trip in progress.
                     if (nodesCount - 1 != i && !node.getType()
                                                      .isOneOf(LastMileOptimizationNode.Type.DEPOT,
                                                               LastMileOptimizationNode.Type.DC_PROCESSING)) {
                         //Add drive time from DC departure to the next node
                         if (LastMileOptimizationNode.Type.DC_DEPARTURE == node.getType()) {
                             dcDepartureNode = node;
                             if (null != data) {
                                 // i is not the last index here, so the next node always exists.
                                 totalDriveTime += vehicleNodes.get(i + 1).getTimeDiff(dcDepartureNode);
                             }
                         } else if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
                             if (null != data) {
                                 LastMileOptimizationNode nextNode = vehicleNodes.get(i + 1);
                                 // The drive to the next node counts when that node is another
                                 // order or when vehicles go back to depots. Without a return, the
                                 // drive after the last order is left out.
                                 if (data.isReturnVehiclesToDepots() ||
                                     nextNode.getType() == LastMileOptimizationNode.Type.ORDER_PROCESSING) {
                                     totalDriveTime += nextNode.getTimeDiff(node);
                                 }
                             }
                             // Consecutive order departures at the same facility count as one
                             // stop. previousFacilityId is not cleared between trips of one
                             // vehicle.
                             if (!Objects.equals(node.getFacilityIdOrFromWrapper(), previousFacilityId)) {
                                 destinationIds.add(node.getFacilityIdOrFromWrapper());
                                 destinations.add(node);
                                 // The info table checks only the facility wrapper. Other callers
                                 // also accept the node's own facility. The closing branch below
                                 // always uses the wider check.
                                 if (infoTable != null && infoTable) {
                                     if (null == node.getFacilityWrapper()) {
                                         missingDestinations.add(node.getFacilityName());
                                     }
                                 } else {
                                     IFacilityData nodeFacility = node.getWrapperOrFacility();
                                     if (null == nodeFacility) {
                                         missingDestinations.add(node.getFacilityName());
                                     }
                                 }
                                 previousFacilityId = node.getFacilityIdOrFromWrapper();
                             }
                             productsIds.add(node.getProductIdOrFromWrapper());
                         }
                     } else {
                         if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType() &&
                             !Objects.equals(node.getFacilityIdOrFromWrapper(), previousFacilityId)) {
                             destinationIds.add(node.getFacilityIdOrFromWrapper());
                             destinations.add(node);
                             IFacilityData nodeFacility = node.getWrapperOrFacility();
                             if (null == nodeFacility) {
                                 missingDestinations.add(node.getFacilityName());
                             }
                             previousFacilityId = node.getFacilityIdOrFromWrapper();
                         }
                         productsIds.add(node.getProductIdOrFromWrapper());
                         if (destinations.size() > 0) {
                             // A route key is the depot facility id, the vehicle type id and the
                             // destination ids in visiting order. It leaves out the vehicle
                             // number, so two vehicles of one type driving the same stops give a
                             // single row.
                             List<Long> line = Stream.concat(Stream.of(firstNode.getFacilityIdOrFromWrapper(),
                                                                       firstNode.getVehicleTypeIdOrFromWrapper()),
                                                             destinationIds.stream())
                                                     .toList();
                             if (hasOrders) {
                                 //Add only if we didn't add such milk run table row yet
                                 if (!linesSet.contains(line)) {
                                     HashMap<String, String> errorKeyToError = new HashMap<>();
                                     // A row is APPROVED only when the depot facility, the vehicle
                                     // type and every destination resolve. Otherwise each missing
                                     // kind gets its own HTML hint under a fixed error key.
                                     com.garlania.service.business.milk_runs.Status status =
                                             hasSource && 0 == missingDestinations.size() && hasVehicle ?
                                             com.garlania.service.business.milk_runs.Status.APPROVED :
                                             com.garlania.service.business.milk_runs.Status.INVALID;
                                     if (com.garlania.service.business.milk_runs.Status.INVALID == status) {
                                         if (!hasSource) {
                                             errorKeyToError.put("ERROR_KEY_SOURCE", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     List.of(sourceFacilityName)));
                                         }
                                         if (missingDestinations.size() > 0) {
                                             errorKeyToError.put("ERROR_KEY_DESTINATION", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     missingDestinations));
                                         }
                                         if (!hasVehicle) {
                                             errorKeyToError.put("ERROR_KEY_VEHICLE_TYPE", getCantGenerateEntityHtmlHint(
                                                     localizedMessages.getMessage(Messages.LastMileOptimization_Message_FailedToFindObjectsForMilkRunCreation),
                                                     List.of(vehicleName)));
                                         }
                                     }
                                     T milkRun = ReflectionUtil.createInstance(clazz);
                                     milkRun.setSource(firstNode);
                                     milkRun.setDestination(destinations);
                                     milkRun.setStatus(status);
                                     milkRun.setErrorKeyToError(errorKeyToError);
                                     if (milkRun instanceof MilkRunTableRow milkRunTableRow) {
                                         milkRunTableRow.setProductsIds(productsIds);
                                         //Save created milk run row to map to add products later
                                         //(Products can be added later, and we want to add them to proper rows)
                                         destinationIdsToMilkRunRows.computeIfAbsent(line,
                                                                                     k -> new ArrayList<>())
                                                                    .add(milkRunTableRow);
                                         //If optimization data is given, calculate distance and drive time and put them into row
                                         if (null != data) {
                                             boolean returnVehiclesToDepots = data.isReturnVehiclesToDepots();
                                             // The assert runs only when assertions are enabled.
                                             // Without them, a trip with no DC departure fails
                                             // with a NullPointerException on the next line.
                                             assert dcDepartureNode != null;
                                             // The first leg, from the DC departure, is cut to a
                                             // whole number by longValue(). Later legs keep their
                                             // fractions.
                                             double totalDistance = dcDepartureNode.getDistance()
                                                                                   .longValue();
                                             int destinationsCount = destinations.size();
                                             for (int j = 0; j < destinationsCount; j++) {
                                                 LastMileOptimizationNode to = destinations.get(j);
                                                 // The leg from the last stop is counted only when
                                                 // vehicles return to depots. With legs of 2500, 3000
                                                 // and 1500 plus a first leg of 1000, this gives 8000
                                                 // (8.0 km) with return and 6500 (6.5 km) without.
                                                 if (returnVehiclesToDepots || j < destinationsCount - 1) {
                                                     totalDistance += to.getDistance();
                                                 }
                                             }
                                             Settings statisticsSettings = data.getStatisticsSettings();
                                             ScenarioUnitConverter unitConverter =
                                                     data.getScenario().getUnitConverter();
                                             milkRunTableRow.setDistance(
                                                     unitConverter.convertFromKM(totalDistance / 1000,
                                                                                 statisticsSettings.getDistanceUnit()));
                                             milkRunTableRow.setDriveTime(
                                                     unitConverter.convertFromSeconds(totalDriveTime,
                                                                                      statisticsSettings.getTimeUnit()));
                                             // The drive time is cleared only when a row is built
                                             // with data present. Otherwise it keeps adding up
                                             // over this vehicle's later trips.
                                             totalDriveTime = 0L;
                                         }
                                     }
                                     resultMilkRuns.add(milkRun);
                                     linesSet.add(line);
                                 }
                                 //Instead, collect products to the row that was added earlier
                                 else if (destinationIdsToMilkRunRows.containsKey(line)) {
                                     for (MilkRunTableRow mr : destinationIdsToMilkRunRows.get(line)) {
                                         mr.getProductsIds().addAll(productsIds);
                                     }
                                 }
                             }
                             destinations = new ArrayList<>();
                             productsIds = new HashSet<>();
                             // The trip state resets only when the trip had destinations. After a
                             // close point with none, hasOrders and the collected products carry
                             // into the next trip.
                             hasOrders = false;
                         }
                         //Reset destination ids and missing destinations for the next trip
                         destinationIds = new ArrayList<>();
                         missingDestinations = new ArrayList<>();
                     }
                     // hasOrders is set after the close check, so a processing node counts only
                     // toward a trip closed at a later node.
                     if (LastMileOptimizationNode.Type.ORDER_PROCESSING == node.getType()) {
                         hasOrders = true;
                     }
                 }
             });
        return resultMilkRuns;
    }
    
    private <T extends IPersistable> String getTableId(Scenario scenario, Class<T> clazz) {
        // Ids are cached only when found. The cache key is the class alone, so the id found for
        // the first scenario type is returned for later calls of any type.
        String value = classToTableId.get(clazz);
        if (null != value) {
            return value;
        }
        value = Optional.ofNullable(TableManager.getTableData(scenario.getType(), clazz))
                        .map(PersistableTableData::getId)
                        .orElse(null);
        if (null != value) {
            classToTableId.put(clazz, value);
        }
        return value;
    }
    
    @Transactional
    public void addHistoricDemandsToScenario(@NotNull List<LastMileOptimizationNode> nodes, @NotNull Scenario scenario,
                                             Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        nodes.stream()
             .filter(n -> n.getType()
                           .isOneOf(LastMileOptimizationNode.Type.ORDER_PROCESSING,
                                    LastMileOptimizationNode.Type.ORDER_DROPPED))
             .filter(n -> Objects.nonNull(n.getFacility()) && Objects.nonNull(n.getProduct()) &&
                          Objects.nonNull(n.getDemandCostUnit()) && Objects.nonNull(n.getTimePeriod()) &&
                          Objects.nonNull(n.getTimeUnit()))
             .collect(Collectors.groupingBy(n -> List.of(n.getType()
                                                          .ordinal(),
                                                         n.getFacilityId(), n.getProductId(),
                                                         n.getDemandCostUnit()
                                                          .getId(),
                                                         Optional.ofNullable(n.getTimePeriod().getId()).orElse(-1L),
                                                         n.getTimeUnit()
                                                          .getId(), n.getDemandRevenue(),
                                                         n.getExpectedLeadTime(),
                                                         n.getBackorderBehavior()
                                                          .ordinal(), n.getMinSplitRatio())))
             .forEach((k, v) -> {
                 DemandData demand = new DemandData(scenario);
                 HistoricDemand historicDemand = new HistoricDemand();
                 v.forEach(n -> historicDemand.addEntry(n.getDateTime(), n.getQuantity()));
                 LastMileOptimizationNode node = v.get(0);
                 demand.setCustomTypeInstance(historicDemand);
                 // The facility must be a destination, or this cast throws ClassCastException.
                 demand.setCustomerData((IDestinationData) node.getFacility());
                 demand.setProduct(node.getProduct());
                 demand.setCostUnit(node.getDemandCostUnit());
                 demand.setTimePeriod(node.getTimePeriod());
                 demand.setRevenue(node.getDemandRevenue());
                 demand.setMinSplitRatio(node.getMinSplitRatio());
                 demand.setExpectedLeadTime(node.getExpectedLeadTime());
                 demand.setTimeUnit(node.getTimeUnit());
                 demand.setBackorderBehavior(node.getBackorderBehavior());
                 // Dropped orders are kept as excluded demand, not left out.
                 demand.setInclusionType(node.isDroppedOrderNode() ?
                                         InclusionType.Exclude :
                                         InclusionType.Include);
                 persistableManager.addPersistable(scenario, demand, localizedMessages);
             });
    }
    
    @Transactional
    public void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                      boolean overwriteExistingValues, Locale locale, String requestedUsername,
                                      String commandUUID) {
        // Runs the changes as one command on the command stack.
        addMilkRunsToScenario(milkRunTableRows, scenario, overwriteExistingValues, locale, requestedUsername,
                              commandUUID, true);
    }
    
    @Transactional
    public void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                      boolean overwriteExistingValues, Locale locale) {
        // Persists the changes directly, without the command stack.
        addMilkRunsToScenario(milkRunTableRows, scenario, overwriteExistingValues, locale, null, null, false);
    }
    
    private void addMilkRunsToScenario(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull Scenario scenario,
                                       boolean overwriteExistingValues, Locale locale, String requestedUsername,
                                       String commandUUID, boolean executeInStack) {
        List<MilkRunTableRow> validatedMilkRuns = milkRunTableRows.stream()
                                                                  .filter(mr -> com.garlania.service.business.milk_runs.Status.APPROVED ==
                                                                                mr.getStatus())
                                                                  .toList();
        // Only APPROVED rows are turned into milk runs. If none are approved, nothing is changed
        // and no command is run.
        if (0 == validatedMilkRuns.size()) {
            log.info("No milk runs to generate");
            return;
        }
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        var command = new CompoundCommand();
        String tableId = getTableId(scenario, MilkRunData.class);
        // The existing milk runs are copied before the new ones are added, so overwriting removes
        // only runs that were there before this call.
        ArrayList<MilkRunData> existingMilkRuns = new ArrayList<>(scenario.getMilkRunDatas());
        boolean hasMilkRuns = !existingMilkRuns.isEmpty();
        
        validatedMilkRuns.forEach(milkRunTableRow -> {
            MilkRunData milkRunData = new MilkRunData(scenario);
            milkRunData.setSource(milkRunTableRow.getSourceFacility());
            milkRunTableRow.getDestinationFacilities()
                           .forEach(milkRunData::addDestination);
            milkRunData.setVehicleType(milkRunTableRow.getVehicleType());
            // The stack path gathers every change into one compound command run once under the
            // requesting user. The other path persists each change right away.
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID, scenario, milkRunData,
                                                                                  tableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, milkRunData, localizedMessages);
            }
        });
        
        // In the stack path, the remove commands go into the compound after the add commands.
        if (overwriteExistingValues && hasMilkRuns) {
            //Remove existing milk runs
            if (executeInStack) {
                command.addCommand(persistableManager.createRemovePersistablesCommand(commandUUID, scenario,
                                                                                      existingMilkRuns,
                                                                                      localizedMessages));
            } else {
                persistableManager.removePersistables(scenario, existingMilkRuns, true, localizedMessages);
            }
        }
        if (executeInStack) {
            commonManager.execute(command, requestedUsername);
        }
    }
    
    @Transactional
    public void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows, @NotNull Scenario scenario,
                                       boolean oneRowPerFacility, Locale locale,
                                       String requestedUsername, String commandUUID) {
        // The stack variant passes no persistable mapping.
        addShipmentsToScenario(shipmentTableRows, scenario, oneRowPerFacility, locale, requestedUsername,
                               commandUUID, true, null);
    }
    
    @Transactional
    public void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows, @NotNull Scenario scenario,
                                       boolean oneRowPerFacility, Locale locale,
                                       Map<IPersistable, IPersistable> persistablesMapping) {
        // This variant passes the caller's mapping and runs without the command stack.
        addShipmentsToScenario(shipmentTableRows, scenario, oneRowPerFacility, locale, null, null,
                               false, persistablesMapping);
    }
    
    private Long getPersistableId(IPersistable persistable,
                                  @Nullable Map<IPersistable, IPersistable> persistablesMapping) {
        // The mapped object's id is used when the mapping has an entry with a non-null id.
        // Otherwise the object's own id is used, including when the mapping is null.
        return Optional.ofNullable(persistablesMapping)
                       .flatMap(pm -> Optional.ofNullable(
                               pm.get(persistable)).map(IModelObject::getId))
                       .orElse(persistable.getId());
    }
}
