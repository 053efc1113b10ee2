/*
 * Tracks subscriptions to the administration topic as "sessionId/subscriptionId" strings in a
 * concurrent set, so hasConsumers can tell whether any client is still listening.
 */
package com.garlania.service.socket.holders;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WebsocketAdministrationTopicUsersHolder {
    // Keys are "sessionId/subscriptionId" of the subscriptions to the administration topic.
    private final Set<String> wsAdminTopicConsumers = ConcurrentHashMap.newKeySet();

    public void addTopicConsumer(String sessionId, String subscriptionId) {
        // Adding the same pair twice keeps a single entry, because the set ignores duplicates.
        wsAdminTopicConsumers.add(sessionId + "/" + subscriptionId);
    }

    public void removeTopicConsumer(String sessionId, String subscriptionId) {
        wsAdminTopicConsumers.remove(sessionId + "/" + subscriptionId);
    }

    public void removeSession(String sessionId) {
        // The trailing "/" keeps the match exact: removing session "ab" drops "ab/1" but not
        // "abc/1".
        wsAdminTopicConsumers.removeIf(key -> key.startsWith(sessionId + "/"));
    }

    public boolean hasConsumers() {
        return !wsAdminTopicConsumers.isEmpty();
    }
}
