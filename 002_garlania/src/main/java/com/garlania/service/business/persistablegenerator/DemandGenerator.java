/*
 * Bulk-creates demand records for each combination of destination customer, product and time
 * period in a scenario. Each record is wrapped in an add command, and all the commands run as one
 * compound command inside a transaction. For per-citizen requests, each customer is first matched
 * to the nearest nearby city from the auxiliary data using a half-degree grid. The quantity is
 * then scaled by that city's population, and customers with no such city are skipped. The
 * requested demand type decides which typed demand object is attached; historic demand is sampled
 * as dated entries across the scenario's date range.
 */
package com.garlania.service.business.persistablegenerator;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.demand.PeriodicDemandWithFirstOccurence;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.generator.ApiDemandGeneratorDialog;
import com.garlania.service.api.generator.ApiDemandGeneratorResponse;
import com.garlania.service.api.generator.ApiDemandPopulationType;
import com.garlania.service.api.generator.ApiGeneratorResponse;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.AddPersistableCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.misc.OrderedHashSet;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class DemandGenerator extends APersistableGenerator {

    /**
     * Passes the collaborators on in the order the base constructor expects.
     */
    public DemandGenerator(AuxDataProvider auxDataProvider,
                           IAlxMessageSource messageSource,
                           ScenarioManager scenarioManager,
                           PersistableManager persistableManager,
                           CommonManager commonManager) {
        super(auxDataProvider, messageSource, scenarioManager, persistableManager, commonManager);
    }

    /**
     * Runs in one transaction. A RuntimeException thrown while building demand, such as an
     * unsupported demand type, means the compound command is never executed, and by Spring's
     * default the transaction is rolled back. Customers that are not IDestinationData get no
     * demand. A normal return always reports success.
     */
    @Transactional
    public ApiGeneratorResponse generateDemand(@NotNull ApiDemandGeneratorDialog request,
                                               @NotNull Function<Class<? extends IPersistable>, String> tableIdProducer,
                                               List<AFacilityData> customers, List<AProduct> products,
                                               List<ATimePeriod> timePeriods, Class<? extends IDemandType> demandType,
                                               String requestedUsername, String commandUUID, Locale locale) {
        // Filled only in per-citizen mode; a customer with no nearby city is left out of it and is
        // skipped later.
        Map<AFacilityData, City> cityByCustomer = new HashMap<>();
        boolean perCitizen = ApiDemandPopulationType.PER_CITIZEN == request.getPopulationType();
        if (perCitizen) {
            List<City> allCities = auxDataProvider.getCities();

            // Cities are sorted into square cells of this many degrees of latitude and longitude,
            // so each customer is compared only against cities close to it.
            double cellSizeDegrees = 0.5; // ~55km per Zelle
            Map<GridBasedSearchCell, List<City>> grid = new HashMap<>();
            for (City city : allCities) {
                // Math.floor keeps negative coordinates in their own cell. For example, latitude
                // -0.2 divided by 0.5 gives -0.4, which floors to -1, whereas an int cast would
                // truncate it to 0 and merge two cells. Latitude 48.3 gives cell 96.
                int latIdx = (int) Math.floor(city.getLat() / cellSizeDegrees);
                int lonIdx = (int) Math.floor(city.getLon() / cellSizeDegrees);
                GridBasedSearchCell key = new GridBasedSearchCell(latIdx, lonIdx);
                grid.computeIfAbsent(key, k -> new ArrayList<>()).add(city);
            }

            // Customers zuordnen
            for (AFacilityData customer : customers) {
                double lat = customer.getLocation().getLatitude();
                double lon = customer.getLocation().getLongitude();

                int latIdx = (int) Math.floor(lat / cellSizeDegrees);
                int lonIdx = (int) Math.floor(lon / cellSizeDegrees);

                List<City> candidates = new ArrayList<>();
                // Gathers cities from the 3x3 block of cells around the customer's cell. Because
                // the radius below is half a cell, any city that can pass the filter lies inside
                // this block.
                for (int i = latIdx - 1; i <= latIdx + 1; i++) {
                    for (int j = lonIdx - 1; j <= lonIdx + 1; j++) {
                        List<City> cellCities = grid.get(new GridBasedSearchCell(i, j));
                        if (cellCities != null) {
                            candidates.addAll(cellCities);
                        }
                    }
                }

                // Nach Distanz (Radius halbieren)
                double radius = cellSizeDegrees / 2.0;
                // Keeps candidates inside a square box of plus or minus radius degrees and picks
                // the one with the smallest squared degree distance. Latitude and longitude
                // degrees are weighted equally; this is not a distance measured along the earth's
                // surface.
                City nearest = candidates.stream()
                        .filter(c -> Math.abs(c.getLat() - lat) <= radius && Math.abs(c.getLon() - lon) <= radius)
                        .min(Comparator.comparingDouble(c ->
                                Math.pow(c.getLat() - lat, 2) + Math.pow(c.getLon() - lon, 2)))
                        .orElse(null);

                if (nearest != null) {
                    cityByCustomer.put(customer, nearest);
                    log.debug("Demand for [{}] is associated with city [{}]", customer, nearest);
                } else {
                    log.debug("Failed to find city in radius [{}] (degrees) for [{}]", radius, customer);
                }
            }
        }

        // Scenario and localized messages for command creation
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        // Loaded once and shared by every demand and command created below.
        Scenario scenario = scenarioManager.getScenario(request.getScenarioId());

        // trigger command
        CompoundCommand compoundCommand = new CompoundCommand();

        // Random
        Random random = new Random();

        // parse quantity
        DistributionValueGenerator quantity = DistributionValueGenerator.parse(request.getQuantity());
        // The period is optional; without one, the periodic demand types are given a null period.
        DistributionValueGenerator period = request.getPeriod() != null ? DistributionValueGenerator.parse(request.getPeriod()) : null;

        // OrderedHashSet to track skipped customers
        OrderedHashSet<String> skippedCustomers = new OrderedHashSet<>();

        // Generate the demand
        if (quantity != null) {
            // Goes through customers, products and time periods, each sorted by name, and creates
            // one demand per combination, so the command order is fixed. For example, 3
            // destination customers, 2 products and 4 periods give 24 add commands.
            customers.stream()
                    .sorted(Comparator.comparing(AFacilityData::getName))
                    .filter(c -> c instanceof IDestinationData)
                    .map(c -> (IDestinationData) c)
                    .forEach(customer -> {
                        products.stream()
                                .sorted(Comparator.comparing(AProduct::getName))
                                .forEach(product -> {
                                    timePeriods.stream()
                                            .sorted(Comparator.comparing(ATimePeriod::getName))
                                            .forEach(aTimePeriod -> {
                                                // create demand data
                                                DemandData demandData = persistableManager.createPersistable(DemandData.class, scenario, true, true, localizedMessages);
                                                demandData.setCustomerData(customer);
                                                demandData.setProduct(product);
                                                demandData.setTimePeriod(aTimePeriod);

                                                DistributionValueGenerator quantityToUse = quantity;
                                                // update quantity if per citizen
                                                if (perCitizen) {
                                                    // Returning here leaves only the lambda for this
                                                    // time period. The loops carry on with the next
                                                    // combination, and this demand is never added to the
                                                    // compound command.
                                                    if (cityByCustomer.containsKey(customer)) {
                                                        // Passes the matched city's population to multiplyBy
                                                        // to get this customer's quantity. The shared
                                                        // quantity variable itself is not reassigned, so it
                                                        // stays the base value for every other combination.
                                                        quantityToUse = quantity.multiplyBy(cityByCustomer.get(customer).getPopulation());
                                                    } else {
                                                        skippedCustomers.add(customer.getName());
                                                        return;
                                                    }
                                                }

                                                // create the different types of demand
                                                Object o;
                                                // The demand type is matched by exact class
                                                // equality. A subclass of these types, or a null
                                                // type, therefore falls through to the exception
                                                // below.
                                                if (Objects.equals(demandType, PeriodicDemand.class)) {
                                                    o = generatePeriodicDemand(period, quantityToUse);
                                                } else if (Objects.equals(demandType, PeriodicDemandWithFirstOccurence.class)) {
                                                    // get first occurrence date
                                                    LocalDateTime firstOccurrenceDateTime;
                                                    // A concrete TimePeriod starts at midnight of its
                                                    // start date; any other kind of period uses the
                                                    // scenario's start date-time instead.
                                                    if (aTimePeriod instanceof TimePeriod timePeriod) {
                                                        firstOccurrenceDateTime = timePeriod.getStartDate().atStartOfDay();
                                                    } else {
                                                        firstOccurrenceDateTime = scenario.getStartDateTime();
                                                    }
                                                    o = generatePeriodicDemandWithFirstOccurence(period, quantityToUse, firstOccurrenceDateTime);
                                                } else if (Objects.equals(demandType, HistoricDemand.class)) {
                                                    // Historic demand is the only type that draws values
                                                    // here, using the shared Random.
                                                    o = generateHistoricDemand(scenario, period, quantityToUse, random);
                                                } else if (Objects.equals(demandType, TotalDemand.class)) {
                                                    o = generateTotalDemand(quantityToUse);
                                                } else {
                                                    throw new RuntimeException("Unsupported DemandType [%s]".formatted(demandType));
                                                }
                                                demandData.setCustomTypeInstance(o);

                                                // creating the command to add object
                                                AddPersistableCommand<DemandData> addCommand = new AddPersistableCommand<>(commandUUID,
                                                        scenario, demandData, persistableManager, scenarioManager, localizedMessages);
                                                // Each add command carries a change model that names
                                                // the table for the runtime demand class, as
                                                // produced by the caller's tableIdProducer.
                                                addCommand.setNeedToSendChangeModelOnceWhileExecution();
                                                addCommand.addChangeModel(
                                                        ChangeModel.builder()
                                                                .projectId(scenario.getProjectId())
                                                                .scenarioId(scenario.getId())
                                                                .tableId(tableIdProducer.apply(demandData.getClass()))
                                                                .type("table-data")
                                                                .build());
                                                compoundCommand.addCommand(addCommand);
                                            });
                                });
                    });
        }

        // execute compound command only if it has subcommands
        if (compoundCommand.getCommands().size() > 0) {
            // Executes the collected add commands together under the requesting user's name. It is
            // reached only when there is at least one command, so nothing runs when parsing yields
            // no quantity or every customer is skipped.
            commonManager.execute(compoundCommand, requestedUsername);
        }

        // return the skipped customers
        return ApiDemandGeneratorResponse.builder()
                .success(true)
                .skippedCustomers(skippedCustomers.elements())
                .build();
    }

    /**
     * Builds a dated series from midnight of the scenario start date through midnight of its end
     * date, inclusive. Each step adds an entry with a drawn quantity, then moves forward by a
     * drawn period in days. Example: a period of 2.75 splits into 2 days and a fraction of 0.75,
     * which is 18 hours and 0 minutes; seconds are dropped.
     */
    private HistoricDemand generateHistoricDemand(Scenario scenario, DistributionValueGenerator period,
                                                  DistributionValueGenerator quantity, Random random) {
        HistoricDemand demand = new HistoricDemand();
        LocalDate startDate = scenario.getStartDate();
        LocalDate endDate = scenario.getEndDate();

        // create full date and time objects
        LocalDateTime currentDate = startDate.atStartOfDay();
        // The loop ends only if the steps move time forward. A drawn period below one minute,
        // about 0.000694 days, leaves currentDate unchanged.
        while (!currentDate.isAfter(endDate.atStartOfDay())) {
            demand.addEntry(currentDate, quantity.getValue(random));

            double tempPeriod = period.getValue(random);
            int days = (int) tempPeriod;
            // The fraction is taken after a float cast, so it has float precision. For example,
            // 1.6 yields about 0.6000000238, which still gives 14 hours 24 minutes.
            double fraction = (float) tempPeriod - days;
            int hours = (int) (fraction * 24);
            double fractionMinutes = (fraction * 24) - (int) (fraction * 24);
            int min = (int) (fractionMinutes * 60);
            currentDate = currentDate
                    .plusDays(days)
                    .plusHours(hours)
                    .plusMinutes(min);
        }

        return demand;
    }

    /**
     * Stores both distributions as given; the period may be null if the request had none.
     */
    private PeriodicDemand generatePeriodicDemand(DistributionValueGenerator period, DistributionValueGenerator quantity) {
        PeriodicDemand periodicDemand = new PeriodicDemand();
        periodicDemand.setPeriod(period);
        periodicDemand.setQuantity(quantity);
        return periodicDemand;
    }

    /**
     * Same as the periodic variant, plus the date-time of the first occurrence.
     */
    private PeriodicDemandWithFirstOccurence generatePeriodicDemandWithFirstOccurence(DistributionValueGenerator period,
                                                                                      DistributionValueGenerator quantity,
                                                                                      LocalDateTime firstOccurrenceDateTime) {
        PeriodicDemandWithFirstOccurence periodicDemand = new PeriodicDemandWithFirstOccurence();
        periodicDemand.setFirstOccurenceDateTime(firstOccurrenceDateTime);
        periodicDemand.setPeriod(period);
        periodicDemand.setQuantity(quantity);
        return periodicDemand;
    }

    /**
     * A total demand uses only the quantity distribution.
     */
    private TotalDemand generateTotalDemand(DistributionValueGenerator quantity) {
        TotalDemand totalDemand = new TotalDemand();
        totalDemand.setQuantity(quantity);
        return totalDemand;
    }

    /**
     * Grid cell key; record equality on both indices lets it serve as the HashMap key for the city
     * grid.
     */
    private record GridBasedSearchCell(int latIdx, int lonIdx) {
    }
}
