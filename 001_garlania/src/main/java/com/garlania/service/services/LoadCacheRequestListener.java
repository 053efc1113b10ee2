/*
 * A Spring listener that reacts to each LoadCacheRequest event by passing its scenario id and
 * table id to PersistableService.loadOntoCache. Lombok generates the constructor Spring uses to
 * inject that service.
 */
package com.garlania.service.services;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class LoadCacheRequestListener
        implements ApplicationListener<LoadCacheRequest> {

    PersistableService persistableService;

    @Override
    public void onApplicationEvent(@NotNull LoadCacheRequest event) {
        persistableService.loadOntoCache(event.getScenarioId(), event.getTableId());
    }
}
