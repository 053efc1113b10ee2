/*
 * Immutable result of one autofill run, built through Lombok's builder: the request, the GisPoint
 * found per Location, and error and termination flags with a terminator string.
 */
package com.garlania.service.business.gis.geo_search;

import com.garlania.data.basic.location.Location;
import com.garlania.service.business.gis.search.GisPoint;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class AutofillExecutionResponse {

    private final AutofillExecutionRequest request;
    private final Map<Location, GisPoint> gisPoints;
    private final boolean isError;
    private final boolean isTerminated;
    private final String terminator;
}
