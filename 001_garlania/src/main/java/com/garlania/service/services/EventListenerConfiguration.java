/*
 * Wires the event publishers to the services that react to them, all inside the constructor of a
 * Spring configuration class, so the listeners are registered once, when the context creates this
 * bean. Scenario update events reset validation and rc results and forward notifications and
 * change models. Cache invalidations go to the connection manager's invalidateScenario. Command
 * stack, map status and map path events each become a notification call. No listener is kept in a
 * field; the anonymous classes and method references capture the constructor parameters.
 */
package com.garlania.service.services;

import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.gis.connections.ConnectionManager;
import com.garlania.service.business.notification.CacheInvalidateEventPublisher;
import com.garlania.service.business.notification.CommandStackChangeEventPublisher;
import com.garlania.service.business.notification.IMapStatusUpdateEventListener;
import com.garlania.service.business.notification.IScenarioUpdateEventListener;
import com.garlania.service.business.notification.MapPathsRequestEventPublisher;
import com.garlania.service.business.notification.MapStatusUpdateEventPublisher;
import com.garlania.service.business.notification.ScenarioUpdateEventPublisher;
import com.garlania.service.services.notifications.NotificationService;

import java.util.List;

import org.springframework.context.annotation.Configuration;

/**
 * Registers the services that act on the command stack's and the map's events with their
 * publishers: an edit resets the validation results of its scenario or run configuration and
 * clears the scenario's map connections, and the clients get the change messages.
 */
@Configuration
public class EventListenerConfiguration {

    public EventListenerConfiguration(final ScenarioUpdateEventPublisher scenarioUpdateEventPublisher,
                                      final CacheInvalidateEventPublisher cacheInvalidateEventPublisher,
                                      final CommandStackChangeEventPublisher commandStackChangeEventPublisher,
                                      final MapStatusUpdateEventPublisher mapStatusUpdateEventPublisher,
                                      final MapPathsRequestEventPublisher mapPathsRequestEventPublisher,
                                      final ValidationService validationService,
                                      final ExperimentService experimentService,
                                      final NotificationService notificationService,
                                      final ConnectionManager connectionManager) {
        scenarioUpdateEventPublisher.addListener(new IScenarioUpdateEventListener() {
            @Override
            public void handleEvent(long scenarioId, String requestedUsername) {
                // The scenario's validation result is reset before the rc results of the
                // experiment service. Each service is asked to leave the result alone while a
                // validation runs.
                validationService.resetScenarioResultIfValidationIsNotRunning(scenarioId, requestedUsername);
                experimentService.resetRcResultIfValidationIsNotRunning(scenarioId, requestedUsername);
            }

            @Override
            public void handleScenarioNotificationEvent(long scenarioId, String requestedUsername) {
                notificationService.sendScenarioNotificationMessage(scenarioId, requestedUsername);
            }

            @Override
            public void handleRcNotificationEvent(long rcId, String requestedUsername) {
                // Unlike the scenario case, an rc event only resets that rc's validation result
                // and sends no notification message.
                validationService.resetRcResultIfValidationIsNotRunning(rcId, requestedUsername);
            }

            @Override
            public void handleChangeModels(List<ChangeModel> changeModels, String requestedUsername) {
                notificationService.sendChangeModels(changeModels, requestedUsername);
            }
        });
        cacheInvalidateEventPublisher.addListener(connectionManager::invalidateScenario);
        commandStackChangeEventPublisher.addListener(notificationService::sendStackChangedNotificationMessage);
        // Map status events tell scenario maps from result maps: the second method passes an rc id
        // instead of a scenario id, and in both the username comes first, unlike in the scenario
        // listener.
        mapStatusUpdateEventPublisher.addListener(new IMapStatusUpdateEventListener() {
            @Override
            public void onScenarioMapStatusUpdate(String username, long scenarioId) {
                notificationService.sendScenarioMapStatusNotificationMessage(username, scenarioId);
            }

            @Override
            public void onResultMapStatusUpdate(String username, long rcId) {
                notificationService.sendResultMapStatusNotificationMessage(username, rcId);
            }
        });
        // Path requests go straight to the notification service, as do command stack changes
        // above.
        mapPathsRequestEventPublisher.addListener(notificationService::sendPathsNotificationMessage);
    }
}
