/*
 * Undoable command that swaps the result-options preferences on an experiment rc. Init records the
 * current preferences for undo and registers one notification that includes the rc's project id.
 * Execute and redo apply the new preferences, and undo applies the recorded ones. Each step
 * fetches the rc anew from ExperimentManager and saves it afterwards.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IResultOptionsPreferences;
import com.garlania.data.options.ResultOptionsPreferences;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;

import org.jetbrains.annotations.NotNull;

public class ResultOptionsSettingsChangeCommand extends AbstractCommand {

    private final ExperimentManager experimentManager;
    private final Long rcId;
    private final Long scenarioId;
    private final ResultOptionsPreferences newPreferences;

    /**
     * Captured in init; it remains null when the rc does not implement IResultOptionsPreferences.
     */
    private ResultOptionsPreferences oldPreferences;

    public ResultOptionsSettingsChangeCommand(@NotNull ExperimentManager experimentManager, @NotNull Long rcId, @NotNull Long scenarioId, @NotNull ResultOptionsPreferences preferences) {
        this.experimentManager = experimentManager;
        this.rcId = rcId;
        this.scenarioId = scenarioId;
        this.newPreferences = preferences;
    }

    @Override
    public void init() {
        IExperimentData rc = experimentManager.getRC(rcId);
        // Reads through getPreferences, the counterpart of the setter used in setPreferences
        // below.
        if (rc instanceof IResultOptionsPreferences rcWithPreferences) {
            oldPreferences = rcWithPreferences.getPreferences();
        }
        // Built from the rc loaded just above, so the project id reflects the rc at init time.
        addChangeModel(ChangeModel.builder()
                .projectId(rc.getProjectId())
                .scenarioId(scenarioId)
                .rcId(rcId)
                .type("result-options-kpi-settings")
                .build());
        setNeedToSendChangeModelOnceWhileExecution();

    }


    @Override
    public void execute() {
        // The rc is looked up by id each time, so execute and undo both act on the manager's
        // current instance.
        IExperimentData rc =  setPreferences(rcId, newPreferences);
        saveData(rc);
    }

    @Override
    public void undo() {
        IExperimentData rc =  setPreferences(rcId, oldPreferences);
        saveData(rc);
    }

    @Override
    public void redo() {
        execute();
    }

    /**
     * Applies the preferences only for rcs that implement the interface and always returns the rc
     * for saving.
     */
    private IExperimentData setPreferences(Long rcId, ResultOptionsPreferences preferences) {
        IExperimentData rc = experimentManager.getRC(rcId);
        if (rc instanceof IResultOptionsPreferences rcWithPreferences) {
            rcWithPreferences.setPreferences(preferences);
        }
        return rc;
    }

    public void saveData(IExperimentData rc) {
        experimentManager.save(rc);
    }
}
