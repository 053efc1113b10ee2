/*
 * Callbacks for per-user map status changes of a scenario or a result.
 */
package com.garlania.service.business.notification;

public interface IMapStatusUpdateEventListener {

	public void onScenarioMapStatusUpdate(String username, long scenarioId);

    public void onResultMapStatusUpdate(String username, long rcId);
}
