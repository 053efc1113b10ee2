/*
 * Builds a new customer, DC, factory or supplier at a map position by filling a CompoundCommand
 * with add-persistable commands instead of writing to the model directly. The public
 * createFacilityCommand overloads fill in defaults and a set of location names already taken, then
 * dispatch on FacilityType to one create method per type. Each create method makes the facility
 * object and queues an add-location command and the facility's own add command. Customers then
 * also get a demand command; the other types may get a sourcing update. Every queued command
 * carries ChangeModel entries naming the project, the scenario and the affected table or facility,
 * and one location-name set is shared and grown across a creation.
 */
package com.garlania.service.services;

import alx_model.DC;
import alx_model.Factory;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.table.ApiPersistableTableMetadataShort;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.AddPersistableCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.facility.IFacilityDataHelper;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Spring-managed helper; all collaborators arrive through the package-private constructor, and the
 * class keeps no state of its own besides these final references.
 */
@Component
class PersistableServiceFacilityDataHelper implements IFacilityDataHelper {
	private final ScenarioManager scenarioManager;

	private final TableManager tableManager;
	private final PersistableManager persistableManager;
	private final CustomTypeManager customTypeManager;
	private final IconManager iconManager;
	private final ApiModelMapper mapper;

	PersistableServiceFacilityDataHelper(ScenarioManager scenarioManager, TableManager tableManager, PersistableManager persistableManager, CustomTypeManager customTypeManager, IconManager iconManager, ApiModelMapper mapper) {
		this.scenarioManager = scenarioManager;
		this.tableManager = tableManager;
		this.persistableManager = persistableManager;
		this.customTypeManager = customTypeManager;
		this.iconManager = iconManager;
		this.mapper = mapper;
	}

	/**
	 * Convenience entry without icon, name or city: each is passed as null, so the facility keeps
	 * the name createPersistable produces and its location gets no country, region or city name.
	 */
	FacilityData<?> createFacilityCommand(String commandUUID, long scenarioId, @NotNull FacilityType facilityType, double latitude, double longitude, LocalizedMessages localizedMessages, CompoundCommand command) {
		return createFacilityCommand(commandUUID, scenarioId, facilityType, latitude, longitude, localizedMessages, command, null, null, null);
	}

	/**
	 * Creates a new facility
	 *
	 * @param scenarioId the scenario, in which the facility should be created
	 * @param facilityType the type of the facility to be created
	 * @param latitude the latitude of the facility on the map
	 * @param longitude the longitude of the facility on the map
	 * @param command the (compound) command, which adds the created facility object to the model
	 * @return on successful creation a {@link FacilityData<?>} object, otherwise null
	 *
	 */
	public FacilityData<?> createFacilityCommand(String commandUUID, long scenarioId, @NotNull FacilityType facilityType, double latitude, double longitude, LocalizedMessages localizedMessages, CompoundCommand command, @Nullable Long iconId, @Nullable String name, @Nullable City city) {
		// Gathers the names of all Location persistables of the scenario into a new set;
		// createLocation compares against it and adds to it, so the generated location name is
		// checked against names already in the scenario.
		return createFacilityCommand(commandUUID, scenarioId, facilityType, latitude, longitude, localizedMessages, command, iconId, name, city, scenarioManager.getScenario(scenarioId).getPersistables(true, Location.class).stream().map(IPersistable::getName).collect(Collectors.toSet()));
	}

	/**
	 * Creates a new facility
	 *
	 * @param scenarioId the scenario, in which the facility should be created
	 * @param facilityType the type of the facility to be created
	 * @param latitude the latitude of the facility on the map
	 * @param longitude the longitude of the facility on the map
	 * @param command the (compound) command, which adds the created facility object to the model
	 * @return on successful creation a {@link FacilityData<?>} object, otherwise null
	 *
	 */
	public FacilityData<?> createFacilityCommand(String commandUUID, long scenarioId, @NotNull FacilityType facilityType, double latitude, double longitude, LocalizedMessages localizedMessages, CompoundCommand command, @Nullable Long iconId, @Nullable String name, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		// existingLocationNames is written to, not only read: createLocation adds each name it
		// assigns, so the caller's set must accept add and holds the new names afterwards.
		Scenario scenario = scenarioManager.getScenario(scenarioId);

		// Each branch returns the created object with its commands already added to the given
		// command; a FacilityType not listed here falls through to null with nothing added to the
		// command.
		switch (facilityType) {
			case DC:
				return createDC(commandUUID, command, scenario, latitude, longitude, localizedMessages, iconId, name, city, existingLocationNames);
			case FACTORY:
				return createFactory(commandUUID, command, scenario, latitude, longitude, localizedMessages, iconId, name, city, existingLocationNames);
			case CUSTOMER:
				return createCustomer(commandUUID, command, scenario, latitude, longitude, localizedMessages, iconId, name, city, existingLocationNames);
			case SUPPLIER:
				return createSupplier(commandUUID, command, scenario, latitude, longitude, localizedMessages, iconId, name, city, existingLocationNames);
		}
		return null;
	}

	private CustomerData createCustomer(String commandUUID, CompoundCommand command, Scenario scenario, double latitude, double longitude, LocalizedMessages localizedMessages, @Nullable Long iconId, @Nullable String name, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		boolean hasName = Objects.nonNull(name);
		// The third argument is true only when no name was supplied; a supplied name then
		// overwrites the object's name through setName.
		CustomerData customerData = persistableManager.createPersistable(CustomerData.class, scenario, !hasName, true, localizedMessages);
		if (hasName)
			customerData.setName(name);
		// The icon is set only when iconId resolves to an Icon; there is no default-icon fallback
		// here, unlike createDC and createFactory.
		if (null != iconId) {
			Icon icon = iconManager.get(iconId);
			if(null != icon) customerData.setIcon(icon);
		}
		// All three commands are built before any is queued, and building the location command
		// already links the new Location to customerData through setLocation.
		AbstractCommand addCustomerData = createAddPersistableCommand(commandUUID, scenario, customerData, CustomerData.class, localizedMessages);
		AbstractCommand addLocationCommand = createAddLocationCommand(commandUUID, scenario, latitude, longitude, localizedMessages, customerData, city, existingLocationNames);
		AbstractCommand addDemandCommand = createAddDemandCommand(commandUUID, scenario, customerData, localizedMessages);

		// Queue order is location, then facility, then demand; the other create methods use the
		// same location-first order.
		command.addCommand(addLocationCommand);
		command.addCommand(addCustomerData);
		command.addCommand(addDemandCommand);
		return customerData;
	}

	private DCData createDC(String commandUUID, CompoundCommand command, Scenario scenario, double latitude, double longitude, LocalizedMessages localizedMessages, @Nullable Long iconId, @Nullable String name, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		boolean hasName = Objects.nonNull(name);
		DCData dcData = persistableManager.createPersistable(DCData.class, scenario, !hasName, true, localizedMessages);
		if (hasName)
			dcData.setName(name);

		// Marks the DC with the DC custom type class from alx_model.
		dcData.setCustomTypeClass(DC.class);
		Icon icon = null;
		if (null != iconId) {
			icon = iconManager.get(iconId);
		}
		// Fallback when no iconId was given or iconManager.get found nothing for it: the project's
		// default DC icon is looked up instead.
		if (null == icon) {
			icon = iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId());
		}
		dcData.setIcon(icon);

		AbstractCommand addPersistableCommand = createAddPersistableCommand(commandUUID, scenario, dcData, DCData.class, localizedMessages);
		AbstractCommand addLocationCommand = createAddLocationCommand(commandUUID, scenario, latitude, longitude, localizedMessages, dcData, city, existingLocationNames);
		// Null when no sourcing row qualifies (see the SiteData overload below), in which case
		// only the location and facility commands are queued.
		AbstractCommand addSourcingCommand = createAddSourcingCommand(commandUUID, scenario, localizedMessages, dcData);

		command.addCommand(addLocationCommand);
		command.addCommand(addPersistableCommand);
		if (addSourcingCommand != null) {
			command.addCommand(addSourcingCommand);
		}
		return dcData;
	}

	/**
	 * Same flow as createDC for factories: the Factory custom type class, the default icon of
	 * FacilityType.FACTORY as fallback, then location, facility and optional sourcing commands.
	 */
	private FactoryData createFactory(String commandUUID, CompoundCommand command, Scenario scenario, double latitude, double longitude, LocalizedMessages localizedMessages, @Nullable Long iconId, @Nullable String name, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		boolean hasName = Objects.nonNull(name);
		FactoryData dcData = persistableManager.createPersistable(FactoryData.class, scenario, !hasName, true, localizedMessages);
		if (hasName)
			dcData.setName(name);

		dcData.setCustomTypeClass(Factory.class);
		Icon icon = null;
		if (null != iconId) {
			icon = iconManager.get(iconId);
		}
		if (null == icon) {
			icon = iconManager.getDefaultIcon(FacilityType.FACTORY, scenario.getProjectId());
		}
		dcData.setIcon(icon);

		AbstractCommand addPersistableCommand = createAddPersistableCommand(commandUUID, scenario, dcData, FactoryData.class, localizedMessages);
		AbstractCommand addLocationCommand = createAddLocationCommand(commandUUID, scenario, latitude, longitude, localizedMessages, dcData, city, existingLocationNames);
		AbstractCommand addSourcingCommand = createAddSourcingCommand(commandUUID, scenario, localizedMessages, dcData);
		command.addCommand(addLocationCommand);
		command.addCommand(addPersistableCommand);
		if (addSourcingCommand != null) {
			command.addCommand(addSourcingCommand);
		}

		return dcData;
	}

	private SupplierData createSupplier(String commandUUID, CompoundCommand command, Scenario scenario, double latitude, double longitude, LocalizedMessages localizedMessages, @Nullable Long iconId, @Nullable String name, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		boolean hasName = Objects.nonNull(name);
		SupplierData supplierData = persistableManager.createPersistable(SupplierData.class, scenario, !hasName, true, localizedMessages);
		if (hasName)
			supplierData.setName(name);
		// As for customers, the icon is set only when iconId resolves; no default icon is looked
		// up for suppliers.
		if (null != iconId) {
			Icon icon = iconManager.get(iconId);
			if(null != icon) supplierData.setIcon(icon);
		}
		AbstractCommand addSupplierData = createAddPersistableCommand(commandUUID, scenario, supplierData, SupplierData.class, localizedMessages);
		AbstractCommand addLocationCommand = createAddLocationCommand(commandUUID, scenario, latitude, longitude, localizedMessages, supplierData, city, existingLocationNames);
		// With a SupplierData argument this call resolves to the SupplierData overload, which
		// filters on the all-suppliers group rather than the all-sites group.
		AbstractCommand addSourcingCommand = createAddSourcingCommand(commandUUID, scenario, localizedMessages, supplierData);

		command.addCommand(addLocationCommand);
		command.addCommand(addSupplierData);
		if (addSourcingCommand != null) {
			command.addCommand(addSourcingCommand);
		}
		return supplierData;
	}

	/**
	 * Adds the new site to sourcing rows that source from the scenario's all-sites group and whose
	 * custom type has a source reference. Each such row gets its type instance rebuilt by
	 * sourcesUpdated and is wrapped in an AddPersistableCommand carrying a table-data change
	 * model. Returns null when no row qualifies.
	 */
	@Nullable
	private AbstractCommand createAddSourcingCommand(String commandUUID, Scenario scenario, LocalizedMessages localizedMessages, SiteData siteData) {
		AbstractCommand addSourcingCommand = null;
		// Rows are modified on the scenario's objects here, at command-building time, before any
		// command executes.
		for (SourcingData sourcingData : scenario.getPersistables(true, SourcingData.class)) {
			// Only rows that list the whole all-sites group gain the new site; rows naming
			// individual sites are skipped.
			if (!sourcingData.getSources().contains(scenario.getAllSitesGroup())) {
				continue;
			}
			// The custom type is resolved first so that getCustomTypeInstance on the next line
			// returns a usable ISourcingType.
			customTypeManager.resolveCustomType(sourcingData.getCustomType());
			ISourcingType sourcingType = sourcingData.getCustomTypeInstance();
			if (sourcingType.hasSourceReference()) {
				// The site is appended to the list returned by getFlatSources, and that list goes
				// to sourcesUpdated with 0D as second argument.
				List<ISourceData> sources = sourcingData.getFlatSources();
				sources.add(siteData);
				sourcingData.setCustomTypeInstance(sourcingType.sourcesUpdated(sources, 0D));
				addSourcingCommand = new AddPersistableCommand(commandUUID, scenario, sourcingData, persistableManager, scenarioManager, localizedMessages);
				var sourcingApiPTD = mapper.map(TableManager.getTableData(scenario.getType(), Location.class), ApiPersistableTableMetadataShort.class);
				addSourcingCommand.addChangeModel(ChangeModel.builder()
						.projectId(scenario.getProjectId())
						.scenarioId(scenario.getId())
						.type("table-data")
						.tableId(sourcingApiPTD.id)
						.build());
			}
		}
		return addSourcingCommand;
	}

	/**
	 * Creates the demand row owned by the new customer, with a fresh PeriodicDemand as its custom
	 * type. Unlike the sourcing helpers it never returns null and always carries exactly one
	 * table-data change model.
	 */
	@NotNull
	private AbstractCommand createAddDemandCommand(String commandUUID, Scenario scenario, CustomerData customerData, LocalizedMessages localizedMessages) {
		DemandData customerDemand = persistableManager.createPersistable(DemandData.class, scenario, true, true, localizedMessages);
		customerDemand.setCustomTypeInstance(new PeriodicDemand());
		customerDemand.setCustomerData(customerData);
		// A product is preset only when the scenario has exactly one. With zero or several
		// products, the demand keeps the table's default (all products).
		if (scenario.getPersistables(true, Product.class).size() == 1) {
			customerDemand.setProduct(scenario.getPersistables(true, Product.class).get(0));
		}

		AbstractCommand addDemandCommand = new AddPersistableCommand(commandUUID, scenario, customerDemand, persistableManager, scenarioManager, localizedMessages);
		// The demand table id comes from TableManager's metadata for DemandData under the scenario
		// type, mapped to the short API form to read its id.
		var demandApiPTD = mapper.map(TableManager.getTableData(scenario.getType(), DemandData.class), ApiPersistableTableMetadataShort.class);
		addDemandCommand.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId())
				.scenarioId(scenario.getId())
				.tableId(demandApiPTD.id)
				.type("table-data")
				.build());
		return addDemandCommand;
	}

	/**
	 * Creates the Location through createLocation, which also attaches it to the facility, and
	 * wraps it in an add command with two change models: a facility entry holding the facility id
	 * and a table-data entry for the location's table.
	 */
	@NotNull
	private AbstractCommand createAddLocationCommand(String commandUUID, Scenario scenario, double latitude, double longitude, LocalizedMessages localizedMessages, FacilityData<?> facilityData, @Nullable City city, @NotNull Set<String> existingLocationNames) {
		Location facilityLocation = createLocation(scenario, facilityData, latitude, longitude, localizedMessages, city, existingLocationNames);
		AbstractCommand addLocationCommand = new AddPersistableCommand(commandUUID, scenario, facilityLocation, persistableManager, scenarioManager, localizedMessages);
		// facilityData.getId() is read while the command is built, so the change model holds
		// whatever id createPersistable gave the facility.
		addLocationCommand.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId())
				.scenarioId(scenario.getId())
				.facilityId(facilityData.getId())
				.type("facility")
				.build());
		// This table id is taken from TableManager directly, using the facility's own scenario
		// type and the runtime class of the location, without the mapper used by the other
		// helpers.
		addLocationCommand.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId())
				.scenarioId(scenario.getId())
				.tableId(TableManager.getTableData(facilityData.getScenario().getType(), facilityLocation.getClass()).getId())
				.type("table-data")
				.build());
		return addLocationCommand;
	}

	/**
	 * Wraps any facility object in an AddPersistableCommand with one table-data change model. The
	 * concrete class is passed separately because the caller knows the exact table, for example
	 * DCData.class for a DC; the local name addSupplierData is used for every type.
	 */
	@NotNull
	private AbstractCommand createAddPersistableCommand(String commandUUID, Scenario scenario, FacilityData<?> facilityData, Class<? extends IPersistable> facilityDataClass, LocalizedMessages localizedMessages) {
		AbstractCommand addSupplierData = new AddPersistableCommand(commandUUID, scenario, facilityData, persistableManager, scenarioManager, localizedMessages);
		var apiPTD = mapper.map(TableManager.getTableData(scenario.getType(), facilityDataClass), ApiPersistableTableMetadataShort.class);
		addSupplierData.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId())
				.scenarioId(scenario.getId())
				.tableId(apiPTD.id)
				.type("table-data")
				.build());
		return addSupplierData;
	}

	/**
	 * Supplier variant of the sourcing update: rows must list the all-suppliers group, and the
	 * supplier is appended to a new ArrayList copied from getFlatSources, so the list returned
	 * there is not itself extended. As in the site variant, a null result means no row qualified.
	 */
	@Nullable
	private AbstractCommand createAddSourcingCommand(String commandUUID, Scenario scenario, LocalizedMessages localizedMessages, SupplierData supplierData) {
		AbstractCommand addSourcingCommand = null;
		for (SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
			if (!d.getSources().contains(scenario.getAllSuppliersGroup())) {
				continue;
			}
			// Resolution must precede getCustomTypeInstance, as in the site variant.
			customTypeManager.resolveCustomType(d.getCustomType());
			ISourcingType sourcingType = d.getCustomTypeInstance();
			if (sourcingType.hasSourceReference()) {
				List<ISourceData> sources = new ArrayList<>(d.getFlatSources());
				sources.add(supplierData);
				d.setCustomTypeInstance(sourcingType.sourcesUpdated(sources, 0D));
				// The rebuilt row is re-added through an AddPersistableCommand that reuses the
				// same commandUUID as the facility's other commands.
				addSourcingCommand = new AddPersistableCommand(commandUUID, scenario, d, persistableManager, scenarioManager, localizedMessages);
				var sourcingApiPTD = mapper.map(TableManager.getTableData(scenario.getType(), Location.class), ApiPersistableTableMetadataShort.class);
				addSourcingCommand.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId())
						.scenarioId(scenario.getId())
						.tableId(sourcingApiPTD.id)
						.type("table-data")
						.build());
			}
		}
		return addSourcingCommand;
	}

	/**
	 * Creates the Location with false as third argument, unlike the facility and demand objects;
	 * its name is set explicitly below instead.
	 */
	@NotNull
	private Location createLocation(Scenario scenario, FacilityData<?> facilityData, double latitude, double longitude, LocalizedMessages localizedMessages, @Nullable City city, Set<String> existingLocationNames) {
		Location facilityLocation = persistableManager.createPersistable(Location.class, scenario, false, true, localizedMessages);
		// With a city, country, region and city name are copied from it; without one those fields
		// stay as createPersistable left them.
		if (null != city) {
			facilityLocation.setCountry(city.getCountry().getName());
			facilityLocation.setRegion(city.getRegion());
			facilityLocation.setCityName(city.getName());
		}
		// Candidate name is the facility name, a space, then the default location name. For
		// example, a facility named "North Hub" and a default name D give "North Hub D", which
		// findName checks against the taken names.
		String name = NameGenerator.findName(String.format("%s %s", facilityData.getName(), NameGenerator.getDefaultName(facilityLocation, localizedMessages)), existingLocationNames);
		existingLocationNames.add(name); // This ensures the same name cannot be reused for other location data in the same facility creation command.
		facilityLocation.setName(name);
		// Coordinates are stored exactly as passed; no range check on latitude or longitude
		// happens here.
		facilityLocation.setLatitude(latitude);
		facilityLocation.setLongitude(longitude);
		// Links the facility to its location on the objects themselves, independent of when the
		// queued commands later run.
		facilityData.setLocation(facilityLocation);
		return facilityLocation;
	}
}
