/*
 * Passes map status updates to the registered listeners, calling the scenario or the result
 * callback depending on which publish method is used. Each call goes through the listeners in the
 * order they were added and passes the username and id unchanged.
 */
package com.garlania.service.business.notification;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MapStatusUpdateEventPublisher {

	private final List<IMapStatusUpdateEventListener> listeners = new ArrayList<>();

	public void addListener(IMapStatusUpdateEventListener listener) {
		listeners.add(listener);
	}

	public void publishScenarioEvent(String username, long scenarioId) {
		listeners.forEach(l -> l.onScenarioMapStatusUpdate(username, scenarioId));
	}

	public void publishResultEvent(String username, long rcId) {
		listeners.forEach(l -> l.onResultMapStatusUpdate(username, rcId));
	}
}
