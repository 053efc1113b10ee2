/*
 * Listener for scenario events. Only handleEvent must be implemented; the scenario, rc and
 * change-model callbacks do nothing by default, so an implementer overrides just the ones it
 * needs.
 */
package com.garlania.service.business.notification;

import com.garlania.service.business.command.ChangeModel;

import java.util.List;

public interface IScenarioUpdateEventListener {

	public void handleEvent(long scenarioId, String requestedUsername);

	default public void handleScenarioNotificationEvent(long scenarioId, String requestedUsername) {};
	
	default public void handleRcNotificationEvent(long rcId, String requestedUsername) {};
	
	default public void handleChangeModels(List<ChangeModel> changeModels, String requestedUsername) {};
	
}
