/*
 * Rectangle set by constructor arguments in field order minLon, minLat, maxLon, maxLat, stored
 * without reordering.
 */
package com.garlania.service.business.gis.primitives;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RouteChunk {

    private final double minLon;
    private final double minLat;
    private final double maxLon;
    private final double maxLat;

}
