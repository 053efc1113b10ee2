/*
 * Builds and refreshes the shipping policies of each shipment generator from the scenario.
 * Registration collects the shipping policies whose source covers each generator's facility, and
 * caches the path selection modes that cover each facility's data. Each update cancels the
 * generator's current policies and re-creates the ones that apply at the model date, with their
 * destinations, milk runs and availability hours. The lookup methods then query the rebuilt
 * policies and the cached modes.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.ShipmentGenerator;

import com.garlania.data.DateUtils;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.shipping.IShippingPolicyType;
import com.garlania.data.simulation.shipping.IVehicleSelectionType;
import com.garlania.data.simulation.shipping.ShippingPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShippingManager extends AbstractManager<ShipmentGenerator<?>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShippingManager.class);
    /**
     * Policies matched to each registered generator in register; update rebuilds the live policies
     * from this list.
     */
    private Map<ShipmentGenerator, List<ShippingPolicy>> dataByObjects = new LinkedHashMap<>();
    /**
     * Path selection modes per facility data, shared by every generator whose owner has the same
     * data.
     */
    private Map<FacilityData, List<PathSelectionMode>> psmByData = new LinkedHashMap<>();

    public ShippingManager(ALXManager alxManager) {
        super(alxManager);
    }

    @Override
    protected void init() {
        update();
    }

    @Override
    public void register(ShipmentGenerator sourceSim) {
        super.register(sourceSim);

        IFacility owner = owners.get(sourceSim);
        FacilityData data = owner.getData();

        List<ShippingPolicy> shippingPolicies = new ArrayList<>();
        // The empty list goes into the map first and is filled in place by the loop below.
        dataByObjects.put(sourceSim, shippingPolicies);

        for (ShippingPolicy shippingPolicy : manager.getScenario().getPersistables(true, ShippingPolicy.class).filterExcluded()) {
            if (PersistableUtilities.getFlatSourcesList(shippingPolicy.getSource()).contains(data)) {
                shippingPolicies.add(shippingPolicy);
            }
        }

        List<PathSelectionMode> allPSM = psmByData.computeIfAbsent(owner.getData(), f -> new ArrayList<>());
        // The scenario is scanned only while the list is empty, so a second generator with the
        // same facility data reuses the first result; if nothing matched before, the scan repeats.
        if (allPSM.isEmpty()) {
            for (PathSelectionMode m : getScenario().getPersistables(true, PathSelectionMode.class).filterExcluded()) {
                if (m.getFlatSources().contains(owner.getData())) {
                    allPSM.add(m);
                }
            }
        }
    }

    @Override
    protected void update(ShipmentGenerator<?> sourceSim) {
        IFacility owner = owners.get(sourceSim);
        FacilityData data = owner.getData();

        // Existing policies are cancelled and removed first, so repeated updates do not pile up
        // copies of the same policy.
        sourceSim.getAllShippingPolicies().forEach(p -> p.cancel());
        sourceSim.getAllShippingPolicies().clear();

        for (ShippingPolicy policy : dataByObjects.get(sourceSim)) {
            // Flattened destinations minus those marked Exclude, mapped to their simulation
            // objects and sorted by their data so the policy gets them in a stable order.
            List<IDestinationSim> destinations = PersistableUtilities.getFlatDestinationsList(policy.getDestinations()).stream()
                    .filter(p -> p.getInclusionType() != InclusionType.Exclude)
                    .map(dd -> manager.getDestinationMap().get(dd))
                    .sorted((o1, o2) -> o1.getData().compareTo(o2.getData())).collect(Collectors.toList());

            // A policy that does not apply at the current model date is left out of this update.
            if (policy.isAppliable(DateUtils.DateToLocalDateTime(manager.date()))) {

                try {
                    if (policy.getFlatSites().contains(data)) {
                        // A private fleet is looked up only for sites; any other facility data
                        // counts as not private.
                        boolean privateFleet = (data instanceof SiteData) && manager.getSiteManager().isPrivateFleet(owner.getData(), policy.getVehicleType());
                        IShippingPolicyType policyType = (IShippingPolicyType) policy.getCustomTypeNewInstance();
                        sourceSim.addPolicy(policyType, policy.getVehicleType());

                        // Aggregation by location is likewise a site-only setting and is false for
                        // other facilities.
                        boolean aggregateToOneLocation = (data instanceof SiteData) && ((SiteData) data).isAggregateCustomerOrdersByLocation();
                        policyType.init(policy.getVehicleType(), sourceSim, policy.getOrderPriority(), policy.getDestinationPriority(),
                                destinations, policy.getProduct(), aggregateToOneLocation);

                        // Milk runs for this source and vehicle type, requested with the
                        // private-fleet flag, are attached with their destinations resolved to
                        // simulation objects.
                        Set<MilkRunData> milkruns = manager.getPathManager().getMilkRuns((ISourceSim) owner,
                                policy.getVehicleType(), privateFleet);
                        for (MilkRunData milkrun : milkruns) {
                            List<IDestinationSim> destinations1 = milkrun.getDestinations().stream()
                                    .map(d -> manager.getDestinationMap().get(d))
                                    .collect(Collectors.toList());
                            policyType.addMilkrun(milkrun, destinations1);
                        }

                        policyType.addAvailabilityHours(new ArrayList<>(policy.getDaysOfWeek()),
                                policy.getStartTime(), policy.getEndTime());

                    }
                } catch (Exception e) {
                    // A failure in any step of building one policy is logged with that policy, and
                    // the loop moves on to the next.
                    LOGGER.warn("Errors found in input data: " + policy, e);
                }
            }
        }
    }

    /**
     * Reads the policies currently installed on the source's default shipment generator and keeps
     * those that serve the destination's data and include the product.
     */
    public Stream<IShippingPolicyType> getShippingPolicies(ISourceSim source, IDestinationSim destination, Product product) {
        ShipmentGenerator<?> shipmentGenerator = source.getDefaultObject(ShipmentGenerator.class);
        FacilityData destinationData = destination.getData();

        return shipmentGenerator.getAllShippingPolicies()
                .stream()
                .filter(s -> s.containsDestinationWithData(destinationData) && s.getProduct().contains(product));

    }

    /**
     * Returns the custom type of the first cached mode, in scenario order, whose target facilities
     * include the destination's data. Returns null for a null shipper, an unregistered shipper or
     * no match.
     */
    public IVehicleSelectionType getVehicleSelectionMode(ISourceSim<?> shipper, IDestinationSim<?> destination) {
        if (shipper == null) {
            return null;
        }
        if (psmByData.containsKey(shipper.getData())) {
            for (PathSelectionMode m : psmByData.get(shipper.getData())) {
                if (PersistableUtilities.getFlatFacilitiesSet(m.getTo()).contains(destination.getData())) {
                    return (IVehicleSelectionType) m.getCustomTypeInstance();
                }
            }
        }
        return null;
    }
}
