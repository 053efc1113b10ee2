package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.service.business.legacy.eclipse.IStatus;
import com.garlania.service.business.legacy.eclipse.Status;

import java.util.List;

/**
 * Operation which can be executed, undone and redone.
 * <p>
 * Operations executed on commandStack can be undone and redone.
 * Commands translate changes to transactions. 
 * Transactions are a set of deletes, inserts, updates, unmerge, and merge operations.
 * (EXPECTATION! may be executed, redone, undone multiple times) 
 *
 */
public interface ICommand {
	
	/**
	 * Initialize command.
	 * Save current state of objects before change.
	 * # e.g. current parent, current position
	 */
	void init();
	
	/**
	 * execute command
	 * Based on state saved in {@link #init()} method operation is invoked,
	 * which change state of objects.
	 * # ex. reparent
	 */
	void execute();
	
	/**
	 * undo command
	 */
	void undo();

	/**
	 * redo command
	 */
	void redo();

	/**
	 * Validate operation before execution.
	 * Is run on init state before {@link #execute()} method execution
	 * 
	 * @param options operation to validate
	 * @return status of validation IStatus.OK means everything is fine.
	 * Other status means problems.
	 */
	default IStatus validate(CommandOperation options){
		// By default every operation passes. Override this to reject an operation before it runs.
		return Status.OK_STATUS;
	}

	/**
	 * Called at said point to process information about all changes. <br>
	 * Puts information into lists about operations that are to be executed.
	 */
	default void processChanges() {}

	/**
	 * List of objects that are to be persisted as part of this command
	 * @return list
	 */
	List<IModelObject> getToPersist();

	/**
	 * List of objects that are to be removed as part of this command
	 * @return list
	 */
	List<IModelObject> getToRemove();

	/**
	 * List of objects that are to be merged as part of this command
	 * @return list
	 */
	List<IModelObject> getToMerge();

	/**
	 * List of objects that are to be unmerged as part of this command
	 * @return list
	 */
	List<IModelObject> getToUnmerge();

	/**
	 * Is model connection invalidated because of model changes(add, updates, deletions)
	 */
	boolean needClearMapConnectionsCache();
	
	/**
	 * Checks whether its worth to merge changes to map
	 * @param object changed object
	 * @return true if the map is affected by the object
	 */
	boolean isMapAffected(Object object);
	
	/**
	 * Whether a scenario-changed notification is needed after this command runs.
	 */
	public boolean needNotifyScenarioChanged();
	
	/**
	 * When set, the change models are sent once per execution rather than repeatedly.
	 */
	public boolean needToSendChangeModelOnceWhileExecution();

}
