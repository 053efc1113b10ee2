/*
 * Request body holding scenario ids; only the implicit no-argument constructor exists.
 */
package com.garlania.service.api.project;

import java.util.Collection;

public class ApiProjectScenarioIdsRequest {
    public Collection<Long> scenarioIds;
}
