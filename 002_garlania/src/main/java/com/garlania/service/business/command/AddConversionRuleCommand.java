/*
 * Command that adds a measurement unit conversion rule through ProjectUnitsConversionManager and
 * removes it on undo by the id it stored. init registers one change model for conversion rules.
 * execute must run before undo, because the id is only set there.
 */
package com.garlania.service.business.command;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public class AddConversionRuleCommand extends AbstractCommand {
	@NotNull
	protected final ProjectUnitsConversionManager projectUnitConversionManager;

	protected final MeasurementUnitsConversionRuleGlobal rule;
	
	/**
	 * Id returned by the manager when the rule is added; zero until execute runs.
	 */
	private long id;
	
	/**
	 * Creates command to add a measurement units conversion rule.
	 * 
	 * @param commandUUID                  command uuid
	 * @param projectUnitConversionManager conversion rule manager
	 * @param rule                         conversion rule to add
	 */
	public AddConversionRuleCommand(String commandUUID, ProjectUnitsConversionManager projectUnitConversionManager,
									MeasurementUnitsConversionRuleGlobal rule) {
		this.commandUUID = commandUUID;
		this.projectUnitConversionManager = Objects.requireNonNull(projectUnitConversionManager);
		this.rule = rule;
	}

	@Override
	public void init() {
		addChangeModel(ChangeModel.builder().type("measurement-unit-conversion").build());
	}

	@Override
	public void execute() {
		// The flag depends only on the source unit's type; the target unit is not checked.
		boolean currency = rule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency;
		id = projectUnitConversionManager.addConversionRule(rule, currency).getId();
	}

	@Override
	public void undo() {
		projectUnitConversionManager.removeConversionRule(id);
	}

}
