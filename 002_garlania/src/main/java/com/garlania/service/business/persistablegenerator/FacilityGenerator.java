/*
 * Generates DC, factory or customer facilities in a scenario, one per city taken from the
 * auxiliary geo data, and runs them as a single compound command. generateFacility checks per-type
 * count caps when the configuration is PLE or sandbox, trims the request to the number of cities
 * found, and gives each facility a name unique against those already in the scenario. It can also
 * group the facilities by country, and it adds an overall group around them. Add commands whose
 * persistable class maps to a table get a table-data change model, then the compound runs through
 * commonManager for the requesting user. getAvailableObjectsAmount reports the remaining headroom
 * under the same caps.
 */
package com.garlania.service.business.persistablegenerator;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.generator.ApiFacilityGeneratorDialog;
import com.garlania.service.api.generator.ApiFacilityGeneratorType;
import com.garlania.service.api.generator.ApiGeneratorResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.AddPersistableCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.facility.IFacilityDataHelper;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.business.gis.search.Country;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean; the auxiliary data provider, message source and scenario, persistable and common
 * managers are handed to APersistableGenerator and used from there.
 */
@Component
public class FacilityGenerator extends APersistableGenerator {

    /**
     * Builds each facility for a city and receives the compound command to which its work is
     * added.
     */
    private final IFacilityDataHelper facilityDataHelper;
    /**
     * Read for the PLE and sandbox flags, which decide whether count caps apply and which limits
     * are used.
     */
    private final BusinessConfiguration businessConfiguration;

    public FacilityGenerator(AuxDataProvider auxDataProvider, IAlxMessageSource messageSource, ScenarioManager scenarioManager, PersistableManager persistableManager, CommonManager commonManager, IFacilityDataHelper facilityDataHelper, BusinessConfiguration businessConfiguration) {
        super(auxDataProvider, messageSource, scenarioManager, persistableManager, commonManager);
        this.facilityDataHelper = facilityDataHelper;
        this.businessConfiguration = businessConfiguration;
    }

    /**
     * Runs as one transaction. tableIdProducer maps a persistable class to a table id, or to null
     * when no change model should be sent. The result reports success when at least one site was
     * generated, and it carries a warning when fewer cities matched than were requested.
     */
    @Transactional
    public ApiGeneratorResponse generateFacility(
            @NotNull ApiFacilityGeneratorDialog request,
            @NotNull Function<Class<? extends IPersistable>, String> tableIdProducer,
            String requestedUsername,
            String commandUUID,
            Locale locale
    ) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        var facilityType = getFacilityType(request.getType());
        int sitesAmount = request.getObjectsAmount();

        var scenario = scenarioManager.getScenario(request.getScenarioId());
        // The cap is checked against the requested amount before it is trimmed to the cities
        // found, so an over-limit request fails even if fewer cities would have been used.
        checkRestrictions(scenario, facilityType, sitesAmount, localizedMessages);

        List<String> countryCodes = request.getSelectedCountriesCodes();
        // Cities are filtered by the selected countries and the minimum population; the order of
        // this list decides which cities are kept when the amount is cut down below.
        List<City> cities = auxDataProvider.getCities(countryCodes, request.getMinPopulation(), true);
        int citiesCount = cities.size();
        String warning = null;
        // Example: 50 requested but only 12 cities match, so the plural warning is built with 12
        // and only 12 facilities are generated.
        if(sitesAmount > citiesCount) {
            warning = processNotEnoughGeoDataWarning(facilityType, citiesCount, localizedMessages);
            sitesAmount = citiesCount;
        }
        // Take the first sitesAmount cities and order them by name
        List<City> sortedTopPopulationCities = IntStream
                .range(0, sitesAmount)
                .mapToObj(cities::get)
                .sorted(Comparator.comparing(City::getName))
                .toList();

        // Names of facilities of the same class already in the scenario; the set grows as names
        // are assigned, so two cities with the same name still get distinct facility names.
        Set<String> existingNames = scenario
                .getPersistables(true, getClassForFacilityType(facilityType))
                .stream()
                .map(IPersistable::getName)
                .collect(Collectors.toSet());
        // Names of existing locations, passed to the helper with each city.
        Set<String> existingLocationNames = scenario
                .getPersistables(true, Location.class)
                .stream()
                .map(IPersistable::getName)
                .collect(Collectors.toSet());
        ArrayList<FacilityData<?>> generatedFacilities = new ArrayList<>();
        var createCountryGroups = request.getCreateCountryGroups();
        // Stays null when country groups are not requested; both the per-city grouping and the
        // overall-group condition test for that.
        HashMap<String, FacilityGroup> countryGroups = createCountryGroups ? new HashMap<String, FacilityGroup>() : null;
        // Collects every add command so that all facilities and groups are executed together at
        // the end.
        CompoundCommand compoundCommand = new CompoundCommand();
        for (City city : sortedTopPopulationCities) {
            String facilityNamePrefix = getTypeSpecificFacilityPrefixByCity(facilityType, city, localizedMessages);
            String facilityName = NameGenerator.findName(facilityNamePrefix, existingNames);
            // The icon id is converted to a Long for the helper, which also receives the compound
            // command and the chosen name.
            var facilityData = facilityDataHelper.createFacilityCommand(commandUUID, request.getScenarioId(), facilityType, city.getLat(), city.getLon(), localizedMessages, compoundCommand, Long.valueOf(request.getIcon().getId()), facilityName, city, existingLocationNames);
            applyTypeSpecificActions(facilityType, facilityData);
            generatedFacilities.add(facilityData);
            // Recording the name at once keeps a later city with the same prefix from getting this
            // name again.
            existingNames.add(facilityName);
            Country country = city.getCountry();
            if(countryGroups != null) {
                // Groups are keyed by country name, so each country gets one group, created on its
                // first city; its location is queued ahead of the group itself.
                if(!countryGroups.containsKey(country.getName())) {
                    var facilityGroup = new FacilityGroup(scenario);
                    String groupNamePrefix = getTypeSpecificFacilityGroupPrefixByCountry(facilityType, country, localizedMessages);
                    String groupName = NameGenerator.getName(groupNamePrefix, FacilityGroup.class, scenario);
                    facilityGroup.setName(groupName);
                    countryGroups.put(country.getName(), facilityGroup);

                    compoundCommand.addCommand(new AddPersistableCommand<>(
                            commandUUID, scenario, facilityGroup.getGroupLocation(), persistableManager, scenarioManager, localizedMessages
                    ));
                    compoundCommand.addCommand(new AddPersistableCommand<>(
                                    commandUUID, scenario, facilityGroup, persistableManager, scenarioManager, localizedMessages
                    ));

                }
                // Runs for every city, including the first of each country, once the country group
                // exists in the map.
                addFacilityDataToFacilityGroup(facilityData, countryGroups.get(country.getName()));
            }
        }
        // Example: five cities in one country with grouping on yield only that country's group;
        // with grouping off, or with cities in two countries, an overall group is also made.
        if(sitesAmount > 0 && (countryGroups == null || countryGroups.size() > 1)) {
            FacilityGroup generatedFacilitiesGroup = new FacilityGroup(scenario);
            String generatedFacilitiesGroupPrefixName = getTypeSpecificFacilityGroupPrefix(facilityType, localizedMessages);
            String generatedFacilitiesGroupName = NameGenerator.getName(generatedFacilitiesGroupPrefixName, FacilityGroup.class, scenario);
            generatedFacilitiesGroup.setName(generatedFacilitiesGroupName);

            // Every generated facility joins the overall group, so with country grouping on it
            // belongs to both its country group and this one.
            generatedFacilities.forEach(f -> addFacilityDataToFacilityGroup(f, generatedFacilitiesGroup));

            compoundCommand.addCommand(new AddPersistableCommand<>(
                    commandUUID, scenario, generatedFacilitiesGroup.getGroupLocation(), persistableManager, scenarioManager, localizedMessages
            ));
            compoundCommand.addCommand(new AddPersistableCommand<>(
                    commandUUID, scenario, generatedFacilitiesGroup, persistableManager, scenarioManager, localizedMessages
            ));
        }
        // Nothing is executed when no commands were queued, as when no city matched.
        if(!compoundCommand.getCommands().isEmpty()) {
            compoundCommand
                    .getCommands()
                    .stream()
                    .filter(s -> s instanceof AddPersistableCommand)
                    .map(c -> (AddPersistableCommand<?>)c)
                    .forEach(c -> {
                        // Looked up by the runtime class of the persistable, so locations, groups
                        // and facilities can map to different tables.
                        String tableId = tableIdProducer.apply(c.getPersistable().getClass());

                        if(null != tableId) {
                            // Set only when a table id exists, so commands for classes with no
                            // table send no change model.
                            c.setNeedToSendChangeModelOnceWhileExecution();
                            c.addChangeModel(
                                    ChangeModel
                                            .builder()
                                            .projectId(scenario.getProjectId())
                                            .scenarioId(scenario.getId())
                                            .tableId(tableId)
                                            .type("table-data")
                                            .build()
                            );
                        }
                    });
            commonManager.execute(compoundCommand, requestedUsername);
        }
        // A warning can be returned together with success when the run was only partly filled.
        return ApiGeneratorResponse.builder().success(sitesAmount > 0).warning(warning).build();
    }

    /**
     * Picks one of six messages: zero, one or several cities, each with a customer variant; the
     * plural messages receive the city count as both arguments.
     */
    private String processNotEnoughGeoDataWarning(FacilityType facilityType, int citiesCount, LocalizedMessages localizedMessages) {
        return 0 == citiesCount ?
                (
                        FacilityType.CUSTOMER == facilityType ?
                                localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersZeroLocationsWarning) :
                                localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsZeroLocationsWarning)
                ) :
                1 == citiesCount ?
                        (
                                FacilityType.CUSTOMER == facilityType ?
                                        localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersSingularLocationSingularCustomerWarning) :
                                        localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsSingularWarning)
                        )
                        :
                        (
                                FacilityType.CUSTOMER == facilityType ?
                                        localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersPluralWarning, citiesCount, citiesCount) :
                                        localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsPluralWarning, citiesCount, citiesCount)
                        );
    }

    /**
     * Exhaustive mapping of the three API generator types to facility types.
     */
    private static FacilityType getFacilityType(ApiFacilityGeneratorType type) {
        return switch (type) {
            case DCS -> FacilityType.DC;
            case FACTORIES -> FacilityType.FACTORY;
            case CUSTOMERS -> FacilityType.CUSTOMER;
        };
    }

    /**
     * Sites and customers are added through different overloads; facility data of any other kind
     * is not added to the group.
     */
    private static void addFacilityDataToFacilityGroup(FacilityData<?> facilityData, FacilityGroup facilityGroup) {
        if(facilityData instanceof SiteData) {
            facilityGroup.add((SiteData<?>) facilityData);
        }
        else if(facilityData instanceof CustomerData) {
            facilityGroup.add((CustomerData) facilityData);
        }
    }

    /**
     * Only DCs are changed here; factories and customers keep the inclusion type the helper gave
     * them.
     */
    private static void applyTypeSpecificActions(FacilityType facilityType, FacilityData<?> facilityData) {
        if(FacilityType.DC == facilityType) {
            facilityData.setInclusionType(InclusionType.Consider);
        }
    }

    /**
     * Resolves the message key that matches the facility type; any type other than DC, factory or
     * customer throws IllegalArgumentException.
     */
    private static String getTypeSpecificText(
            FacilityType facilityType,
            LocalizedMessages localizedMessages,
            String dcCase,
            String factoryCase,
            String customerCase
    ) {
        return switch (facilityType) {
            case DC -> localizedMessages.getMessage(dcCase);
            case FACTORY -> localizedMessages.getMessage(factoryCase);
            case CUSTOMER -> localizedMessages.getMessage(customerCase);
            default -> throw new IllegalArgumentException("Illegal facility type: " + facilityType);
        };
    }

    private static String getTypeSpecificFacilityPrefixByCity(
            FacilityType facilityType,
            City city,
            LocalizedMessages localizedMessages
    ) {
        // The singular type label followed by the city name; NameGenerator.findName then derives a
        // name not yet in existingNames from it.
        return String.format("%s %s", getTypeSpecificText(facilityType, localizedMessages, Messages.Generator_DC, Messages.Generator_Factory,  Messages.Generator_Customer), city.getName());
    }

    private static String getTypeSpecificFacilityGroupPrefixByCountry(
            FacilityType facilityType,
            Country country,
            LocalizedMessages localizedMessages
    ) {
        // The country name followed by the plural type label, for example the country followed by
        // the DCs label.
        return String.format("%s %s", country.getName(), getTypeSpecificText(facilityType, localizedMessages, Messages.Generator_DCs, Messages.Generator_Factories, Messages.Generator_Customers));
    }

    private static String getTypeSpecificFacilityGroupPrefix(
            FacilityType facilityType,
            LocalizedMessages localizedMessages
    ) {
        // Label for the overall group that holds every facility made in one run.
        return getTypeSpecificText(facilityType, localizedMessages, Messages.Generator_GeneratedDCs, Messages.Generator_GeneratedFactories, Messages.Generator_GeneratedCustomers);
    }

    /**
     * Returns null for any type other than the three generated ones.
     */
    private static Class<? extends IPersistable> getClassForFacilityType(FacilityType facilityType) {
        return switch (facilityType) {
            case DC -> DCData.class;
            case FACTORY -> FactoryData.class;
            case CUSTOMER -> CustomerData.class;
            default -> null;
        };
    }

    /**
     * Throws when requested plus existing exceeds the limit, which is passed into the message.
     * Example: limit 10 with 7 existing DCs fails for 4 new ones (11 > 10) and passes for 3.
     */
    private void checkFacilityCountRestriction(
            Scenario scenario,
            Class<? extends IPersistable> clazz,
            int limit,
            int facilitiesCount,
            LocalizedMessages localizedMessages,
            String error
    ) {
        ManagerException.throwInternal(
                facilitiesCount + scenarioManager.getPersistablesCount(scenario, clazz) > limit,
                localizedMessages.getMessage(error, limit)
        );
    }

    /**
     * Does nothing unless PLE or sandbox is on; when both are on, the PLE limits and messages win
     * because every choice tests isPLE first.
     */
    private void checkRestrictions(
            Scenario scenario,
            FacilityType facilityType,
            int facilitiesCount,
            LocalizedMessages localizedMessages
    ) {
        var isPLE = businessConfiguration.isPLE();
        var isSandbox = businessConfiguration.isSandbox();
        if(!isPLE && !isSandbox) {
            return;
        }

        Class<? extends IPersistable> clazz = getClassForFacilityType(facilityType);
        switch (facilityType) {
            // DC limit is 10 under PLE and 30 under sandbox.
            case DC -> checkFacilityCountRestriction(
                    scenario, clazz,
                    isPLE ? 10 : 30, facilitiesCount,
                    localizedMessages,
                    isPLE ? Messages.PLERestrictions_DCS_ERROR : Messages.SandboxRestrictions_DCS_ERROR
            );
            // Factory limit is 3 under PLE and 5 under sandbox.
            case FACTORY -> checkFacilityCountRestriction(
                    scenario, clazz,
                    isPLE ? 3 : 5, facilitiesCount,
                    localizedMessages,
                    isPLE ? Messages.PLERestrictions_FACTORIES_ERROR : Messages.SandboxRestrictions_FACTORIES_ERROR
            );
            // Customer limit is 100 under PLE and 200 under sandbox.
            case CUSTOMER -> checkFacilityCountRestriction(
                    scenario, clazz,
                    isPLE ? 100 : 200, facilitiesCount,
                    localizedMessages,
                    isPLE ? Messages.PLERestrictions_CUSTOMERS_ERROR : Messages.SandboxRestrictions_CUSTOMERS_ERROR
            );
        }
    }

    /**
     * Returns null when no restriction applies; otherwise the limit minus the existing count,
     * never below zero. Example: sandbox factories with 7 existing give max(0, 5 - 7) = 0. The
     * count is cast to int before subtracting.
     */
    @Nullable
    public Integer getAvailableObjectsAmount(
            @NotNull Scenario scenario,
            @NotNull FacilityType facilityType
    ) {
        var isPLE = businessConfiguration.isPLE();
        var isSandbox = businessConfiguration.isSandbox();
        if(!isPLE && !isSandbox) {
            return null;
        }

        Class<? extends IPersistable> clazz = getClassForFacilityType(facilityType);
        return switch (facilityType) {
            case DC -> Math.max(0, (isPLE ? 10 : 30) - (int) scenarioManager.getPersistablesCount(scenario, clazz));
            case FACTORY -> Math.max(0, (isPLE ? 3 : 5) - (int) scenarioManager.getPersistablesCount(scenario, clazz));
            case CUSTOMER -> Math.max(0, (isPLE ? 100 : 200) - (int) scenarioManager.getPersistablesCount(scenario, clazz));
            default -> null;
        };
    }
}
