/*
 * Undoable command that replaces the result-compare preferences on an experiment rc. Init reads
 * the current preferences as the undo value and registers one change notification that carries the
 * rc's project id. Execute and redo write the new preferences, and undo writes the saved old ones.
 * Each step reloads the rc through ExperimentManager and saves it.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IResultComparePreferences;
import com.garlania.data.options.ResultComparePreferences;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;

import org.jetbrains.annotations.NotNull;

public class ResultCompareSettingsChangeCommand extends AbstractCommand {

    private final ExperimentManager experimentManager;
    private final Long rcId;
    private final Long scenarioId;
    private final ResultComparePreferences newPreferences;
    /**
     * Set only in init, so undo depends on init having run; it stays null if the rc lacks compare
     * preferences.
     */
    private ResultComparePreferences oldPreferences;

    public ResultCompareSettingsChangeCommand(@NotNull ExperimentManager experimentManager, @NotNull Long rcId, @NotNull Long scenarioId, @NotNull ResultComparePreferences preferences) {
        this.experimentManager = experimentManager;
        this.rcId = rcId;
        this.scenarioId = scenarioId;
        this.newPreferences = preferences;
    }

    @Override
    public void init() {
        IExperimentData rc = experimentManager.getRC(rcId);
        // Only rcs that implement IResultComparePreferences have preferences to remember; for any
        // other rc, oldPreferences is left unset.
        if (rc instanceof IResultComparePreferences rcWithPreferences) {
            oldPreferences = rcWithPreferences.getComparePreferences();
        }
        // Unlike the KPI commands, this notification also carries the project id taken from the
        // loaded rc.
        addChangeModel(ChangeModel.builder()
                .projectId(rc.getProjectId())
                .scenarioId(scenarioId)
                .rcId(rcId)
                .type("result-options-kpi-compare")
                .build());
        setNeedToSendChangeModelOnceWhileExecution();

    }

    @Override
    public void execute() {
        // Reloads the rc on every run instead of caching it, then saves whatever the manager
        // returns.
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
     * Sets the preferences only when the rc implements the interface; otherwise it returns the rc
     * unchanged, and it is still saved.
     */
    private IExperimentData setPreferences(Long rcId, ResultComparePreferences preferences) {
        IExperimentData rc = experimentManager.getRC(rcId);
        if (rc instanceof IResultComparePreferences rcWithPreferences) {
            rcWithPreferences.setComparePreferences(preferences);
        }
        return rc;
    }

    public void saveData(IExperimentData rc) {
        experimentManager.save(rc);
    }
}
