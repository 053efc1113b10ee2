package com.garlania.service.business;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.gate.FacilityGateType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.processing.Type;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.service.business.validation.Status;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Validation checks for the last-mile optimization run configuration and the scenario data it
 * uses. Each check returns a Status; an empty selection or fleet is an error, while most data
 * mismatches are only warnings.
 */
@Component
public class LastMileOptimizationManager {

    /**
     * Checks the narrowest selection first and then broader ones, so the error says which part of
     * the run configuration empties the fleet. A restriction is usable only if it has both a site
     * and a vehicle type and both are included. The usable amounts must sum above zero. If usable
     * rows exist but sum to zero, those rows are attached to the error.
     */
    public Status getFleetSizeValidationStatus(Scenario scenario) {
        LastMileOptimizationData runConfiguration = scenario.getLastMileOptimizationRunConfiguration();
        Set<Long> includedVehicleTypesIds = runConfiguration.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = runConfiguration.getIncludedSitesIds();
        List<VehicleRestriction> allVehicles = scenario.getPersistables(VehicleRestriction.class);
        List<VehicleRestriction> vehicles = allVehicles.stream()
                .filter(restriction -> Objects.nonNull(restriction.getSite()) && Objects.nonNull(restriction.getVehicleType()))
                .filter(restriction -> includedVehicleTypesIds.contains(restriction.getVehicleType().getId()) &&
                        includedSitesIds.contains(restriction.getSite().getId())).toList();

        double vehiclesAmount = vehicles.stream().mapToDouble(VehicleRestriction::getAmount).sum();
        if (vehiclesAmount > 0.0) {
            return Status.ok();
        } else if (vehicles.size() > 0) {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, vehicles);
        }

        // No usable rows exist, so the whole fleet is searched. If the included vehicle types
        // carry amount at any site, the site selection is blamed. If the included sites carry
        // amount, the vehicle type selection is blamed. Otherwise both are blamed. For example, 5
        // vans held only at an excluded site, with vans included, gives the empty-fleet-sites
        // message.
        double allVehiclesAmount = allVehicles.stream().mapToDouble(VehicleRestriction::getAmount).sum();
        if (allVehiclesAmount > 0.0) {
            if (allVehicles.stream().filter(restriction -> Objects.nonNull(restriction.getVehicleType()) && includedVehicleTypesIds.contains(restriction.getVehicleType().getId())).mapToDouble(VehicleRestriction::getAmount).sum() > 0.0) {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetSites);
            } else if (allVehicles.stream().filter(restriction -> Objects.nonNull(restriction.getSite()) && includedSitesIds.contains(restriction.getSite().getId())).mapToDouble(VehicleRestriction::getAmount).sum() > 0.0) {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetVehicleTypes);
            } else {
                return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, notUsed -> Messages.LastMileOptimization_ErrorEmptyFleetSitesAndVehicleTypes);
            }
        } else if (allVehicles.size() > 0) {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, allVehicles);
        } else {
            return Status.error(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_at_least_one_vehicle_is_required_to_fulfill_orders_amount, VehicleRestriction.class);
        }
    }

    public Status getAtLeastOneSiteIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedSitesIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_site);
    }

    public Status getAtLeastOneProductIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedProductIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_product);
    }

    public Status getAtLeastOneVehicleTypeIncludedValidationStatus(Scenario scenario) {
        return getAtLeastOneEntityIncludedValidationStatus(scenario.getLastMileOptimizationRunConfiguration().getIncludedVehicleTypesIds().size(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_select_at_least_one_vehicle_type);
    }

    /**
     * Any positive count passes.
     */
    private Status getAtLeastOneEntityIncludedValidationStatus(int includedEntitiesCount, String message) {
        if (includedEntitiesCount > 0) {
            return Status.OK;
        }
        return Status.error(message);
    }

    /**
     * Warns, rather than fails, when no usable vehicle type can carry one split. Capacities are
     * converted into the statistics product unit before the comparison. For example, types of 800
     * and 1200 pass a split size of 1000 and warn at 1500.
     */
    public Status getOrderSplitSizeValidationStatus(Scenario scenario) {
        LastMileOptimizationData runConfiguration = scenario.getLastMileOptimizationRunConfiguration();
        double orderSplitSize = runConfiguration.getOrderSplitSize();
        // A split size of exactly zero is accepted with no capacity check.
        if (0.0 == orderSplitSize) {
            return Status.OK;
        }
        Set<Long> includedVehicleTypesIds = runConfiguration.getIncludedVehicleTypesIds();
        Set<Long> includedSitesIds = runConfiguration.getIncludedSitesIds();
        List<VehicleRestriction> vehicles = scenario.getPersistables(VehicleRestriction.class).stream()
                .filter(restriction -> Objects.nonNull(restriction.getSite()) && Objects.nonNull(restriction.getVehicleType()))
                .filter(restriction -> includedVehicleTypesIds.contains(restriction.getVehicleType().getId()) &&
                        includedSitesIds.contains(restriction.getSite().getId())).toList();
        // An empty usable fleet passes this check; getFleetSizeValidationStatus reports that case.
        if (0 == vehicles.size()) {
            return Status.OK;
        }

        // The converter is initialised before it is read, so capacities are converted with the
        // scenario's units.
        scenario.initUnitConverter();
        ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
        MeasurementUnit productUnit = runConfiguration.getStatisticsSettings().getProductUnit();

        // Several restrictions can share one vehicle type, so each type is converted once.
        double maxVehicleCapacity = vehicles.stream()
                .map(VehicleRestriction::getVehicleType)
                .distinct()
                .mapToDouble(vehicleType -> unitConverter.convertUnits(vehicleType.getCapacity(), vehicleType.getCapacityUnit(), productUnit))
                .max().orElse(0.0);
        if (maxVehicleCapacity >= orderSplitSize) {
            return Status.OK;
        }
        // The run can still proceed, so this is reported as a warning.
        return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_order_split_size_is_greater_then_vehicle_max_capacity, notUsed -> Messages.LastMileOptimization_ErrorSourceOrderSplitSize);
    }

    public Status getSourcingTimePeriodValidationStatus(Scenario scenario, SourcingData sourcingData) {
        return getPersistableTimePeriodValidationStatus(scenario, sourcingData.getTimePeriod(), Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_sourcing_time_periods_filtered_out);
    }


    public Status getAllPathsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, PathData.class, PathData::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_path_all_time_periods_filtered_out);
    }

    public Status getAllInventoriesTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, InventoryPolicy.class, InventoryPolicy::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_inventory_all_time_periods_filtered_out);
    }

    public Status getAllShippingsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, ShippingPolicy.class, ShippingPolicy::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_shipping_all_time_periods_filtered_out);
    }

    public Status getAllSourcingsTimePeriodValidationStatus(Scenario scenario) {
        return getAllPersistablesTimePeriodValidationStatus(scenario, SourcingData.class, SourcingData::getTimePeriod, Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_sourcing_all_time_periods_filtered_out);
    }

    public Status getProcessingDateTimeProductForSitesValidationStatus(ProcessingDataTime processingDataTime, Scenario scenario) {
        return isProcessingDataProductValidForSites(processingDataTime, scenario, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_only_all_products_supported_for_site, scenario.getAllProductsGroup().getName());
    }

    /**
     * The product is compared by identity with the scenario's all-products group. Any other
     * product is allowed only when no site is among the facilities.
     */
    private boolean isProcessingDataProductValidForSites(ProcessingData processingData, Scenario scenario, List<IDestinationData> facilities) {
        return processingData.getProduct() == scenario.getAllProductsGroup() || facilities.stream().noneMatch(facility -> facility instanceof SiteData);
    }

    public Status getFacilityGateDataTypeForSitesValidationStatus(FacilityGateData facilityGateData) {
        return isFacilityGateDataTypeValidForSites(facilityGateData, getFacilityGateDataFacilities(facilityGateData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_facility_gate_data_only_supported_types_for_sites, Stream.of(FacilityGateType.LoadingGate, FacilityGateType.MultifunctionalGate).map(FacilityGateType::toString).collect(Collectors.joining(", ")));
    }

    public Status getFacilityGateDataTypeForCustomersValidationStatus(FacilityGateData facilityGateData) {
        return isFacilityGateDataTypeValidForCustomers(facilityGateData, getFacilityGateDataFacilities(facilityGateData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_facility_gate_data_only_supported_types_for_customers, Stream.of(FacilityGateType.UnloadingGate, FacilityGateType.MultifunctionalGate).map(FacilityGateType::toString).collect(Collectors.joining(", ")));
    }

    public Status getProcessingDateTimeTypeForSitesValidationStatus(ProcessingDataTime processingDataTime) {
        return isProcessingDataTypeValidForSites(processingDataTime, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_out_shipment_type_only_supported_for_site, Type.OutShipmProc.toString());
    }

    public Status getProcessingDateTimeTypeForCustomersValidationStatus(ProcessingDataTime processingDataTime) {
        return isProcessingDataTypeValidForCustomers(processingDataTime, getProcessingDataFacilities(processingDataTime)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_processing_time_out_shipment_type_only_supported_for_customer, Type.InShipmProc.toString());
    }

    private boolean isFacilityGateDataUnitValidForSites(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        return Status.OK == getFacilityGateDataUnitForSitesValidationStatus(facilityGateData, facilities);
    }

    public Status getFacilityGateDataUnitForSitesValidationStatus(FacilityGateData facilityGateData) {
        return getFacilityGateDataUnitForSitesValidationStatus(facilityGateData, getFacilityGateDataFacilities(facilityGateData));
    }

    /**
     * At sites only vehicle and shipment units are supported. Any other unit warns once at least
     * one site is present.
     */
    private Status getFacilityGateDataUnitForSitesValidationStatus(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        if (!StringUtils.equalsAny(facilityGateData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment")) {
            if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
                return Status.OK;
            }
            return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_dc, facilityGateData.getUnit().getName());
        }
        return Status.OK;
    }

    private boolean isFacilityGateDataUnitValidForCustomers(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        return Status.OK == getFacilityGateDataUnitForCustomersValidationStatus(facilityGateData, facilities);
    }

    public Status getFacilityGateDataUnitForCustomersValidationStatus(FacilityGateData facilityGateData) {
        return getFacilityGateDataUnitForCustomersValidationStatus(facilityGateData, getFacilityGateDataFacilities(facilityGateData));
    }

    /**
     * At customers, vehicle and shipment units warn and order units pass. Any other unit passes
     * only if it converts to the product statistics unit.
     */
    private Status getFacilityGateDataUnitForCustomersValidationStatus(FacilityGateData facilityGateData, List<IDestinationData> facilities) {
        boolean hasNoCustomers = facilities.stream().noneMatch(facility -> facility instanceof CustomerData);
        if (hasNoCustomers) {
            return Status.OK;
        }
        String unitName = facilityGateData.getUnit().getName();
        if (StringUtils.equalsAny(unitName, "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment")) {
            return Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_customer, facilityGateData.getUnit().getName());
        } else if (StringUtils.equals(unitName, "i18n-Project-Unit-Order")) {
            return Status.OK;
        }
        return getConversionFromUnitToProductStatsUnitValidationStatus(facilityGateData.getScenario(), facilityGateData.getUnit());
    }

    public Status getProcessingDataUnitsForSitesValidationStatus(ProcessingData processingData) {
        return isProcessingDataUnitValidForSites(processingData, getProcessingDataFacilities(processingData)) ? Status.OK : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_dc, processingData.getUnit().getName());
    }

    /**
     * Vehicle, shipment and order units need no conversion. Facilities without a site need none
     * either.
     */
    public Status getProcessingDataUnitsToProductStatsUnitConversionExistsForSitesValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        if (StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order")) {
            return Status.OK;
        }

        if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
            // if processing data has only customers destinations
            return Status.OK;
        }

        return getConversionFromUnitToProductStatsUnitValidationStatus(processingData.getScenario(), processingData.getUnit());
    }

    public Status getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        return getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(processingData, facilities);
    }

    private Status getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(ProcessingData processingData, List<IDestinationData> facilities) {
        if (facilities.stream().noneMatch(facility -> facility instanceof CustomerData) || StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order")) {
            // if processing data has only site destinations or its unit needs no conversion
            return Status.OK;
        }

        return getConversionFromUnitToProductStatsUnitValidationStatus(processingData.getScenario(), processingData.getUnit());
    }

    public Status getProcessingDataUnitsForCustomersValidationStatus(ProcessingData processingData) {
        List<IDestinationData> facilities = getProcessingDataFacilities(processingData);
        // The unit must first be allowed at customers, and only then is the conversion checked.
        // This way at most one of the two warnings appears.
        return isProcessingDataUnitValidForCustomers(processingData, facilities) ? getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(processingData, facilities) : Status.warning(Messages.ValidationFieldRuleFactory_LAST_MILE_OPTIMIZATION_unit_not_supported_for_customer, processingData.getUnit().getName());
    }

    /**
     * Vehicle and shipment units are always accepted. Other units pass only when no site is among
     * the facilities.
     */
    private boolean isProcessingDataUnitValidForSites(ProcessingData processingData, List<IDestinationData> facilities) {
        return StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment") || facilities.stream().noneMatch(facility -> facility instanceof SiteData);
    }

    /**
     * Vehicle and shipment units are rejected only when a customer is among the facilities.
     */
    private boolean isProcessingDataUnitValidForCustomers(ProcessingData processingData, List<IDestinationData> facilities) {
        return !StringUtils.equalsAny(processingData.getUnit().getName(), "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment") || facilities.stream().noneMatch(facility -> facility instanceof CustomerData);
    }

    /**
     * Once a site is among the facilities, only outbound shipment processing is allowed. A group
     * holding both sites and customers fails either this check or the customer one, whatever the
     * type.
     */
    private boolean isProcessingDataTypeValidForSites(ProcessingData processingData, List<IDestinationData> facilities) {
        if (facilities.stream().noneMatch(facility -> facility instanceof SiteData)) {
            return true;
        }
        return processingData.getType() == Type.OutShipmProc;
    }

    /**
     * Once a customer is among the facilities, only inbound shipment processing is allowed.
     */
    private boolean isProcessingDataTypeValidForCustomers(ProcessingData processingData, List<IDestinationData> facilities) {
        if (facilities.stream().noneMatch(facility -> facility instanceof CustomerData)) {
            return true;
        }
        return processingData.getType() == Type.InShipmProc;
    }

    /**
     * A gate without a facility gives an empty list, so every site and customer rule below passes
     * for it. Groups are flattened, and only sites and customers are kept. Other facility kinds
     * never trigger a warning.
     */
    private List<IDestinationData> getFacilityGateDataFacilities(FacilityGateData facilityGateData) {
        if (null == facilityGateData.getFacility()) {
            return Collections.emptyList();
        }
        return (facilityGateData.getFacility().isGroup() ? ((AFacilityGroup) facilityGateData.getFacility()).getFlatFacilities() : List.of(facilityGateData.getFacility()))
                .stream().filter(facility -> facility instanceof SiteData || facility instanceof CustomerData).map(facility -> (IDestinationData) facility).toList();
    }

    /**
     * Unlike gate data, there is no null guard here, so processing data must have a facility.
     * Flattening and filtering work as for gates.
     */
    private List<IDestinationData> getProcessingDataFacilities(ProcessingData processingData) {
        return (processingData.getFacility().isGroup() ? ((AFacilityGroup) processingData.getFacility()).getFlatFacilities() : List.of(processingData.getFacility()))
                .stream().filter(facility -> facility instanceof SiteData || facility instanceof CustomerData).map(facility -> (IDestinationData) facility).toList();
    }

}
