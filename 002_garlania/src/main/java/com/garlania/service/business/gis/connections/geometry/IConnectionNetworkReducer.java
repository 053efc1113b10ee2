/*
 * Contract for reducing a list of flat coordinate polylines to a smaller list.
 */
package com.garlania.service.business.gis.connections.geometry;

import java.util.List;

public interface IConnectionNetworkReducer {

    List<float[]> reduce(List<float[]> connections);
}
