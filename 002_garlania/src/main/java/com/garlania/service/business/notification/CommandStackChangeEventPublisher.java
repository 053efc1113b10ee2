/*
 * Sends a username to each registered command-stack listener, one after another in the order they
 * were added; publishEvent only delegates to notifyListeners. A listener added twice is called
 * twice, and a listener that throws stops the remaining calls.
 */
package com.garlania.service.business.notification;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CommandStackChangeEventPublisher {

    private final List<ICommandStackChangeEvent> listeners = new ArrayList<>();

    public void addListener(ICommandStackChangeEvent listener) {
    	listeners.add(listener);
    }

    public void notifyListeners(String username) {
        for (ICommandStackChangeEvent listener : listeners) {
        	listener.handleEvent(username);
        }
    }

    public void publishEvent(String username) {
        notifyListeners(username);
    }

}
