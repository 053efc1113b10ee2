/*
 * Receives a range of Long values each time a batch of routes loads.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.util.Pair;

public interface IRoutesProgressListener {

    void onRoutesBatchLoaded(final Pair<Long, Long> batchRange);

}
