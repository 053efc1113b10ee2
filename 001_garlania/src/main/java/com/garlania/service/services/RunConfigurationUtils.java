/*
 * Maps a run configuration's experiment type to the API class that represents that kind of
 * configuration. The switch covers each supported type, and any other value raises an
 * UnimplementedException that names the type.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.api.experiment.ApiCTORC;
import com.garlania.service.api.experiment.ApiComparisonRC;
import com.garlania.service.api.experiment.ApiCostToServeRc;
import com.garlania.service.api.experiment.ApiCustomRC;
import com.garlania.service.api.experiment.ApiGfaRunConfiguration;
import com.garlania.service.api.experiment.ApiGfaWithRoadsRunConfiguration;
import com.garlania.service.api.experiment.ApiLastMileOptimizationRunConfiguration;
import com.garlania.service.api.experiment.ApiNORC;
import com.garlania.service.api.experiment.ApiRARC;
import com.garlania.service.api.experiment.ApiSSRC;
import com.garlania.service.api.experiment.ApiSimulationRunConfiguration;
import com.garlania.service.api.experiment.ApiTORC;
import com.garlania.service.api.experiment.ApiVariationRC;
import com.garlania.service.exception.ManagerException;

public class RunConfigurationUtils {

    /**
     * Example: a configuration of type SAFETY_STOCK yields ApiSSRC.class; the result is a Class
     * object, not an instance.
     */
    public static Class<?> getApiRcClass(IExperimentData rc) {
        return switch (rc.getType()) {
            case GFA -> ApiGfaRunConfiguration.class;
            case GFA_WITH_ROADS -> ApiGfaWithRoadsRunConfiguration.class;
            case NETWORK_OPTIMIZATION -> ApiNORC.class;
            case VEHICLE_ROUTING_PROBLEM -> ApiTORC.class;
            case CAPACITATED_VEHICLE_ROUTING_PROBLEM -> ApiCTORC.class;
            case SIMULATION -> ApiSimulationRunConfiguration.class;
            case VARIATION -> ApiVariationRC.class;
            case COMPARISON -> ApiComparisonRC.class;
            case SAFETY_STOCK -> ApiSSRC.class;
            case RISK_ANALYSIS -> ApiRARC.class;
            case CUSTOM -> ApiCustomRC.class;
            case LAST_MILE_OPTIMIZATION -> ApiLastMileOptimizationRunConfiguration.class;
            case COST_TO_SERVE -> ApiCostToServeRc.class;
            // Types without a case here land in this branch and throw.
            default -> throw new ManagerException.UnimplementedException("Unsupported experiment type: " + rc.getType());
        };
    }

    /**
     * The private constructor keeps the class from being instantiated; it offers only a static
     * method.
     */
    private RunConfigurationUtils() {
    }
}
