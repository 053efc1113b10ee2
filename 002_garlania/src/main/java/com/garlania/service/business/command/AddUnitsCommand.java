/*
 * Command that saves a project unit through ProjectUnitManager and removes it on undo by the
 * stored id. init registers two change models, one for units and one for conversions. execute
 * stamps each of them with the new unit id.
 */
package com.garlania.service.business.command;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.service.business.project_units.ProjectUnitManager;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public class AddUnitsCommand extends AbstractCommand {
	@NotNull
	protected final ProjectUnitManager projectUnitManager;

	protected final ProjectUnit projectUnit;
	
	/**
	 * Zero until the first save; after that it holds the manager-assigned id.
	 */
	protected long unitId;
	
	/**
	 * Creates command to add a project unit.
	 * 
	 * @param commandUUID               command uuid
	 * @param projectUnitManager        unit manager
	 * @param projectUnit               unit to add
	 */
	public AddUnitsCommand(String commandUUID, ProjectUnitManager projectUnitManager, ProjectUnit projectUnit) {
		this.commandUUID = commandUUID;
		this.projectUnitManager = Objects.requireNonNull(projectUnitManager);
		this.projectUnit = projectUnit;
	}

	@Override
	public void init() {
		addChangeModel(ChangeModel.builder().type("measurement-unit").build());
		addChangeModel(ChangeModel.builder().type("measurement-unit-conversion").build());
	}

	/**
	 * Executes this command.
	 */
	@Override
	public void execute() {
		// If the unit still exists under the stored id, execute does nothing. After an undo the
		// lookup fails, so the unit is saved again and the change models receive the fresh id.
		if (!projectUnitManager.findUnitById(this.unitId).isPresent()) {
			this.unitId = projectUnitManager.saveUnit(this.projectUnit).getId();
			getChangeModel(CommandOperation.EXECUTE).forEach(model -> model.setUnitId(this.unitId));
		}
	}
	
	/**
	 * Undoes this command.
	 */
	@Override
	public void undo() {
		projectUnitManager.removeUnit(this.unitId);
	}

	@Override
	public void processChanges() {
		// Units that implement IPersistable are queued for merging, and all others are listed as
		// unmergeable.
		if (this.projectUnit instanceof IPersistable) {
			toMerge.add(this.projectUnit);			
		} else {
			unmergeable.add(this.projectUnit);
		}
	}

	/**
	 * getter for project unit
	 * @return projectUnit
	 */
	public ProjectUnit getProjectUnit() {
		return this.projectUnit;
	}
}
