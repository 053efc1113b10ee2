/*
 * Sends an rcId to each registered map-paths listener, one after another in the order they were
 * added. Duplicate listeners are not filtered out, and events published before a listener
 * registers are not replayed.
 */
package com.garlania.service.business.notification;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MapPathsRequestEventPublisher {

    private final List<IMapPathsRequestEventListener> listeners = new ArrayList<>();

    public void addListener(IMapPathsRequestEventListener listener) {
        listeners.add(listener);
    }

    public void publishEvent(long rcId) {
        for (IMapPathsRequestEventListener listener : listeners) {
            listener.requestMapPaths(rcId);
        }
    }
}
