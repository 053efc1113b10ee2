package com.garlania.service.business.command;

/**
 * Every callback defaults to a no-op, so a listener overrides only what it needs. op tells
 * execute, undo and redo apart.
 */
public interface ICommandStackListener {
	
	/**
	 * command stack changed
	 * 
	 */
	public default void stackChanged() {
			
	}
	
	/**
	 * beginning of the command execution
	 * 
	 * @param command executed command
	 * @param op  undo, redo, execute
	 */
	public default void startExecution(ICommand command, CommandOperation op) {
		
	}

	/**
	 * end of the command execution
	 * 
	 * @param command executed command
	 * @param op  undo, redo, execute
	 */
	public default void endExecution(ICommand command, CommandOperation op) {
		
	}
}
