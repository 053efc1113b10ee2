/*
 * Sends a scenario id to each registered cache-invalidation listener, one after another in the
 * order they were added. A listener added later does not see earlier events, and a listener that
 * throws stops the calls to the rest.
 */
package com.garlania.service.business.notification;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CacheInvalidateEventPublisher {

	private final List<ICacheInvalidateEventListener> listeners = new ArrayList<>();

	public void addListener(ICacheInvalidateEventListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners(long scenarioId) {
		for (ICacheInvalidateEventListener listener : listeners) {
			listener.invalidateCache(scenarioId);
		}
	}

	public void publishEvent(long scenarioId) {
		notifyListeners(scenarioId);
	}

}
