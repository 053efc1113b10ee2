/*
 * A Spring application event carrying the scenario id and table id that LoadCacheRequestListener
 * hands to PersistableService.loadOntoCache.
 */
package com.garlania.service.services;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

public class LoadCacheRequest extends ApplicationEvent {
    @Getter
    private final Long scenarioId;
    @Getter
    private final String tableId;

    public LoadCacheRequest(Object source, Long scenarioId, String tableId) {
        super(source);
        this.scenarioId = scenarioId;
        this.tableId = tableId;
    }
}
