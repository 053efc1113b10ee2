/*
 * Runs scenario validation on one experiment data item's scenario, keeping only entries that
 * declare themselves relevant to that item.
 */
package com.garlania.service.business.validation;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;

public class WhenRcScenarioValidationRun extends AScenarioValidationRun {

    /**
     * Item whose scenario is validated; also handed to each entry's applicability check.
     */
    private final IExperimentData rc;

    public WhenRcScenarioValidationRun(IExperimentData rc, ExperimentManager experimentManager,
                                       PersistableManager persistableManager, CustomTypeManager customTypeManager, BusinessConfiguration businessConfiguration) {
        super(rc.getScenario(), experimentManager, persistableManager, customTypeManager, businessConfiguration);
        this.rc = rc;
    }

    @Override
    protected boolean isAppliable(AValidationEntry e) {
        // Each entry decides for itself whether it validates scenarios for this item.
        return e.whenValidateScenarioIsForRC(rc);
    }
}
