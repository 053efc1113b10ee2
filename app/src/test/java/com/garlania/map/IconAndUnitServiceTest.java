/*
 * Checks project icons and project measurement units against a fresh project made by MapTestData.
 * The icon tests read the in-use flag per facility type, add a factory icon and try to remove an
 * unknown one. The unit tests add weight units through addUnit, give one a conversion to the
 * default weight unit, refuse a name clash and undo a change of default unit. Each test builds its
 * own project, so units and icons do not carry over between tests.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.garlania.AppTestBase;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.service.api.icon.ApiIcon;
import com.garlania.service.api.unit.ApiConversionRule;
import com.garlania.service.api.unit.ApiUnitConversionRuleRequest;
import com.garlania.service.api.unit.ApiUnitInfo;
import com.garlania.service.api.unit.ApiUnitRequest;
import com.garlania.service.api.unit.ApiUnitUpdateRequest;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.IconService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;
import com.garlania.service.services.UndoRedoService;
import com.garlania.service.services.UnitService;

/**
 * Project icons (default icons, the in-use check of the database) and project units with their
 * conversion rules.
 */
class IconAndUnitServiceTest extends AppTestBase {

	@Autowired
	private IconService iconService;
	@Autowired
	private UnitService unitService;
	@Autowired
	private UndoRedoService undoRedoService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ScenarioService scenarioService;

	/**
	 * Only wraps the two services. Nothing is created until project() or germanScenario() is
	 * called on the result.
	 */
	private MapTestData data() {
		return new MapTestData(projectService, scenarioService);
	}

	@Test
	void defaultIconsAreUsedByTheFacilitiesThatShowThem() {
		MapTestData data = data();
		long projectId = data.project();
		// The scenario is made for its facilities: its DC and customers are what the in-use flags
		// below are expected to reflect.
		data.germanScenario(projectId);

		// Collectors.toMap throws on a duplicate key, so this also requires exactly one icon per
		// facility type before the new one is added.
		Map<FacilityType, Boolean> used = iconService.getIcons(projectId).stream()
				.collect(Collectors.toMap(i -> i.type, i -> i.isUsing));
		assertThat(used).containsEntry(FacilityType.DC, true).containsEntry(FacilityType.CUSTOMER, true)
				.containsEntry(FacilityType.FACTORY, false);

		// A factory icon with only its red component set. The scenario has no factory, so the icon
		// comes back not in use, yet it is listed by id among the project's factory icons.
		ApiIcon icon = new ApiIcon();
		icon.type = FacilityType.FACTORY;
		icon.red = 200;
		icon.projectId = projectId;
		ApiIcon added = iconService.add(icon);
		assertThat(added.isUsing).isFalse();
		assertThat(iconService.getIcons(FacilityType.FACTORY, projectId)).extracting(i -> i.id).contains(added.id);
	}

	@Test
	void anUnknownIconCannotBeRemoved() {
		// An id of -1 is not expected to exist, so removing it must end in a runtime exception.
		assertThatThrownBy(() -> iconService.remove(-1L, MapTestData.USER)).isInstanceOf(RuntimeException.class);
	}

	@Test
	void aNewUnitConvertsToTheDefaultUnitOfItsType() {
		long projectId = data().project();
		ApiUnitInfo crate = addUnit(projectId, "crate");
		ApiUnitInfo kg = unitService.getDefaultUnit(MeasurementUnitType.Weight, projectId);

		// One crate equals 12 of the default weight unit. ApiUnitInfo holds ids as strings, so
		// they are parsed to Long for the request.
		ApiUnitConversionRuleRequest rule = new ApiUnitConversionRuleRequest();
		rule.unitFrom = Long.valueOf(crate.id);
		rule.amountFrom = 1.0;
		rule.unitTo = Long.valueOf(kg.id);
		rule.amountTo = 12.0;
		rule.projectId = projectId;
		unitService.addConversion(UUID.randomUUID().toString(), rule, MapTestData.USER);

		assertThat(unitService.getProjectUnits(projectId)).extracting(u -> u.name).contains("crate");
		// Rules are rendered as target id and amount, so kg.id + " 12.0" matches only the 1-to-12
		// rule, and contains leaves the derived rules unchecked.
		assertThat(unitService.getProjectUnitsConversions(projectId))
				// the rule to kg, and the rules to the other weight units derived from it
				.filteredOn(c -> crate.id.equals(c.unitFrom))
				.extracting(c -> c.unitTo + " " + c.amountTo)
				.contains(kg.id + " 12.0");
	}

	@Test
	void aUnitCannotTakeTheNameOfAnotherOfItsType() {
		long projectId = data().project();
		addUnit(projectId, "crate");
		ApiUnitInfo box = addUnit(projectId, "box");
		// Renames box to the name already held by crate, a unit of the same Weight type, which
		// must be refused with a ConflictException.
		ApiUnitUpdateRequest rename = new ApiUnitUpdateRequest();
		rename.name = "crate";
		rename.isEnabled = true;

		assertThatThrownBy(() -> unitService.update(UUID.randomUUID().toString(), Long.parseLong(box.id), rename,
				Locale.ENGLISH, MapTestData.USER)).isInstanceOf(ManagerException.ConflictException.class);
	}

	@Test
	void undoingANewDefaultUnitMakesTheOldOneTheDefaultAgain() {
		long projectId = data().project();
		// The old default is read before anything changes so that the result of the undo can be
		// compared with it.
		ApiUnitInfo kg = unitService.getDefaultUnit(MeasurementUnitType.Weight, projectId);
		ApiUnitInfo crate = addUnit(projectId, "crate");
		unitService.setDefaultUnit(UUID.randomUUID().toString(), Long.parseLong(crate.id), MapTestData.USER);
		assertThat(unitService.getDefaultUnit(MeasurementUnitType.Weight, projectId).id).isEqualTo(crate.id);

		// Only the last step is undone, and the test expects that step to be the switch of default
		// unit.
		undoRedoService.executeUndo(UUID.randomUUID().toString(), MapTestData.USER);

		assertThat(unitService.getDefaultUnit(MeasurementUnitType.Weight, projectId).id).isEqualTo(kg.id);
	}

	/**
	 * Every unit is created as a Weight unit, so the units of one test share a type and its
	 * default unit. A new random command id is sent with each call.
	 */
	private ApiUnitInfo addUnit(long projectId, String name) {
		ApiUnitRequest request = new ApiUnitRequest();
		request.name = name;
		request.type = MeasurementUnitType.Weight;
		request.projectId = projectId;
		return unitService.add(UUID.randomUUID().toString(), request, Locale.ENGLISH, MapTestData.USER);
	}
}
