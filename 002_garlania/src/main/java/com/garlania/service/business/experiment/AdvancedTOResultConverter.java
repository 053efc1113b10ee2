/*
 * Turns tabular route results into simulation shipping schedules for a scenario by resolving names
 * in each row to scenario objects. validateScenario collects the names of the site, destinations,
 * products and vehicle types that cannot be found, and createScheduleData groups rows by trip,
 * orders them in time, splits a trip into cycles and builds Schedule entries per vehicle type.
 * Both read fixed columns: 0 trip id, 1 vehicle type, 2 destination, 3 product, 4 quantity, 5
 * unit, and 10 and 12 timestamps in the user date-time format. The four name caches are shared by
 * all lookups and keyed by name only, so the first scenario that resolves a name decides later
 * results.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.veeroute.VeerouteRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.domain.util.UserAwareFormatters;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancedTOResultConverter {
    private final VeerouteRun veerouteRun;
    private AFacilityData siteData;
    /**
     * Name caches; a name that is not found is cached as null, so it is not searched again.
     */
    Map<String, FacilityData> facilityByNameMap = new HashMap<>();
    Map<String, Product> productByNameMap = new HashMap<>();
    Map<String, VehicleType> vehicleTypeByNameMap = new HashMap<>();
    Map<String, MeasurementUnit> unitByNameMap = new HashMap<>();

    public AdvancedTOResultConverter(VeerouteRun veerouteRun) {
        this.veerouteRun = veerouteRun;
    }

    private Set<String> validateScenario(Scenario scenario, CustomTableData customTableData) {
        Set<String> nonExistingObjects = new HashSet<>();
        // Only the first site of the experiment data is checked, and it must be a SiteData.
        SiteData siteData = (SiteData) veerouteRun.getExperimentData().getSites().get(0);
        if (getFacilityByName(siteData.getName(), scenario) == null) {
            nonExistingObjects.add(siteData.getName());
        }
        // A set, so a name missing in many rows is reported once.
        for (Object[] dataRow : customTableData.getValues()) {
            String vehicleTypeName = dataRow[1].toString();
            String destinationName = dataRow[2].toString();
            String productName = dataRow[3].toString();
            if (getFacilityByName(destinationName, scenario) == null) {
                nonExistingObjects.add(destinationName);
            }
            if (getProductByName(productName, scenario) == null) {
                nonExistingObjects.add(productName);
            }
            if (getVehicleTypeByName(vehicleTypeName, scenario) == null) {
                nonExistingObjects.add(vehicleTypeName);
            }
        }
        return nonExistingObjects;
    }

    private Map<VehicleType, List<Schedule>> createScheduleData(Scenario scenario, CustomTableData customTableData) {
        String currentTripID = "";
        Map<VehicleType, List<Schedule>> scheduleMap = new HashMap<>();
        Map<String, List<Object[]>> dataRowsByTripID = new HashMap<>();

        // Rows are bucketed by trip id, keeping their input order within each trip.
        customTableData.getValues().forEach(dataRow -> {
            String tripID = dataRow[0].toString();
            if (!dataRowsByTripID.containsKey(tripID)) {
                dataRowsByTripID.put(tripID, new ArrayList<>());
            }
            dataRowsByTripID.get(tripID).add(dataRow);
        });

        for (String tripID : dataRowsByTripID.keySet()) {
            List<Object[]> tripDataRows = dataRowsByTripID.get(tripID);

            // Sorting by the column-12 timestamp puts each trip's stops in time order; a value
            // that does not parse aborts the sort with an exception.
            tripDataRows.sort((o1, o2) -> {
                LocalDateTime o1Time = LocalDateTime.parse(o1[12].toString(), UserAwareFormatters.getDateTimeFormatter());
                LocalDateTime o2Time = LocalDateTime.parse(o2[12].toString(), UserAwareFormatters.getDateTimeFormatter());
                return o1Time.compareTo(o2Time);
            });

            LocalDateTime currentTripStartTime = null;
            int currentLocationIndex = 0;
            LocalDateTime lastCustomerVisitTime = null;
            int cycleIndex = 0;

            for (int i = 0; i < tripDataRows.size(); i++) {
                Object[] dataRow = tripDataRows.get(i);

                String vehicleTypeName = dataRow[1].toString();
                String destinationName = dataRow[2].toString();
                String productName = dataRow[3].toString();
                // The quantity cell must hold a Double, or the cast fails.
                Double quantity = (Double) dataRow[4];
                String quantityUnitName = dataRow[5].toString();
                String dateTimeStr = dataRow[10].toString();

                FacilityData facilityData = getFacilityByName(destinationName, scenario);
                VehicleType vehicleType = getVehicleTypeByName(vehicleTypeName, scenario);
                Product product = getProductByName(productName, scenario);
                MeasurementUnit quantityUnit = getUnitByName(quantityUnitName, scenario);

                // The row quantity is divided by the converted value of 1.0, so a factor of 1000
                // turns 2500 into 2.5 in product units.
                double coefficientFromProductToExperimentUnit = scenario.getUnitConverter().convertUnits(1.0, product, quantityUnit);
                double quantityInProductUnits = quantity / coefficientFromProductToExperimentUnit;

                // The first row of a trip fixes the start time from its column-10 value.
                if (currentTripStartTime == null) {
                    currentTripStartTime = LocalDateTime.parse(dateTimeStr, UserAwareFormatters.getDateTimeFormatter());
                }
                // A site processing time after the last customer visit starts a new cycle of the same trip
                if (lastCustomerVisitTime != null) {
                    LocalDateTime siteProcessingTime = LocalDateTime.parse(dateTimeStr, UserAwareFormatters.getDateTimeFormatter());
                    // Example with rows sorted by column 12: A (column 10 at 08:00, column 12 at
                    // 09:00) and B (08:30, 10:00) stay in cycle 0 as stops 1 and 2 from 08:00; C
                    // (11:00, 12:00) starts after 10:00, so it becomes stop 1 of trip "T 1" from
                    // 11:00.
                    if (siteProcessingTime.isAfter(lastCustomerVisitTime)) {
                        currentLocationIndex = 0;
                        currentTripStartTime = siteProcessingTime;
                        cycleIndex++;
                    }
                }

                // Cycle 0 keeps the plain id; later cycles append a space and the cycle number.
                String fullTripID = cycleIndex == 0 ? tripID : tripID + " " + cycleIndex;
                Schedule scheduleRow = new Schedule();
                scheduleRow.setDestination(facilityData);
                scheduleRow.setProduct(product);
                scheduleRow.setQuantity(quantityInProductUnits);
                scheduleRow.setTripId(fullTripID);
                // Every stop of a cycle carries the cycle start time, not its own time; the order
                // within the cycle is kept by orderIndex, counted from 1.
                scheduleRow.setDateTime(currentTripStartTime);
                currentLocationIndex++;
                scheduleRow.setOrderIndex(currentLocationIndex);

                // Rows of all trips go into one list per vehicle type, in the iteration order of
                // the trip HashMap, which is not defined.
                if (scheduleMap.get(vehicleType) == null) {
                    scheduleMap.put(vehicleType, new ArrayList<>());
                }
                scheduleMap.get(vehicleType).add(scheduleRow);

                // This row's column-12 time is the point the next row's column-10 time must pass
                // to open a new cycle.
                lastCustomerVisitTime = LocalDateTime.parse(dataRow[12].toString(), UserAwareFormatters.getDateTimeFormatter());
            }
        }
        return scheduleMap;
    }

    private Product getProductByName(String productName, Scenario scenario) {
        if (!productByNameMap.containsKey(productName)) {
            Product product = scenario.getProducts().stream()
                    .filter(p -> p.getName().equals(productName))
                    .findFirst().orElse(null);
            productByNameMap.put(productName, product);
            return product;
        }
        return productByNameMap.get(productName);
    }

    private MeasurementUnit getUnitByName(String unitName, Scenario scenario) {
        if (!unitByNameMap.containsKey(unitName)) {
            MeasurementUnit unit = scenario.getMeasurementUnits().stream()
                    .filter(u -> u.getName().equals(unitName))
                    .findFirst().orElse(null);
            // Units missing from the scenario fall back to the workspace's visible units for its
            // project.
            if (unit == null) {
                unit = ALXWorkspace.getInstance().getUnitManager().getVisibleUnits(scenario.getProjectId()).stream()
                        .filter(u -> u.getName().equals(unitName))
                        .findFirst().orElse(null);
            }
            unitByNameMap.put(unitName, unit);
            return unit;
        }
        return unitByNameMap.get(unitName);
    }

    private FacilityData getFacilityByName(String destinationName, Scenario scenario) {
        if (!facilityByNameMap.containsKey(destinationName)) {
            // The first facility whose name matches exactly wins; later duplicates are ignored.
            FacilityData destination = scenario.getPersistablesInclParentFilterExcluded(FacilityData.class).stream()
                    .filter(d -> d.getName().equals(destinationName))
                    .findFirst().orElse(null);
            facilityByNameMap.put(destinationName, destination);
            return destination;
        }
        return facilityByNameMap.get(destinationName);
    }

    private VehicleType getVehicleTypeByName(String vehicleTypeName, Scenario scenario) {
        if (!vehicleTypeByNameMap.containsKey(vehicleTypeName)) {
            VehicleType destination = scenario.getPersistablesInclParentFilterExcluded(VehicleType.class).stream()
                    .filter(d -> d.getName().equals(vehicleTypeName))
                    .findFirst().orElse(null);
            vehicleTypeByNameMap.put(vehicleTypeName, destination);
            return destination;
        }
        return vehicleTypeByNameMap.get(vehicleTypeName);
    }
}
