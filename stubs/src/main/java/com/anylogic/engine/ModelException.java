// Stand-in for the outside simulation engine: an error the model reports while it runs.
package com.anylogic.engine;

/**
 * Thrown by Agent.error; the engine ends the run in state ERROR.
 */
public class ModelException extends RuntimeException {

	public ModelException(String message) {
		super(message);
	}
}
