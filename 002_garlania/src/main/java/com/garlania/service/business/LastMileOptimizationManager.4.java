package com.garlania.service.business;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.PathData;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.PathInfo;
import com.garlania.service.business.milk_runs.ProductAndDestination;
import com.garlania.service.business.milk_runs.TimeWindow;
import com.garlania.service.business.milk_runs.util.TimeWindowUtils;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.Status;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class LastMileOptimizationManager {

    /**
     * Collects distinct conversion error messages. The status is an error listing them joined by
     * newlines, or ok when the set is empty.
     */
    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }

    /**
     * Record equality on both components lets these pairs be deduplicated in sets.
     */
    record VehicleAndDC(VehicleType vehicleType, DC dc) {}

    /**
     * Used as a map key, so lookups depend on the record's component equality.
     */
    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {}

    private final CustomTypeManager customTypeManager;
    private final ProjectUnitManager projectUnitManager;
    private final IAlxMessageSource messageSource;

    /**
     * Builds the orders for every demand, destination, included product and generated date. Unless
     * filterOrders is set, the result includes invalid orders with reasons. Orders bigger than the
     * largest vehicle are split by orderSplitSize when possible.
     */
    @SuppressWarnings("unchecked")
	private List<Order> createOrders(@NotNull LastMileOptimizationData inputData, @NotNull List<DC> dcs,
                                     @NotNull Map<IDestinationData, List<TimeWindow>> facilityToTimeWindows,
                                     @NotNull Map<IDestinationData, List<Gate>> facilityToGates,
                                     @NotNull Map<VehicleAndFacility, Map<IDestinationData, Set<Product>>> vehicleFacilityToDestinationProductsShippingMap,
                                     @NotNull List<PathInfo> pathInfos,
                                     @NotNull Random random, long maxTravelTimeLimitSec, 
                                     boolean expandSplitOrders, boolean filterOrders,Locale locale,
                                     @NotNull MeasurementUnit volumeUnit, @Nullable ConversionErrorsContainer conversionErrorsContainer) {

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        Scenario scenario = inputData.getScenario();

        final Map<ProductAndDestination, Double> productAndDestinationToMaximumVehicleCapacity =
                getProductAndDestinationToMaximumVehicleCapacity(dcs, vehicleFacilityToDestinationProductsShippingMap, scenario, volumeUnit, conversionErrorsContainer);
        Set<Long> includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = inputData.getIncludedSitesIds();
        // Restrictions without a site or a vehicle type are dropped. Only restrictions whose
        // vehicle type and site are both included are kept.
        List<VehicleRestriction> vehicleRestrictions = scenario.getPersistables(VehicleRestriction.class).stream()
                .filter(r -> Objects.nonNull(r.getSite()) && Objects.nonNull(r.getVehicleType()))
                .filter(r -> includedVehicleTypesIds.contains(r.getVehicleType().getId())
                        && includedSitesIds.contains(r.getSite().getId())).toList();
        List<VehicleType> vehicleTypes = scenario.getPersistables(VehicleType.class);
        List<DemandData> demands = scenario.getPersistables(DemandData.class);
        // Custom types are resolved for all demands first, so that getCustomTypeInstance can be
        // cast to IDemandType below.
        demands.forEach(d -> customTypeManager.resolveCustomType(d.getCustomType()));
        LocalDateTime scenarioStartDateTime = scenario.getStartDateTime();

        TimeWindow ordersTimeWindow = getOrdersTimeWindow(inputData);
        TimeWindow scenarioTimeWindow = getScenarioTimeWindow(inputData);
        ArrayList<Order> orders = new ArrayList<>();
        // excludedHashes is null unless filtering is on and the input provides excluded hashes.
        Set<String> excludedHashes =  filterOrders && null != inputData.getExcludedOrderHashes() 
        		? inputData.getExcludedOrderHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet()) 
        				: null;
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        // Lead times are converted into this project's second unit, so the result can be added to
        // the date with plusSeconds.
        ProjectUnit timeSecondUnit =
                projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second", scenario.getProjectId());

        Set<Long> includedProductsIds = inputData.getIncludedProductIds();
        double orderSplitSize = inputData.getOrderSplitSize();

        final HashMap<Long, List<Location>> locationIdToLocations = new HashMap<>();
        final HashMap<Long, Set<PathInfo>> facilityIdToPathInfosFrom = new HashMap<>();
        final HashMap<Long, Set<PathInfo>> facilityIdToPathInfosTo = new HashMap<>();
        for (DemandData demandData : demands) {
            IDemandType demand = (IDemandType) demandData.getCustomTypeInstance();
            // Each demand time period covers its start date at midnight through its end date at
            // LocalTime.MAX. The periods are normalized and clipped to the orders time window.
            List<TimeWindow> demandDataTimeWindows = TimeWindowUtils.intersectWithTimeWindow(TimeWindowUtils.normalizeTimeWindows(
                            demandData.getTimePeriod().list().stream().map(
                                            tp -> TimeWindow.builder().startDateTime(tp.getStartDate().atStartOfDay())
                                                    .endDateTime(tp.getEndDate().atTime(LocalTime.MAX))
                                                    .build())
                                    .toList()),
                    ordersTimeWindow);

            // If no demand window survives the clipping, no order date can qualify, so date
            // generation is skipped entirely.
            if (demandDataTimeWindows.isEmpty())
                continue; // Skip construction of orders for this demand, because this short-circuits looping over
            // dates of potential orders for this demand.

            LocalDateTime endDateTime = demandDataTimeWindows.get(demandDataTimeWindows.size() - 1).getEndDateTime();
            for (var facilityData : PersistableUtilities.getFlatDestinationsList(demandData.getCustomerData())) {
                // Excluded destinations never produce orders, not even invalid ones.
                if (InclusionType.Exclude == facilityData.getInclusionType()) {
                    continue;
                }

                // A demand without a product produces no orders for any of its destinations.
                if (null == demandData.getProduct()) {
                    continue;
                }

                // Only products whose ids are in the included set produce orders.
                for (var product : getProductList(demandData, DemandData::getProduct).stream()
                        .filter(p -> includedProductsIds.contains(p.getId())).toList()) {
                	int index = 0;
                	// Every pass through this loop advances index, including dates skipped for
                	// falling outside the demand windows. Each date the demand yields therefore
                	// keeps its own index, which is passed to getOrderQuantity and stored on the
                	// order. The loop stops at the first null date or the first date after
                	// endDateTime.
                	for (LocalDateTime date = demand.getOrderDate(index, scenarioStartDateTime, random); null != date && !date.isAfter(endDateTime); date = demand.getOrderDate(index, date, random)) {
                		if (!TimeWindowUtils.containsDate(demandDataTimeWindows, date)) {
                			index += 1;
                			continue;
                		}

                        TimeWindow orderTimeWindow = TimeWindow.builder()
                                .startDateTime(date)
                                .endDateTime(date.plusSeconds((long) unitConverter.convertUnits(demandData.getExpectedLeadTime(),
                                        demandData.getTimeUnit(), timeSecondUnit)))
                                .build();

                        // This only flags orders whose lead-time window runs past the scenario
                        // end; such orders are still created.
                        boolean overlapsScenarioPeriodEndTime =
                                orderTimeWindow.getEndDateTime().isAfter(scenarioTimeWindow.getEndDateTime());

                        List<TimeWindow> facilityTimeWindows = facilityToTimeWindows.get(facilityData);
                        if (null == facilityTimeWindows) {
                            // A facility with no entry in facilityToTimeWindows is treated as open
                            // for the whole scenario window.
                            facilityTimeWindows = List.of(scenarioTimeWindow); // Business: When no open/closed periods, assume open for lifetime of simulation
                        }
                        List<TimeWindow> timeWindows = TimeWindowUtils.intersectWithTimeWindow(facilityTimeWindows, orderTimeWindow);

                        boolean isInvalid = false;
                        Double quantity = null;
                        Double quantityInProductUnit = null;

                        // Path info
                        final var pathInfosFrom = facilityIdToPathInfosFrom.computeIfAbsent(facilityData.getId(),
                                k -> getFacilityPathInfos(scenario, pathInfos, facilityData, PathData::getFrom, locationIdToLocations));
                        final var pathInfosTo = facilityIdToPathInfosTo.computeIfAbsent(facilityData.getId(),
                                k -> getFacilityPathInfos(scenario, pathInfos, facilityData, PathData::getTo, locationIdToLocations));

                        // Many of these properties will carry over from the base order to split orders.
                        Order.OrderBuilder<?, ?> baseOrderBuilder =
                                Order.builder()
                                        .timeWindows(timeWindows)
                                        .facilityData(facilityData)
                                        .pathInfosFrom(pathInfosFrom)
                                        .pathInfosTo(pathInfosTo)
                                        .product(product)
                                        .dateTime(date)
                                        .demand(demandData)
                                        .index(index)
                                        .gates(getGates(facilityToGates, facilityData))
                                        .overlapsScenarioPeriodEndTime(overlapsScenarioPeriodEndTime);

                        ProductAndDestination productAndDestination = new ProductAndDestination(product, facilityData);

                        // Pair every DC sourcing this product/destination with every vehicle type.
                        Set<VehicleAndDC> applicableVehiclesAndDCs = dcs.stream()
                                .filter(dc -> dc.getSourcingProductsAndDestinations().contains(productAndDestination))
                                .flatMap(dc -> vehicleTypes.stream().map(vt -> new VehicleAndDC(vt, dc)))
                                .collect(Collectors.toSet());

                        // If an order has no potential sourcing policy then they will be infeasible
						if (applicableVehiclesAndDCs.isEmpty()) {
                            isInvalid = true;
                            // With filterOrders, invalid orders are dropped without a record.
                            // Otherwise they are kept with an INVALID status and a reason. The
                            // same pattern repeats for every check below.
                            if (!filterOrders) {
                                orders.add(
                                        baseOrderBuilder
                                                .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                                .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                                .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoSourcingToSupplyProduct, new Object[]{product.getName(), facilityData.getName()}))
                                                .build());
                            }                                          
                        }                    

                        // If an order has no potential shipping policy from a DC then they will be infeasible
						if (!isInvalid) {
                            // NOTE: For each DC we have a set of potential vehicle & shipping policies. However we don't know which
                            // vehicle will be used, so keep every DC & vehicle combination that ships this product to this destination.
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> vehicleFacilityToDestinationProductsShippingMap.getOrDefault(new VehicleAndFacility(vad.vehicleType(), vad.dc().getFacilityData()), Collections.emptyMap())
                                            .getOrDefault(facilityData, Collections.emptySet())
                                            .contains(product))
                                    .collect(Collectors.toSet());
							if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoShippingPolicyToSupplyProduct, new Object[]{product.getName(), facilityData.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If an order has no potential path then they will be infeasible.
						if (!isInvalid) {
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> hasPathInfo(vad.dc().getPathInfosFrom(), pathInfosTo, vad.vehicleType()))
                                    .collect(Collectors.toSet());
							if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoPathToSupplyProduct, new Object[]{facilityData.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If product does not exist in site inventory filter the order
						if (!isInvalid) {
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad -> vad.dc().getInventoryProducts().contains(product))
                                    .collect(Collectors.toSet());
                            if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoSiteToSupplyProduct, new Object[]{product.getName()}))
                                            .build());
                                }
                            }
                        }

                        // If no vehicles of the type are available at the DC site, filter the order
                        if (!isInvalid) {
                            applicableVehiclesAndDCs = applicableVehiclesAndDCs.stream()
                                    .filter(vad ->
                                            vehicleRestrictions.stream()
                                                    .filter(vr -> vad.vehicleType() == vr.getVehicleType() && vad.dc().getFacilityData() == vr.getSite())
                                                    .mapToDouble(VehicleRestriction::getAmount).sum() > 0d)
                                    .collect(Collectors.toSet());
                            if (applicableVehiclesAndDCs.isEmpty()) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoFleetToSupplyProduct))
                                            .build());
                                }
                            }
                        }

                        if (!isInvalid) {
                            // This check does not narrow applicableVehiclesAndDCs. It only
                            // requires one remaining vehicle type with positive capacity.
                            boolean hasGreaterThanZeroCapacity = applicableVehiclesAndDCs.stream().anyMatch(vad -> vad.vehicleType().getCapacity() > 0d);
                            if (!hasGreaterThanZeroCapacity) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoNonZeroCapacityVehicleToSupplyProduct))
                                            .build());
                                }
                            }
                        }

                        // Checks whether any order time window intersects a DC time window expanded by the maximum travel time.
                        if (!isInvalid) {
                            // Each DC window is widened by maxTravelTimeLimitSec before the
                            // overlap test. A DC survives if any widened window intersects any of
                            // the order's windows.
                            boolean isMaxTravelTimeSecGreaterThenDcEndOrderStartMinGap = applicableVehiclesAndDCs.stream()
                                    .map(VehicleAndDC::dc)
                                    .distinct()
                                    .anyMatch(dc -> dc.getTimeWindows().stream()
                                            .map(dcTw -> dcTw.timeWindowByExpandedBySeconds(maxTravelTimeLimitSec))
                                            .anyMatch(dcTw -> timeWindows.stream().anyMatch(orderTw -> orderTw.intersects(dcTw))));
							if (!isMaxTravelTimeSecGreaterThenDcEndOrderStartMinGap) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoTimeForOrderDelivery))
                                            .build());
                                }
                            }
                        }

                        // Evaluate whether order in itself is valid (vs order in context of entire dataset)
						if (!isInvalid) {
                            // The same Random instance is passed to getOrderQuantity only for
                            // orders that passed every earlier check. Adding, removing or
                            // reordering checks may therefore change the quantities drawn for
                            // later orders.
                            try {
                            	quantityInProductUnit = demand.getOrderQuantity(index, random);

                                quantity = unitConverter.convertUnits(quantityInProductUnit.doubleValue(), product, volumeUnit);

                                baseOrderBuilder.quantity(quantity)
                                        .quantityInProductUnit(quantityInProductUnit)
                                        .status(com.garlania.service.business.milk_runs.Status.APPROVED)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Approved));
                            } catch (Exception e) {
                                isInvalid = true;
                                if (!filterOrders) {
                                    orders.add(baseOrderBuilder
                                            .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.ValidationFieldRuleFactory_Conversions_to_unit_is_missing_for_products, new Object[]{localizedMessages.getMessage(volumeUnit.getName()), product.getName()}))
                                            .build());
                                }
                            }
                        }

                        // quantity is non-null here because isInvalid is false only if the
                        // conversion above succeeded. Unboxing for the zero comparison relies on
                        // that.
                        if (!isInvalid && 0d == quantity) {
                            isInvalid = true;
                            if (!filterOrders) {
                                orders.add(baseOrderBuilder
                                        .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                        .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_OrderSizeIsZero))
                                        .build());
                            }
                        }

                        // An empty intersection means the facility has no open period within the
                        // order's lead-time window.
                        if (!isInvalid && 0 == timeWindows.size()) {
                            isInvalid = true;
                            if (!filterOrders) {
                                orders.add(baseOrderBuilder
                                        .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                        .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                        .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_CustomerIsClosed))
                                        .build());
                            }
                        }

                        if (!isInvalid) {
                            Order baseOrder = baseOrderBuilder.build();
                            // A missing entry means no DC and vehicle combination gave a capacity
                            // for this product and destination. Such an order is added as invalid,
                            // or dropped when filtering.
                            Double maximumVehicleCapacity = productAndDestinationToMaximumVehicleCapacity.get(new ProductAndDestination(product, facilityData));
                            if (null == maximumVehicleCapacity) {
                                if (!filterOrders) {
                                    orders.add(baseOrder.toBuilder().status(com.garlania.service.business.milk_runs.Status.INVALID)
                                            .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                            .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_NoDCorVehicleTODeliverProduct))
                                            .build());
                                }
                            } else if (
                                !filterOrders ||
                                null == excludedHashes ||
                                excludedHashes.isEmpty() ||
                                !excludedHashes.contains(baseOrder.getHash())) {
                                // When order's hash is not included in excluded hashes, process order as usual (add it.)
                                if (quantity > maximumVehicleCapacity) {
                                    // Splitting is only allowed when a positive split size fits in
                                    // the largest vehicle. A split size of 0, or one larger than
                                    // maximumVehicleCapacity, falls through to the invalid branch.
                                    if (0d < orderSplitSize && orderSplitSize <= maximumVehicleCapacity) {

                                        Order order = baseOrder.toBuilder()
                                                .splitSize(orderSplitSize)
                                                .statusMessage(String.format("%s: %s", localizedMessages.getMessage(Messages.LastMileOptimization_Status_Approved), localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_SplitBy, new Object[]{orderSplitSize})))
                                                .messageDescription(localizedMessages.getMessage(Messages.LastMileOptimization_OrderMessage_SplitByTooltip))
                                                .build();

                                        // When not expanding, a single order carrying the split
                                        // size is added and its quantity stays whole. When
                                        // expanding, every chunk points back to that order through
                                        // parentOrder.
                                        if (expandSplitOrders) {
                                            Double remaining = quantity;
                                            // orderSplitSize > 0 is guaranteed by the enclosing
                                            // check, so remaining strictly falls and the loop
                                            // ends. For example, quantity 25 with split size 10
                                            // yields chunks of 10, 10 and 5, and remaining ends at
                                            // -5.
                                            while (remaining > 0d) {
                                                double chunkQuantity = Math.min(orderSplitSize, remaining);
                                                orders.add(order.toBuilder()
                                                        .quantity(chunkQuantity)
                                                        .quantityInProductUnit(quantityInProductUnit * (chunkQuantity / quantity))
                                                        .parentOrder(order)
                                                        .build());
                                                remaining -= orderSplitSize;
                                            }
                                        } else {
                                            orders.add(order);
                                        }

                                    } else {
                                        if (!filterOrders) {
                                            // Order cannot be split and is too big for max vehicle
                                            orders.add(baseOrder.toBuilder()
                                                    .status(com.garlania.service.business.milk_runs.Status.INVALID)
                                                    .statusMessage(localizedMessages.getMessage(Messages.LastMileOptimization_Status_Invalid))
                                                    .messageDescription(localizedMessages.getMessage(
                                                            Messages.LastMileOptimization_OrderMessage_SizeIsBiggerThanMaximumVehicleCapacity,
                                                            new Object[]{quantity, localizedMessages.getMessage(volumeUnit.getName()), maximumVehicleCapacity}))
                                                    .build());
                                        }
                                    }

                                } else {
                                    // No split needed
                                    orders.add(baseOrder);
                                }
                            }
                        }
                        // Reached for every date inside the demand windows, whether the order was
                        // kept, rejected or dropped.
                        index += 1;
                    }
                }
            }
        }

        // Orders are sorted by product name, then facility name, then date, using case-sensitive
        // String.compareTo. The sort is stable, so split chunks that share one date keep their
        // insertion order. The returned list is unmodifiable.
        List<Order> sortedOrders = orders.stream()
                .sorted((o1, o2) -> {
                    // Compare by product name, then facility name, then date
                    int productsCompareResult = o1.getProduct().getName().compareTo(o2.getProduct().getName());
                    if (0 != productsCompareResult) {
                        return productsCompareResult;
                    } else {
                        // If products are equal, compare facility names
                        int clientCompareResult = o1.getFacilityData().getName().compareTo(o2.getFacilityData().getName());
                        if (0 != clientCompareResult) {
                            return clientCompareResult;
                        } else {
                            // If facilities are also equal, compare 'dateTime'
                            return o1.getDateTime().compareTo(o2.getDateTime());
                        }
                    }
                })
                .toList();

        return sortedOrders;
    }
}
