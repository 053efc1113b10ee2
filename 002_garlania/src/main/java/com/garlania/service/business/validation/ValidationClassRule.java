package com.garlania.service.business.validation;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IStatus;

/**
 * <br>Represents a pure function that takes the scenario and the object to validate as arguments and returns a status.
 *
 */
public interface ValidationClassRule<T> {
	/**
	 * Despite the parameter name, any object of type T may be passed, together with its scenario.
	 */
	public IStatus apply(Scenario scenario, T rc);
}
