/*
 * Tests the expression dialog on the objective members of a new network optimization scenario
 * through DialogService. The dialog is opened on the expression cell of the first member by name,
 * and its terms table is read. One term's coefficient is changed and the dialog is closed with
 * saving. The member's stored expression is then read back through PersistableService. A second
 * test checks that the options list reports the total count of expressions, not the page size.
 */
package com.garlania.results;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.garlania.AppTestBase;
import com.garlania.data.project.table.SortOrder;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.DialogService;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;
import com.garlania.tables.ScenarioTables;

/**
 * The expression dialog (LinearExpressionService, reached through the dialog service) on the
 * objective members a network optimization scenario starts with: each is one default cost, with
 * coefficient -1 for a cost.
 */
class ObjectiveExpressionDialogTest extends AppTestBase {

	/**
	 * The table of objective members that both the dialog and the read-back use.
	 */
	private static final String MEMBERS = "ObjectiveMember_NO_FULL";
	/**
	 * Sorting by name ascending makes "the first member" the same row on every read.
	 */
	private static final ApiTablePropertiesRequest BY_NAME = ScenarioTables.view(List.of(), List.of(new ApiTableProperties.Sort("name", SortOrder.ASC)));

	@Autowired
	private ProjectService projects;
	@Autowired
	private ScenarioService scenarios;
	@Autowired
	private PersistableService persistables;
	@Autowired
	private DialogService dialogs;

	@Test
	void aTermOfAnObjectiveMemberIsReadAndItsCoefficientChanged() {
		long scenarioId = ScenarioTables.scenario(projects, scenarios, ScenarioType.NO);
		// The first member starts as coefficient -1 on CarryingCost, written as "-CarryingCost".
		assertThat(expression(scenarioId)).isEqualTo("-CarryingCost");

		var dialog = dialogs.openDialog(scenarioId, MEMBERS, selection("expression"), ScenarioTables.LOCALE, ScenarioTables.USER);
		// The first dialog property names the table of terms inside the dialog.
		String terms = dialog.properties.get(0).id;
		var rows = dialogs.getTableData(dialog.id, terms, 0, 10, ScenarioTables.view(List.of(), List.of()), ScenarioTables.LOCALE, ScenarioTables.USER);
		assertThat(rows.entityList).singleElement().satisfies(r -> {
			assertThat(r.getProperty("coeff").value).isEqualTo(-1.0);
			assertThat(((ApiIdNameObject) r.getProperty("var").value).getName()).isEqualTo("CarryingCost");
		});

		ApiIndexSelectionValueRequest coeff = selection("coeff");
		// The cell update uses empty table properties instead of the by-name view, and sets the
		// coefficient to 2.5.
		coeff.tableProperties = ApiTableProperties.EMPTY;
		coeff.value = 2.5;
		dialogs.updateTableSet(ScenarioTables.uuid(), dialog.id, terms, coeff, ScenarioTables.LOCALE, ScenarioTables.USER);
		// Closing with true keeps the change. The expression is then written as
		// "2.5*CarryingCost", with the coefficient made explicit.
		dialogs.closeDialog(dialog.id, true, ScenarioTables.LOCALE, ScenarioTables.USER);
		assertThat(expression(scenarioId)).isEqualTo("2.5*CarryingCost");
		// Once closed, the dialog id is no longer known, so reading its table fails.
		assertThatThrownBy(() -> dialogs.getTableData(dialog.id, terms, 0, 10, ScenarioTables.view(List.of(), List.of()), ScenarioTables.LOCALE, ScenarioTables.USER))
				.isInstanceOf(ManagerException.ElementNotFoundException.class);
	}

	@Test
	void theExpressionOptionsCountAllExpressionsNotOnlyThoseOfOnePage() {
		long scenarioId = ScenarioTables.scenario(projects, scenarios, ScenarioType.NO);
		var dialog = dialogs.openDialog(scenarioId, MEMBERS, selection("expression"), ScenarioTables.LOCALE, ScenarioTables.USER);
		var all = dialogs.options(dialog.id, "expression", "", 0, 100, ScenarioTables.LOCALE);
		var firstPage = dialogs.options(dialog.id, "expression", "", 0, 1, ScenarioTables.LOCALE);
		assertThat(all.list).hasSizeGreaterThan(1);
		assertThat(firstPage.list).hasSize(1);
		// size holds the total number of expressions: a page of one item still reports the full
		// count.
		assertThat(firstPage.size).isEqualTo(all.list.size());
	}

	/** The expression of the first objective member by name. */
	private Object expression(long scenarioId) {
		// Reads a single row, the first by name, and returns its raw expression value.
		return persistables.data(scenarioId, MEMBERS, 0, 1, BY_NAME, ScenarioTables.LOCALE).entityList.get(0).getProperty("expression").value;
	}

	private static ApiIndexSelectionValueRequest selection(String column) {
		ApiIndexSelectionValueRequest request = new ApiIndexSelectionValueRequest();
		request.tableProperties = BY_NAME.tableProperties;
		// A single selection on the given column, with both index values 0.
		request.indexSelectionList = List.of(new ApiIndexColumnSelection(column, 0, 0));
		return request;
	}
}
