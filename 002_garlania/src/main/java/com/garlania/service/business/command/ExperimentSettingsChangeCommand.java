/*
 * Switches an experiment run configuration between two settings snapshots that the caller
 * supplies. init loads the configuration by rcId once. execute and undo then apply the new or old
 * settings to that same loaded object and save it marked as changed. getChangeModel hides models
 * flagged to skip undo and redo.
 */
package com.garlania.service.business.command;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunConfigurationDTO;

import java.util.List;

public class ExperimentSettingsChangeCommand extends AbstractCommand {

	protected final ExperimentManager experimentManager;
	protected RunConfigurationDTO newSettings;
	protected RunConfigurationDTO oldSettings;
	protected final long rcId;
	protected IExperimentData rc;
	
	
	public ExperimentSettingsChangeCommand(String commandUUID, ExperimentManager experimentManager, long rcId,RunConfigurationDTO newSettings, RunConfigurationDTO oldSettings) {
		this.experimentManager = experimentManager;
		this.rcId = rcId;
		this.commandUUID = commandUUID;
		this.newSettings = newSettings;
		this.oldSettings = oldSettings;
	}

	@Override
	public void init() {
		// This must run before execute or undo, because both of them work on the rc loaded here.
		rc = this.experimentManager.getRC(rcId);
	}

	@Override
	public void processChanges() {
	}
	
	@Override
	public void execute() {
		updateParameters(this.newSettings,rc);
		saveData(rc);
	}
	
	@Override
	public void undo() {
		updateParameters(this.oldSettings,rc);
		saveData(rc);
	}

	private void saveData(IExperimentData object) {
		// The object is marked changed before the save. The save itself is skipped when no
		// experiment manager is set.
		object.setChanged(true);
		if (experimentManager != null) {
			experimentManager.save(object);
		}
	}

	private void updateParameters(RunConfigurationDTO parametersDTO,IExperimentData object) {
		experimentManager.updateExperimentParameters(object,parametersDTO);
	}
	
	@Override
	public List<ChangeModel> getChangeModel(CommandOperation commandOperation){
		// Example: a model whose doNotSendUndoRedoChangeModels is true is returned for EXECUTE but
		// filtered out for every other operation.
		return super.getChangeModel(commandOperation).stream().filter(m-> (commandOperation == CommandOperation.EXECUTE || !m.isDoNotSendUndoRedoChangeModels())).toList();
	}

}
