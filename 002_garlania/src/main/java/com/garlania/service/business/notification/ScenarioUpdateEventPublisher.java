/*
 * Sends four kinds of scenario events to the registered listeners, one after another in the order
 * they were added. Only publishEvent, through notifyListeners, reaches the abstract handleEvent.
 * The other publish methods reach callbacks that do nothing by default, so listeners that don't
 * override them ignore those events.
 */
package com.garlania.service.business.notification;

import com.garlania.service.business.command.ChangeModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScenarioUpdateEventPublisher {

	private final List<IScenarioUpdateEventListener> listeners = new ArrayList<>();

	public void addListener(IScenarioUpdateEventListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners(long scenarioId, String requestUsername) {
		for (IScenarioUpdateEventListener listener : listeners) {
			listener.handleEvent(scenarioId, requestUsername);
		}
	}

	public void publishEvent(long scenarioId, String requestedUsername) {
		notifyListeners(scenarioId, requestedUsername);
	}

	public void publishScenarioNotificationEvent(long scenarioId, String requestedUsername) {
		for (IScenarioUpdateEventListener listener : listeners) {
			listener.handleScenarioNotificationEvent(scenarioId, requestedUsername);
		}
	}

	/**
	 * Every listener receives the same list instance, so a change one listener makes to it is seen
	 * by the listeners called after it.
	 */
	public void publishChangeModels(List<ChangeModel> changeModels, String requestedUsername) {
		for (IScenarioUpdateEventListener listener : listeners) {
			listener.handleChangeModels(changeModels, requestedUsername);
		}
	}

	public void publishRCNotificationEvent(long rcId, String requestedUsername) {
		for (IScenarioUpdateEventListener listener : listeners) {
			listener.handleRcNotificationEvent(rcId, requestedUsername);
		}
	}
}
