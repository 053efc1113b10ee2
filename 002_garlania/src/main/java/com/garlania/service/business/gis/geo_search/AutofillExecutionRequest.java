/*
 * Immutable input for one autofill run, built with the Lombok builder. It holds the locations to
 * resolve, the values the set commands and process record need, and an id used to find the run
 * when stopping it.
 */
package com.garlania.service.business.gis.geo_search;

import com.garlania.data.basic.location.Location;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AutofillExecutionRequest {

    private final List<Location> locations;
    private final String commandUUID;
    private final String tableId;
    private final String requestedUsername;
    private final Scenario scenario;
    private final LocalizedMessages localizedMessages;
    private final Long projectId;
    private final String id;
    private final LocalDateTime creationDateTime;
}
