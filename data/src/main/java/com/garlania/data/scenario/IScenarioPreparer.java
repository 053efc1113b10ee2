/*
 * Declares the single step that readies a loaded scenario for use.
 */
package com.garlania.data.scenario;

/**
 * Makes a loaded scenario ready for use: resolves its custom types and sets up its unit converter.
 */
public interface IScenarioPreparer {

	void prepareScenario(Scenario scenario);
}
