package com.garlania.service.business;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.shipping.PriorityType;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import com.garlania.data.util.Pair;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.milk_runs.DC;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.Status;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class LastMileOptimizationManager {
    private final ScenarioManager scenarioManager;
    private final CustomTypeManager customTypeManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    private final ProjectUnitManager projectUnitManager;
    private final PersistableManager persistableManager;
    private final CommonManager commonManager;
    private final IAlxMessageSource messageSource;
    private final ExperimentManager experimentManager;
    private final BusinessConfiguration businessConfiguration;

    /*
     * Turns the approved shipment rows into shipping policies (plus product groups where a shipment
     * carries several products) and adds them to the scenario, either directly or as one undoable command.
     */
    private void addShipmentsToScenario(@NotNull List<ShipmentTableRow> shipmentTableRows,
                                        @NotNull Scenario scenario,
                                        boolean oneRowPerFacility,
                                        Locale locale,
                                        String requestedUsername,
                                        String commandUUID,
                                        boolean executeInStack,
                                        @Nullable Map<IPersistable, IPersistable> persistablesMapping) {
        // Only APPROVED rows become policies. If there are none, nothing is added and no command
        // is run.
        List<ShipmentTableRow> validatedShipments = shipmentTableRows.stream()
            .filter(mr -> com.garlania.service.business.milk_runs.Status.APPROVED == mr.getStatus()).toList();
        if (0 == validatedShipments.size()) {
            log.info("No shipments to generate");
            return;
        }

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, this.messageSource);

        HashMap<List<Product>, ProductGroup> productsToProductGroup = new HashMap<>();
        AtomicLong productGroupId = new AtomicLong(1L);
        List<ProductGroup> existingProductGroups = scenario.getProductGroups();
        HashSet<String> existingProductGroupNames = new HashSet<>();
        existingProductGroups.forEach(pg -> {
            existingProductGroupNames.add(pg.getName());
            // Existing groups are keyed by their products sorted by persistable id, the same
            // ordering used for new shipments below, so a shipment whose products match an
            // existing group reuses that group. When two existing groups hold the same products,
            // putIfAbsent keeps the first one.
            productsToProductGroup.putIfAbsent(pg.getList().stream()
                .sorted(Comparator.comparing(p -> getPersistableId(p, persistablesMapping)))
                .toList(), pg);
        });

        ArrayList<AProduct> productsToPersist = new ArrayList<>();
        ArrayList<ShippingPolicy> shippingsToPersist = new ArrayList<>();
        validatedShipments.stream()
            .collect(Collectors.groupingBy(r -> oneRowPerFacility ? r.getSourceFacility() : r.getShipmentNumber()))
            .values()
            .forEach(list -> {
                Comparator<Pair<ShipmentTableRow, LastMileOptimizationNode>> comparator;
                // When several shipments share one policy, pairs are ordered by shipment number
                // first and then by node index. This keeps each trip's stops together and in
                // visiting order.
                if (oneRowPerFacility) {
                    comparator = Comparator.comparing((Pair<ShipmentTableRow, LastMileOptimizationNode> pair) -> pair.getFirst()
                            .getShipmentNumber())
                        .thenComparing(pair -> pair.getSecond().getIndex());
                } else {
                    comparator = Comparator.comparing(pair -> pair.getSecond().getIndex());
                }
                List<Pair<ShipmentTableRow, LastMileOptimizationNode>> shipmentDestinationPairs = list.stream()
                    .flatMap(r -> r.getDestinations().stream().map(o -> Pair.of(r, o)))
                    .sorted(comparator)
                    .toList();
                // Distinct products are sorted by persistable id so that the same set of products
                // always gives the same map key, whatever order the stops visit them in.
                List<Product> products = shipmentDestinationPairs.stream()
                    .map(o -> o.getSecond().getProduct())
                    .distinct()
                    .sorted(Comparator.comparing(p -> getPersistableId(p, persistablesMapping)))
                    .toList();
                AProduct product = null;
                // A single product is set directly. Several products are replaced by one product
                // group, and that group is created only once per product set.
                if (products.size() > 1) {
                    product = productsToProductGroup.computeIfAbsent(
                        products,
                        key -> {
                            ProductGroup productsGroup = new ProductGroup(scenario);
                            String name;
                            // The counter is shared by all new groups in this call, and taken
                            // names are skipped. For example, if "Product Group 1" already exists,
                            // the first new group becomes "Product Group 2" and the next one
                            // "Product Group 3".
                            do {
                                name = String.format("Product Group %d", productGroupId.getAndIncrement());
                            } while (existingProductGroupNames.contains(name));
                            existingProductGroupNames.add(name);
                            productsGroup.setName(name);
                            productsGroup.setList(products);
                            productsToPersist.add(productsGroup);
                            return productsGroup;
                        });
                } else if (1 == products.size()) {
                    product = products.get(0);
                }
                // The source and vehicle type come from the first sorted pair. In per-facility
                // mode every row in the group shares that source, and the vehicle type is taken
                // from the lowest shipment number.
                Pair<ShipmentTableRow, LastMileOptimizationNode> firstNode = shipmentDestinationPairs.get(0);
                ISourceData source = firstNode.getFirst().getSourceFacility();
                VehicleType vehicleType = firstNode.getFirst().getVehicleType();
                // distinct keeps the first-visit order of destinations, so a facility that is
                // visited twice is listed once.
                List<IDestinationData> destinations = shipmentDestinationPairs.stream()
                    .map(p -> (IDestinationData) p.getSecond().getFacility())
                    .distinct()
                    .toList();
                ShippingPolicy shippingPolicy = new ShippingPolicy(scenario);
                shippingPolicy.setSource(source);
                shippingPolicy.setProduct(product);
                shippingPolicy.setDestinations(destinations);
                shippingPolicy.setDestinationPriority(PriorityType.FIFO);
                shippingPolicy.setOrderPriority(PriorityType.FIFO);
                shippingPolicy.setVehicleType(vehicleType);
                shippingPolicy.setTimePeriod(scenario.getAllPeriodsGroup());
                CustomType customType = new CustomType(ShippingPolicySchedule.class, null);
                customTypeManager.setDefaultValues(customType, scenario);
                ShippingPolicySchedule shippingPolicySchedule = new ShippingPolicySchedule();
                // Order indexes restart at 0 for every shipment number. For example, two trips
                // with 3 and 2 stops are numbered 0, 1, 2, 0, 1.
                HashMap<Long, AtomicInteger> shipmentNumberToOrderIndex = new HashMap<>();
                shippingPolicySchedule.setScheduleRows(shipmentDestinationPairs.stream()
                    .map(p -> {
                        ShipmentTableRow row = p.getFirst();
                        LastMileOptimizationNode destinationNode = p.getSecond();
                        Schedule schedule = new Schedule();
                        schedule.setDestination((FacilityData) p.getSecond().getFacility());
                        schedule.setDateTime(row.getStartDateTime());
                        schedule.setOrderIndex(shipmentNumberToOrderIndex.computeIfAbsent(
                            row.getShipmentNumber(),
                            n -> new AtomicInteger()
                        ).getAndIncrement());
                        schedule.setProduct(destinationNode.getProduct());
                        schedule.setQuantity(destinationNode.getQuantity());
                        schedule.setTripId(row.getStringShipmentId());
                        return schedule;
                    })
                    .toList());
                shippingPolicy.setCustomTypeInstance(shippingPolicySchedule);
                shippingsToPersist.add(shippingPolicy);
            });
        final CompoundCommand command = new CompoundCommand();
        String productsTableId = getTableId(scenario, AProduct.class);
        // Product groups are added before the shipping policies that point to them, both in the
        // command and in direct adds.
        productsToPersist.forEach(product -> {
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID,
                    scenario, product, productsTableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, product, localizedMessages);
            }
        });
        String shippingsTableId = getTableId(scenario, ShippingPolicy.class);
        shippingsToPersist.forEach(shipping -> {
            if (executeInStack) {
                command.addCommand(persistableManager.createAddPersistableCommand(commandUUID,
                    scenario, shipping, shippingsTableId, localizedMessages));
            } else {
                persistableManager.addPersistable(scenario, shipping, localizedMessages);
            }
        });
        // Without the stack, each add has already been applied above, and the empty command is
        // dropped.
        if (executeInStack) {
            commonManager.execute(command, requestedUsername);
        }
    }

    record VehicleAndDC(VehicleType vehicleType, DC dc) {
    }

    record VehicleAndFacility(VehicleType vehicleType, IFacilityData facility) {
    }

    private record ConvertResult(double value, boolean didConvert) {
    }

    private record ConversionErrorsContainer(Set<String> errors) {
        public Status getStatus() {
            // An empty error set gives OK. Otherwise all messages are joined, one per line, into a
            // single error status.
            return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
        }
    }
}
