/*
 * Tracks, per process id, whether a stop has been requested, in a concurrent map that subclasses
 * set and clear.
 */
package com.garlania.service.business.processes;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AWaitingStatusProcessStorage {
    protected final ConcurrentHashMap<Long, Boolean> waitingForStop = new ConcurrentHashMap<>();

    public Boolean isWaiting(Long processId)
    {
        // Ids with no entry report false.
        return waitingForStop.getOrDefault(processId, false);
    }

    protected void setWaitingStatus(Long processId)
    {
        // putIfAbsent leaves an existing entry untouched.
        waitingForStop.putIfAbsent(processId, true);
    }

    protected void removeWaitingStatus(Long processId)
    {
        waitingForStop.remove(processId);
    }
}
