/*
 * Applies an edit to one unit conversion rule, found by id, through the conversion manager, and
 * reverts it on undo. init must run first: it copies the rule's current units and coefficients
 * into the old fields, and it registers a "measurement-unit-conversion" change model. After that,
 * execute and undo each make a single updateConversionRule call, with the new values and the old
 * values respectively.
 */
package com.garlania.service.business.command;

import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;

import java.util.Optional;

public class ConversionsChangeCommand extends AbstractCommand {

	protected final ProjectUnitsConversionManager projectUnitConversionManager;
	protected final long id;
	protected final long newUnitFrom;
	protected final long newUnitTo;
	protected final double newAmountFrom;
	protected final double newAmountTo;
	
	/**
	 * These are set only by init, and only when findRuleById finds the rule. undo passes them back
	 * exactly as stored.
	 */
	protected long oldUnitFrom;
	protected long oldUnitTo;
	protected double oldAmountFrom;
	protected double oldAmountTo;
	
	public ConversionsChangeCommand(String commandUUID, ProjectUnitsConversionManager projectUnitConversionManager, long id, long unitFrom, long unitTo, double amountFrom, double amountTo) {
		this.commandUUID = commandUUID;
		this.projectUnitConversionManager = projectUnitConversionManager;
		this.id = id;
		this.newUnitFrom = unitFrom;
		this.newUnitTo = unitTo;
		this.newAmountFrom = amountFrom;
		this.newAmountTo = amountTo;
	}

	@Override
	public void init() {
		if(projectUnitConversionManager != null) {
			Optional<MeasurementUnitsConversionRuleGlobal> optionalRule = projectUnitConversionManager.findRuleById(id);
			optionalRule.ifPresent(rule -> {
				oldUnitFrom = rule.getUnitFrom().getId();
				oldUnitTo = rule.getUnitTo().getId();
				oldAmountFrom = rule.getCoefficientFrom();
				oldAmountTo = rule.getCoefficientTo();
			});
		}
		addChangeModel(ChangeModel.builder().type("measurement-unit-conversion").build());
	}

	@Override
	public void undo() {
		// The manager takes its arguments in the order unit-from, amount-from, unit-to, amount-to.
		// The constructor takes them in a different order: both units first, then both amounts.
		this.projectUnitConversionManager.updateConversionRule(id, oldUnitFrom, oldAmountFrom, oldUnitTo, oldAmountTo);
	}

	@Override
	public void processChanges() {
	}

	@Override
	public void execute() {
		this.projectUnitConversionManager.updateConversionRule(id, newUnitFrom, newAmountFrom, newUnitTo, newAmountTo);
	}

}
