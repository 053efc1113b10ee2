/*
 * Scenario-level rule that adapts the two-argument class rule to a one-argument apply and ignores
 * the object argument.
 */
package com.garlania.service.business.validation;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IStatus;

public interface ValidationScenarioRule extends ValidationClassRule<Scenario> {
    IStatus apply(Scenario scenario);

    @Override
    default IStatus apply(Scenario scenario, Scenario object) {
        return this.apply(scenario);
    }
}
