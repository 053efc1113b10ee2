/*
 * Map link between two locations with a straight flag and a filter-request test.
 */
package com.garlania.service.business.gis.connections;

import com.garlania.data.basic.location.Location;
import com.garlania.service.api.map.ApiFilterRequest;

public interface Connection {
    boolean isStraight();
    Location getFromLocation();
    Location getToLocation();
    boolean matchesFilterRequest(ApiFilterRequest filterRequest);
}
