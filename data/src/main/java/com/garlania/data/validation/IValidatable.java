/*
 * Lets validation reach the scenario an object belongs to.
 */
package com.garlania.data.validation;

import com.garlania.data.scenario.Scenario;

/**
 * An object validated in the context of its scenario.
 */
public interface IValidatable {

	Scenario getScenario();
}
