/*
 * Removes one unit conversion rule by id and adds it back on undo. init keeps the stored rule
 * object and registers a "measurement-unit-conversion" change model. undo re-adds the kept rule
 * through the manager and replaces the field with the rule it returns, so a later undo re-adds
 * that newer copy.
 */
package com.garlania.service.business.command;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Optional;

public class RemoveConversionRuleCommand extends AbstractCommand{
	
	@NotNull
	protected final ProjectUnitsConversionManager projectUnitConversionManager;
	protected final long id;
	
	private MeasurementUnitsConversionRuleGlobal rule;

	public RemoveConversionRuleCommand(String commandUUID, ProjectUnitsConversionManager projectUnitConversionManager, long id) {
		this.commandUUID = commandUUID;
		this.projectUnitConversionManager = Objects.requireNonNull(projectUnitConversionManager);
		this.id = id;
	}

	@Override
	public void init() {
		if(projectUnitConversionManager != null) {
			Optional<MeasurementUnitsConversionRuleGlobal> optionalRule = projectUnitConversionManager.findRuleById(id);
			optionalRule.ifPresent(rule -> this.rule = rule);
		}
		addChangeModel(ChangeModel.builder().type("measurement-unit-conversion").build());
	}

	@Override
	public void execute() {
		if(projectUnitConversionManager != null) {
			projectUnitConversionManager.removeConversionRule(id);
		}
	}
	
	@Override
	public void undo() {
		// Because of the existence check, a repeated undo does not add the same rule twice.
		if(projectUnitConversionManager != null && !projectUnitConversionManager.findRuleById(id).isPresent()) {
			// The currency flag comes from the unit type of the kept rule's source unit.
			boolean currency = rule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency;
			this.rule = projectUnitConversionManager.addConversionRule(rule, currency);
		}
	}

}
