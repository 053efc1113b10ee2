/*
 * Pairs a Distance with a float array of route coordinates, held as passed.
 */
package com.garlania.service.business.gis.primitives;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Route {

    private final Distance distance;
    private final float[] coordinates;

}
