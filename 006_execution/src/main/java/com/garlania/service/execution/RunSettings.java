/*
 * Immutable options chosen for one run: the user's settings and which scenario warnings,
 * feasibility check and validation steps to skip.
 */
package com.garlania.service.execution;

import com.garlania.data.auth.UserSettings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunSettings {
    private final UserSettings userSettings;
    private final boolean skipScenarioWarnings;
    private final boolean skipFeasibilityCheck;
    private final boolean skipValidation;
    private final boolean needValidateRcOnly;

    /**
     * This four-argument form always leaves needValidateRcOnly false; setting it true needs the
     * all-arguments constructor Lombok generates.
     */
    public RunSettings(UserSettings userSettings,
                       boolean skipScenarioWarnings,
                       boolean skipFeasibilityCheck,
                       boolean skipValidation) {

        this.userSettings = userSettings;
        this.skipScenarioWarnings = skipScenarioWarnings;
        this.skipFeasibilityCheck = skipFeasibilityCheck;
        this.skipValidation = skipValidation;

        this.needValidateRcOnly = false;
    }
}
