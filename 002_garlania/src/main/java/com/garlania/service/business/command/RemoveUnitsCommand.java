/*
 * Removes a project unit by id on execute and saves the kept unit back on undo. init keeps the
 * unit found by id and registers two change models: one for the unit, carrying its id, and one for
 * conversions. The constructor marks the command to send its change models once during execution.
 */
package com.garlania.service.business.command;

import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.service.business.project_units.ProjectUnitManager;

import java.util.Optional;

public class RemoveUnitsCommand extends AbstractCommand {
	
	protected final ProjectUnitManager projectUnitManager;
	protected long unitId;
	
	private ProjectUnit projectUnit; 

	public RemoveUnitsCommand(String commandUUID, ProjectUnitManager projectUnitManager, long unitId) {
		this.commandUUID = commandUUID;
		this.projectUnitManager = projectUnitManager;
		this.unitId = unitId;
		setNeedToSendChangeModelOnceWhileExecution();
	}

	@Override
	public void init() {
		if(projectUnitManager != null) {
			Optional<ProjectUnit> optionalProjectUnit = projectUnitManager.findUnitById(unitId);
			// The unit is kept only when the manager finds it. Undo and processChanges use this
			// kept reference.
			optionalProjectUnit.ifPresent(unit -> this.projectUnit = unit);
		}
		addChangeModel(ChangeModel.builder().type("measurement-unit").unitId(unitId).build());
		addChangeModel(ChangeModel.builder().type("measurement-unit-conversion").build());
	}

	@Override
	public void undo() {
		// Because of the existence check, a repeated undo saves the unit only once.
		if(projectUnitManager != null && !projectUnitManager.findUnitById(unitId).isPresent()) {
			projectUnitManager.saveUnit(this.projectUnit);
		}
	}

	@Override
	public void execute() {
		if(projectUnitManager != null) {
			projectUnitManager.removeUnit(unitId);
		}
	}
	
	@Override
	public void processChanges() {
	    // A unit found by init is queued for merging.
	    if(this.projectUnit != null) {
		toMerge.add(projectUnit);
	    } else {
		unmergeable.add(projectUnit);
	    }
	}

	public ProjectUnit getProjectUnit() {
		return projectUnit;
	}

	
}
