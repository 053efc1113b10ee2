package com.garlania.service.socket.holders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WebsocketAdministrationTopicUsersHolder {
    private final List<String> wsAdminTopicConsumersList = new CopyOnWriteArrayList<>();

    public void addTopicConsumer(String sessionId) {
        wsAdminTopicConsumersList.add(sessionId);
    }

    public void removeTopicConsumer(String sessionId) {
        wsAdminTopicConsumersList.remove(sessionId);
    }

    public boolean hasConsumers() {
        return !wsAdminTopicConsumersList.isEmpty();
    }
}
