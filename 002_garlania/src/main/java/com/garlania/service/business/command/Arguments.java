package com.garlania.service.business.command;

import java.util.Optional;
import java.util.function.Function;

/**
 * The class provides a conditional status saving with possibility to make special validation
 */
public final class Arguments<D, U> {
	
	/**
	 * The arguments that will be used when executing the command
	 */
	private volatile D doArgs;
	
	/**
	 * The arguments that will be used when undoing the command
	 */
	private volatile U undoArgs;
	
	private Arguments(D doArgs, U undoArgs) {
		this.doArgs = doArgs;
		this.undoArgs = undoArgs;
	}
	
	/**
	 * Creates arguments for the command execution
	 * @param <D> arguments for do() method
	 * @param <U> arguments for undo() method
	 * @param doArgs arguments for do() method
	 * @return new {@link Arguments} instance
	 */
	public static <D, U> Arguments<D, U> toDo(D doArgs) {
		// A null doArgs makes the first runDo throw.
		return new Arguments<>(doArgs, null);
	}
	
	/**
	 * Executes the function if these arguments are not done yet
	 * @param function function to execute, returns the arguments for undo
	 * @throws IllegalStateException if these arguments are already done
	 */
	public void runDo(Function<D, U> function) {
		if (this.doArgs != null) {
			// If the function returns null, both sides become null and every later runDo or
			// runUndo throws.
			this.undoArgs = function.apply(this.doArgs);
			// doArgs is cleared only after the function returns, so a function that throws leaves
			// the state unchanged for a retry.
			this.doArgs = null;
		} else {
			throw new IllegalStateException("The command is done. Expect to undo");
		}
	}
	
	/**
	 * Executes the function if these arguments are not undone yet
	 * @param function function to execute, returns the arguments for do
	 * @throws IllegalStateException if these arguments are not done yet
	 */
	public void runUndo(Function<U, D> function) {
		if (this.undoArgs != null) {
			this.doArgs = function.apply(this.undoArgs);
			this.undoArgs = null;
		} else {
			throw new IllegalStateException("The command is undone. Expect to do");
		}
	}
	
	/**
	 * Provides access to the Optional <b>undoArgs</b> so we can make lightweight validation while performing command
	 * @return undoArgs object 
	 */
	public Optional<U> ifDone() {
		// This is empty while not done. It is also empty if the do function returned null.
		return Optional.ofNullable(this.undoArgs);
	}

}
