/*
 * Immutable record bundling a path's data with its transportation time and distance.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.simulation.path.PathData;

public record PathInfo(long transportationTime, long distance, PathData pathData) {
}
