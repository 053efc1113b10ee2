/*
 * Records an edit to one project unit's name and enabled flag as an undoable command. The
 * constructor stores the target values, and init captures the unit's current name and enabled flag
 * as the undo snapshot. init also registers three change models: one for the unit, one for unit
 * conversions, and one measurement-unit model built for the unit's project with the current
 * selection. execute applies the new values and undo restores the snapshot, so init must run
 * before undo. For system units only the enabled flag changes; the name is left alone.
 */
package com.garlania.service.business.command;

import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.service.business.Constants;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.PersistableManagerUtils;

public class UnitsChangeCommand extends AbstractCommand {
    protected final ProjectUnitManager projectUnitManager;
    protected final ProjectUnit projectUnit;
    protected final boolean newEnabled;
    /**
     * Filled only by init; undo restores whatever these hold, so without init it would write false
     * and null back.
     */
    protected boolean oldEnabled;
    protected final String newName;
    protected String oldName;

    /**
     * The visibility argument becomes the new enabled flag passed to the manager.
     */
    public UnitsChangeCommand(String commandUUID, ProjectUnitManager projectUnitManager, ProjectUnit projectUnit, String name, boolean visibility) {
        this.commandUUID = commandUUID;
        this.projectUnitManager = projectUnitManager;
        this.projectUnit = projectUnit;
        this.newName = name;
        this.newEnabled = visibility;
    }

    @Override
    public void init() {
        this.oldEnabled = projectUnit.isEnabled();
        this.oldName = projectUnit.getName();
        this.addChangeModel(ChangeModel.builder()
                .type("measurement-unit")
                .unitId(projectUnit.getId())
                .build());
        this.addChangeModel(ChangeModel.builder()
                .type("measurement-unit-conversion")
                .build());

        ChangeModel changeModel = PersistableManagerUtils.createMeasurementUnitChangeModel(projectUnit.getProjectId(),
                Constants.CURRENT_SELECTION, Constants.CURRENT_SELECTION);
        this.addChangeModel(changeModel);
    }

    @Override
    public void undo() {
        // System units keep their name, but their enabled flag is still restored below.
        if (!projectUnit.isSystem()) {
            projectUnit.setName(oldName);
        }

        projectUnitManager.setUnitEnabled(projectUnit, oldEnabled);
    }

    @Override
    public void execute() {
        // The same system-unit rule as undo, so execute and undo always touch the same fields.
        if (!projectUnit.isSystem()) {
            projectUnit.setName(newName);
        }

        projectUnitManager.setUnitEnabled(projectUnit, newEnabled);
    }

    @Override
    public void processChanges() {
    }

    public ProjectUnit getProjectUnit() {
        return projectUnit;
    }
}
