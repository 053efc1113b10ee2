/*
 * Checks that a child scenario reads its parent's objects while keeping its own value changes. It
 * also checks that undo and redo restore scenario names, customers removed on the map, and product
 * rows added or deleted. Projects and empty scenarios come from ProjectFixture, imported into the
 * context, while the larger undo test uses a scenario made by SimScenarios. Entity work runs in
 * TransactionTemplate calls so that each block is committed before the next one reads.
 */
package com.garlania.project;

import static com.garlania.project.ProjectFixture.ADMIN;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.support.TransactionTemplate;

import com.garlania.AppTestBase;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.scenario.ApiScenarioUpdate;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.MapService;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.ScenarioService;
import com.garlania.service.services.UndoRedoResponse;
import com.garlania.service.services.UndoRedoService;
import com.garlania.simulation.SimScenarios;
import com.garlania.tables.ScenarioTables;

/**
 * Child scenarios over their parent's objects, and undo and redo of a scenario change.
 */
@Import(ProjectFixture.class)
class ChildScenarioAndUndoTest extends AppTestBase {

	@Autowired
	private ProjectFixture fixture;

	@Autowired
	private ScenarioService scenarioService;

	@Autowired
	private ScenarioManager scenarioManager;

	@Autowired
	private PersistableManager persistableManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UndoRedoService undoRedoService;

	@Autowired
	private IAlxMessageSource messageSource;

	@Autowired
	private TransactionTemplate transaction;

	@Autowired
	private MapService mapService;

	@Autowired
	private PersistableService persistableService;

	@Autowired
	private SimScenarios sims;

	@Test
	void aChildSeesItsParentsObjectsAndKeepsItsOwnModifications() {
		ApiProjectResponse project = fixture.openAdminProject();
		long parentId = fixture.scenario(project.id, ADMIN).id;
		LocalizedMessages messages = new LocalizedMessages(Locale.ENGLISH, messageSource);

		// The set-up is committed in this transaction, and the checks run in a second one that
		// fetches the scenario and product again by id.
		long[] ids = transaction.execute(status -> {
			Scenario parent = scenarioManager.getScenario(parentId);
			// The product is created and added in the parent scenario, so it belongs to the
			// parent.
			Product product = persistableManager.createPersistable(Product.class, parent, false, messages);
			product.setName("parent product");
			persistableManager.addPersistable(parent, product, messages);
			// The child is made from the parent and then gives the parent's product its own name,
			// without changing the product's own name.
			Scenario child = scenarioManager.add(scenarioManager.createScenario("child", parent, ScenarioType.SIM, messages,
					project.id, userManager.findByUsername(ADMIN), false));
			persistableManager.setNotUndoable(child, product, "name", "child product");
			// Only ids leave the transaction, and the entities are fetched again in the next one.
			return new long[] { child.getId(), product.getId() };
		});

		transaction.executeWithoutResult(status -> {
			Scenario child = scenarioManager.getScenario(ids[0]);
			// The product is found in the child's list by id even though its scenario is the
			// parent, as the next assertion shows.
			Product product = persistableManager.getPersistables(child, true, Product.class).stream()
					.filter(p -> p.getId() == ids[1]).findFirst().orElseThrow();
			assertThat(product.getScenario().getId()).isEqualTo(parentId);
			assertThat(product.getName()).isEqualTo("parent product");
			// Read through getValue with the child scenario, the name is the child's value, while
			// getName still returns the parent's value.
			assertThat((String) PersistableManager.getValue(child, product, "name")).isEqualTo("child product");
		});
	}

	@Test
	void undoAndRedoARenamedScenario() {
		ApiProjectResponse project = fixture.openAdminProject();
		ApiScenarioBasicResponse scenario = fixture.scenario(project.id, ADMIN);
		ApiScenarioUpdate update = new ApiScenarioUpdate();
		update.name = "renamed " + scenario.name;
		update.description = "";

		// A count of 1 right after the rename means the project and scenario set-up left no
		// undoable step for this user.
		scenarioService.updateScenario(UUID.randomUUID().toString(), scenario.id, update, ADMIN);
		assertThat(undoRedoService.getAvailableUndoRedoCounts(ADMIN).getUndoableCounts()).isEqualTo(1);

		// Undo restores the old name and moves the step to the redo side, and redo then brings the
		// new name back.
		UndoRedoResponse undone = undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);
		assertThat(scenarioService.getScenario(scenario.id).name).isEqualTo(scenario.name);
		assertThat(undone.getRedoableCounts()).isEqualTo(1);

		undoRedoService.executeRedo(UUID.randomUUID().toString(), ADMIN);
		assertThat(scenarioService.getScenario(scenario.id).name).isEqualTo(update.name);
	}

	@Test
	void undoWithNothingDoneChangesNothing() {
		fixture.openAdminProject();

		// With nothing done since the project was opened, undo must answer with zero on both sides
		// instead of failing.
		UndoRedoResponse response = undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);

		assertThat(response.getUndoableCounts()).isZero();
		assertThat(response.getRedoableCounts()).isZero();
	}

	@Test
	void aCustomerRemovedOnTheMapAndRowsAddedOrDeletedComeBackOnceThroughUndoAndRedo() {
		// Index 1 of the ids that SimScenarios.create returns is the scenario used here.
		long scenarioId = sims.create("undo")[1];
		// Text snapshot of customers and demands, taken before any change and compared after each
		// undo.
		String before = customersAndDemands(scenarioId);
		// The Munich customer is found by name prefix, and orElseThrow fails the test if the
		// scenario has none.
		long munich = transaction.execute(status -> scenarioManager.getScenario(scenarioId).getPersistables(CustomerData.class)
				.stream().filter(c -> c.getName().startsWith("Munich")).findFirst().orElseThrow().getId());

		// The snapshot covers demands too, so undo must bring back the customer with its demands,
		// custom types and parameters. The second undo, after a redo, must restore the snapshot
		// exactly, so a duplicate would show.
		mapService.removeFacilities(UUID.randomUUID().toString(), List.of(munich), Locale.ENGLISH, ADMIN);
		undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);
		assertThat(customersAndDemands(scenarioId)).isEqualTo(before);
		undoRedoService.executeRedo(UUID.randomUUID().toString(), ADMIN);
		// After the redo, neither the customer nor any demand naming it may appear.
		assertThat(customersAndDemands(scenarioId)).doesNotContain("Munich");
		undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);
		assertThat(customersAndDemands(scenarioId)).isEqualTo(before);

		// a product row is added, undone and redone; then both product rows, the demands' one
		// included, are deleted and that is undone
		persistableService.add(UUID.randomUUID().toString(), scenarioId, "Product_SIM_TO_FULL",
				ScenarioTables.view(List.of(), List.of()), Locale.ENGLISH, ADMIN);
		// The row added just above is undone and redone, so it exists again before the deletion.
		undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);
		undoRedoService.executeRedo(UUID.randomUUID().toString(), ADMIN);
		// The rows are chosen by position in the name column of the product table, with EMPTY
		// table properties.
		ApiIndexSelectionRequest rows = new ApiIndexSelectionRequest();
		rows.tableProperties = ApiTableProperties.EMPTY;
		rows.indexSelectionList = List.of(new ApiIndexColumnSelection("name", 0, 1));
		persistableService.removeByIndex(UUID.randomUUID().toString(), scenarioId, "Product_SIM_TO_FULL", rows, Locale.ENGLISH, ADMIN);
		// One undo must bring back both products and, through the demands' product, the demands,
		// so the snapshot equals the first one again.
		undoRedoService.executeUndo(UUID.randomUUID().toString(), ADMIN);
		assertThat(customersAndDemands(scenarioId)).isEqualTo(before);
		// The names are sorted so that the check does not depend on the order the scenario returns
		// them in. The added product must be named Product 2.
		List<String> products = transaction.execute(status -> scenarioManager.getScenario(scenarioId).getPersistables(Product.class)
				.stream().map(Product::getName).sorted().toList());
		assertThat(products).containsExactly("Product", "Product 2");
	}

	/** Customers and demands (product, custom type parameters) of the scenario, read in a new transaction. */
	private String customersAndDemands(long scenarioId) {
		// Both lists are sorted so that the text depends only on content. Each demand is written
		// with its customer, its product and a copy of its custom type parameters, so parameters
		// lost or changed by undo show up as a difference.
		return transaction.execute(status -> {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			return scenario.getPersistables(CustomerData.class).stream().map(c -> c.getName() + ":" + c.getCustomType().getClsName())
					.sorted().toList() + " " + scenario.getPersistables(DemandData.class).stream()
					.map(d -> d.getCustomerData().getName() + ":" + d.getProduct() + ":" + List.copyOf(d.getCustomType().getParameters()))
					.sorted().toList();
		});
	}
}
