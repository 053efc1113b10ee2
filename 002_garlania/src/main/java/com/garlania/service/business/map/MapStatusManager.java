/*
 * Keeps the latest map status for each id and user in memory, in two separate concurrent maps: one
 * for scenarios and one for results, so the same numeric id can hold a different status in each.
 * Setters overwrite any earlier status for the key and, when asked, publish an update event for
 * that user and id. Getters return null until a status has been set for the pair.
 */
package com.garlania.service.business.map;

import com.garlania.service.business.notification.MapStatusUpdateEventPublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class MapStatusManager {
    private final Map<StatusKey, MapStatus> statuses;
    private final Map<StatusKey, MapStatus> resultStatuses;
    private final MapStatusUpdateEventPublisher statusUpdateEventPublisher;

    public MapStatusManager(MapStatusUpdateEventPublisher statusUpdateEventPublisher) {
        this.statusUpdateEventPublisher = statusUpdateEventPublisher;
        statuses = new ConcurrentHashMap<>();
        resultStatuses = new ConcurrentHashMap<>();
    }

    public MapStatus getMapStatusFromScenario(long scenarioId, String requestedUsername) {
        var key = new StatusKey(scenarioId, requestedUsername);
        return statuses.get(key);
    }

    public MapStatus getMapStatusFromResult(long rcId, String requestedUsername) {
        var key = new StatusKey(rcId, requestedUsername);
        return resultStatuses.get(key);
    }

    public void setMapStatusForScenario(MapStatus status, long scenarioId, String requestedUsername, boolean notify) {
        var key = new StatusKey(scenarioId, requestedUsername);
        statuses.put(key, status);
        // Publishing follows the put, so a listener that reads the status back gets the new value
        // unless another set has replaced it in the meantime.
        if (notify) {
            statusUpdateEventPublisher.publishScenarioEvent(key.username, key.id);
        }
    }

    public void setMapStatusForResult(MapStatus status, long rcId, String requestedUsername, boolean notify) {
        var key = new StatusKey(rcId, requestedUsername);
        resultStatuses.put(key, status);
        if (notify) {
            statusUpdateEventPublisher.publishResultEvent(key.username, key.id);
        }
    }

    /**
     * Record equality compares both id and username, so repeated calls with the same pair reach
     * the same map entry.
     */
    private record StatusKey(long id, String username) {}
}
