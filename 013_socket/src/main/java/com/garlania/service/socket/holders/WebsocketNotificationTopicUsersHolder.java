/*
 * Maps lower-cased usernames to the value recorded at subscription, so lookups ignore case:
 * "Alice" and "alice" share one entry.
 */
package com.garlania.service.socket.holders;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WebsocketNotificationTopicUsersHolder {
    private final Map<String, String> wsUsernameUserIdMap = new ConcurrentHashMap<>();



    /**
     * Returns the live map, so callers see and can change the holder's contents.
     */
    public Map<String, String> getWsUsernameUserIdMap() {
        return wsUsernameUserIdMap;
    }

    public String getWsUsername(String username) {
        return wsUsernameUserIdMap.getOrDefault(getLowercaseUsername(username), "");
    }

    public void appendWsUsername(String username, String sessionId) {
        wsUsernameUserIdMap.put(getLowercaseUsername(username), sessionId);
    }

    public void removeByWsUsername(String wsUsername) {
        // This matches on values rather than keys and removes only the first entry whose value
        // equals the argument.
        wsUsernameUserIdMap.values().remove(wsUsername);
    }

    private String getLowercaseUsername(String username) {
        return Optional.ofNullable(username).map(String::toLowerCase).orElse(null);
    }

}
