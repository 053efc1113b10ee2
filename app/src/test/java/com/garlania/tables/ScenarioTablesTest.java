/*
 * Drives the same services the controllers call and checks the results they give back. Each test
 * starts from a new scenario, fills tables through add and setName, and reads them back through
 * page. Counts are often taken before and after a change, because a new scenario may already hold
 * rows. Other tests open the id selection dialog of a product group's list and run the facility
 * and demand generators. They also place facilities on the map, save a network structure layout,
 * and check that an unknown table or scenario is refused.
 */
package com.garlania.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;

import com.garlania.AppTestBase;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiIdNameDefaultObject;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.api.generator.ApiDemandGeneratorDialog;
import com.garlania.service.api.generator.ApiFacilityGeneratorDialog;
import com.garlania.service.api.generator.ApiFacilityGeneratorType;
import com.garlania.service.api.structure.ApiStructureLayout;
import com.garlania.service.api.structure.ApiStructureLayoutNode;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.data.project.table.SortOrder;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.presentation.structure.NetworkStructureService;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.DialogService;
import com.garlania.service.services.MapService;
import com.garlania.service.services.PersistableGeneratorService;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;
import com.garlania.service.services.TableService;
import com.garlania.validation.ValidationScenarios;

import alx_model.Customer;

/**
 * Scenario tables, id selection dialogs, generators and the network structure, through the
 * services the controllers call.
 */
class ScenarioTablesTest extends AppTestBase {

	/**
	 * Table ids as the services expect them; each names one table of a scenario.
	 */
	private static final String PRODUCTS = "Product_NO_FULL";
	private static final String GROUPS = "ProductGroup_GFA_NO_SIM_TO_FULL";

	@Autowired ProjectService projects;
	@Autowired ScenarioService scenarios;
	@Autowired TableService tables;
	@Autowired PersistableService persistables;
	@Autowired DialogService dialogs;
	@Autowired PersistableGeneratorService generators;
	@Autowired NetworkStructureService structure;
	@Autowired MapService map;
	@Autowired ApplicationContext context;

	/**
	 * Each call builds a separate project, so rows added in one test never show up in another.
	 */
	private long scenario() {
		return ScenarioTables.scenario(projects, scenarios, ScenarioType.NO);
	}

	/**
	 * Appends one row with default values; the empty view means no filter or sort is applied to
	 * the request.
	 */
	private void add(long scenarioId, String tableId) {
		persistables.add(ScenarioTables.uuid(), scenarioId, tableId, ScenarioTables.view(List.of(), List.of()),
			ScenarioTables.LOCALE, ScenarioTables.USER);
	}

	/**
	 * Writes name into the single cell of the "name" column at the given row, since the range
	 * starts and ends at row; with EMPTY properties the index counts rows in unfiltered order.
	 */
	private void setName(long scenarioId, String tableId, int row, String name) {
		ApiIndexSelectionValueRequest edit = new ApiIndexSelectionValueRequest();
		edit.tableProperties = ApiTableProperties.EMPTY;
		edit.indexSelectionList = List.of(new ApiIndexColumnSelection("name", row, row));
		edit.value = name;
		persistables.updateByIndex(ScenarioTables.uuid(), scenarioId, tableId, edit, ScenarioTables.LOCALE, ScenarioTables.USER);
	}

	/**
	 * Reads the first ten rows sorted by name, highest first; a null filter means no filter,
	 * otherwise only rows whose name matches the text are kept.
	 */
	private ApiTableData page(long scenarioId, String tableId, String filter) {
		List<ApiTableProperties.PropertyValue> filters = filter == null ? List.of() : List.of(new ApiTableProperties.PropertyValue("name", filter));
		return persistables.data(scenarioId, tableId, 0, 10,
			ScenarioTables.view(filters, List.of(new ApiTableProperties.Sort("name", SortOrder.DESC))), ScenarioTables.LOCALE);
	}

	private static Object name(ApiClassData row) {
		return row.getProperty("name").value;
	}

	@Test
	void productsAreAddedEditedReadSortedAndFilteredAndDeleted() {
		long scenarioId = scenario();
		// Counting the rows already present keeps the later checks true however many rows the
		// scenario starts with.
		long before = page(scenarioId, PRODUCTS, null).totalEntityCount;
		add(scenarioId, PRODUCTS);
		add(scenarioId, PRODUCTS);
		// a new row comes first in the default order
		setName(scenarioId, PRODUCTS, (int) before, "zz Apple");
		setName(scenarioId, PRODUCTS, (int) before + 1, "zz Pear");

		ApiTableData sorted = page(scenarioId, PRODUCTS, null);
		assertEquals(before + 2, sorted.totalEntityCount);
		// Sorting names highest first puts the "zz" names ahead of other names, with "zz Pear"
		// before "zz Apple".
		assertEquals(List.of("zz Pear", "zz Apple"), sorted.entityList.subList(0, 2).stream().map(ScenarioTablesTest::name).toList());
		ApiTableData filtered = page(scenarioId, PRODUCTS, "zz App");
		// "zz App" matches only the "zz Apple" row, so the total drops from before+2 to 1.
		assertEquals(1, filtered.totalEntityCount);

		ApiIndexSelectionRequest remove = new ApiIndexSelectionRequest();
		remove.tableProperties = ApiTableProperties.EMPTY;
		// Deletes whatever row sits at index 0 in unfiltered order; the test checks only that the
		// total falls by one.
		remove.indexSelectionList = List.of(new ApiIndexColumnSelection("name", 0, 0));
		persistables.removeByIndex(ScenarioTables.uuid(), scenarioId, PRODUCTS, remove, ScenarioTables.LOCALE, ScenarioTables.USER);
		assertEquals(before + 1, page(scenarioId, PRODUCTS, null).totalEntityCount);
	}

	@Test
	void everyTableOfTheScenarioTypeListsAndAddsRows() {
		long scenarioId = scenario();
		// Lists every table of the scenario and keeps those whose id starts with one of the six
		// prefixes; each kept table must grow after one add, and its id is the message if it does
		// not.
		tables.tables(scenarioId).stream()
			.filter(t -> t.id.startsWith("DCData") || t.id.startsWith("CustomerData") || t.id.startsWith("Location")
				|| t.id.startsWith("DemandData") || t.id.startsWith("PathData") || t.id.startsWith("VehicleType"))
			.forEach(t -> {
				long before = page(scenarioId, t.id, null).totalEntityCount;
				add(scenarioId, t.id);
				assertTrue(page(scenarioId, t.id, null).totalEntityCount > before, t.id);
			});
	}

	@Test
	void idSelectionDialogMarksTheProductsOfTheGroup() {
		long scenarioId = scenario();
		add(scenarioId, PRODUCTS);
		long products = page(scenarioId, PRODUCTS, null).totalEntityCount;
		ApiClassMetadata dialog = groupProductsDialog(scenarioId);
		// The dialog's first property names the table inside the dialog that holds the products.
		String internal = dialog.properties.get(0).id;
		ApiTableData rows = dialogs.getTableData(dialog.id, internal, 0, 10, ScenarioTables.view(List.of(), List.of()),
			ScenarioTables.LOCALE, ScenarioTables.USER);
		// The dialog lists every product of the scenario, so its total must equal the product
		// table's total.
		assertEquals(products, rows.totalEntityCount);
		// The first listed product is not marked as included in the new group.
		assertEquals(false, rows.entityList.get(0).getProperty("included").value);
	}

	@Test
	void idSelectionDialogReportsAllRowsOnLaterPages() {
		long scenarioId = scenario();
		add(scenarioId, PRODUCTS);
		add(scenarioId, PRODUCTS);
		long products = page(scenarioId, PRODUCTS, null).totalEntityCount;
		ApiClassMetadata dialog = groupProductsDialog(scenarioId);
		String internal = dialog.properties.get(0).id;
		// The first page, with a page size of 1, is read before the second one.
		dialogs.getTableData(dialog.id, internal, 0, 1, ScenarioTables.view(List.of(), List.of()),
			ScenarioTables.LOCALE, ScenarioTables.USER);
		ApiTableData second = dialogs.getTableData(dialog.id, internal, 1, 1, ScenarioTables.view(List.of(), List.of()),
			ScenarioTables.LOCALE, ScenarioTables.USER);
		assertEquals(1, second.entityList.size());
		// With two products and a page size of 1, the second page holds one row but still reports
		// a total of 2.
		assertEquals(products, second.totalEntityCount);
	}

	/** Adds a product group and opens the id selection dialog of its product list. */
	private ApiClassMetadata groupProductsDialog(long scenarioId) {
		add(scenarioId, GROUPS);
		ApiIndexSelectionRequest selection = new ApiIndexSelectionRequest();
		selection.tableProperties = ApiTableProperties.EMPTY;
		selection.indexSelectionList = List.of(new ApiIndexColumnSelection("list", 0, 0));
		return dialogs.openDialog(scenarioId, GROUPS, selection, ScenarioTables.LOCALE, ScenarioTables.USER);
	}

	@Test
	void facilityGeneratorAddsTheDcsItsDialogOffers() {
		long scenarioId = scenario();
		ApiFacilityGeneratorDialog dialog = generators.getFacilityDialog(scenarioId, ApiFacilityGeneratorType.DCS);
		// The number asked of the generator is the number of DC rows checked afterwards.
		dialog.objectsAmount = 2;
		dialog.minPopulation = 0;
		dialog.createCountryGroups = false;
		assertTrue(generators.generateFacility(dialog, ScenarioTables.USER, ScenarioTables.uuid(), ScenarioTables.LOCALE).success);
		assertEquals(2, persistables.data(scenarioId, "DCData_NO_FULL", 0, 10, ScenarioTables.view(List.of(), List.of()),
			ScenarioTables.LOCALE).totalEntityCount);
	}

	@Test
	void generatedCustomersAreTypedWithAPlaceholderDemandAndTheDemandDialogOffersThem() {
		ValidationScenarios validation = new ValidationScenarios(context);
		long scenarioId = validation.empty(ScenarioType.NO);
		// The project is opened over HTTP before the scenario's products are added and the
		// generators run.
		open(HttpMethod.GET, "/open/project/open?projectId=" + validation.projectId(scenarioId), null, String.class);
		validation.scenarios().product(scenarioId, "P1");
		validation.scenarios().product(scenarioId, "P2");
		ApiFacilityGeneratorDialog customers = generators.getFacilityDialog(scenarioId, ApiFacilityGeneratorType.CUSTOMERS);
		customers.objectsAmount = 3;
		customers.minPopulation = 0;
		customers.createCountryGroups = false;
		assertTrue(generators.generateFacility(customers, ScenarioTables.USER, ScenarioTables.uuid(), ScenarioTables.LOCALE).success);

		ApiDemandGeneratorDialog dialog = generators.getDemandDialog(scenarioId, ScenarioTables.LOCALE);
		List<String> offered = dialog.customers.stream().map(ApiIdNameObject::getName).toList();
		// The callback must return a value, so it ends with null.
		validation.scenarios().inScenario(scenarioId, s -> {
			assertEquals(3, s.getCustomers().size());
			s.getCustomers().forEach(c -> assertTrue(offered.contains(c.getName()), c.getName()));
			s.getCustomers().forEach(c -> assertEquals(Customer.class, c.getCustomTypeClass()));
			assertEquals(3, s.getDemandDatas().size());
			// Every generated demand points at the all-products group rather than at P1 or P2.
			s.getDemandDatas().forEach(d -> assertEquals(s.getAllProductsGroup(), d.getProduct()));
			assertEquals(s.getProducts().size(), dialog.products.size());
			return null;
		});
		assertFalse(dialog.timePeriods.isEmpty());
		// The demand types are cast to read isDefault; the default one must be PeriodicDemand.
		assertEquals(PeriodicDemand.class.getName(),
			dialog.demandTypes.stream().filter(t -> ((ApiIdNameDefaultObject) t).isDefault).findFirst().orElseThrow().id);

		// no type or name errors: what a placeholder demand lacks is named after its parameter
		validation.validate(scenarioId);
		// Set.copyOf drops duplicates, so the same four messages raised by each of the three
		// demands count once, and the set must hold exactly those four.
		assertEquals(Set.of("Source is not defined.", "Site is not defined.", "Period is not defined.", "Quantity is not defined."),
			Set.copyOf(get("/open/experiments/validation-errors?scenarioId=" + scenarioId).findValuesAsText("message")));
	}

	@Test
	void customersAndSuppliersAddedOnTheMapOrAsRowsGetTheDefaultIconOfTheirKind() {
		ValidationScenarios validation = new ValidationScenarios(context);
		long scenarioId = validation.empty(ScenarioType.SIM);
		open(HttpMethod.GET, "/open/project/open?projectId=" + validation.projectId(scenarioId), null, String.class);
		// One customer and one supplier are placed on the map, and one customer row is added
		// through the table, which makes three facilities.
		map.addFacility(ScenarioTables.uuid(), scenarioId, FacilityType.CUSTOMER, 52.5, 13.4, ScenarioTables.LOCALE, ScenarioTables.USER);
		map.addFacility(ScenarioTables.uuid(), scenarioId, FacilityType.SUPPLIER, 53.6, 10, ScenarioTables.LOCALE, ScenarioTables.USER);
		add(scenarioId, "CustomerData_GFA_NO_SIM_TO_FULL");
		validation.scenarios().inScenario(scenarioId, s -> {
			IconManager icons = context.getBean(IconManager.class);
			@SuppressWarnings("rawtypes")
			List<FacilityData> added = s.getPersistables(FacilityData.class);
			assertEquals(3, added.size());
			// Each facility's icon must equal the default icon for its type in the project; the
			// facility name is the failure message.
			added.forEach(f -> assertEquals(icons.getDefaultIcon(f.getFacilityType(), s.getProjectId()).getId(), f.getIcon().getId(), f.getName()));
			return null;
		});
		validation.validate(scenarioId, ExperimentType.SIMULATION);
		// Validation for simulation must raise no missing-icon message.
		assertFalse(get("/open/experiments/validation-errors?scenarioId=" + scenarioId).findValuesAsText("message").contains("Icon is not defined."));
	}

	@Test
	void structureShowsTheFacilitiesAndKeepsItsLayout() {
		long scenarioId = scenario();
		add(scenarioId, "DCData_NO_FULL");
		add(scenarioId, "CustomerData_GFA_NO_SIM_TO_FULL");
		// Empty lists in every slot apply no filter, so both added facilities get a label.
		ApiFilterRequest all = new ApiFilterRequest(List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
		assertEquals(2, structure.getFacilityLabels(scenarioId, all).size());

		ApiStructureLayout layout = new ApiStructureLayout();
		layout.setId("layout-" + scenarioId);
		// The graph id is the scenario id as text, and the layout id is built from it as well.
		layout.setGraphId(String.valueOf(scenarioId));
		ApiStructureLayoutNode node = new ApiStructureLayoutNode();
		node.setId("n1");
		node.setX(3);
		node.setY(4);
		layout.setNodePositionList(List.of(node));
		structure.saveLayout(layout, ScenarioTables.USER);
		// The saved x of 3 must come back when the layout is read by its id.
		assertEquals(3, structure.getLayout(layout.getId()).getNodePositionList().get(0).getX());
	}

	@Test
	void unknownTableOrScenarioIsRefused() {
		long scenarioId = scenario();
		assertThrows(RuntimeException.class, () -> page(scenarioId, "NoSuchTable_FULL", null));
		// A negative scenario id is not found, so listing its tables throws
		// ElementNotFoundException.
		assertThrows(ManagerException.ElementNotFoundException.class, () -> tables.tables(-1));
	}
}
