/*
 * Spring application event that carries the removed scenario and the name of the user who
 * requested the removal, both fixed at construction and exposed through Lombok getters.
 */
package com.garlania.service.services;

import com.garlania.data.scenario.Scenario;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class ScenarioRemoveEvent extends ApplicationEvent {

    private final Scenario scenario;
    private final String requestedUsername;

    public ScenarioRemoveEvent(Object source, @NotNull Scenario scenario, @NotNull String requestedUsername) {
        super(source);
        this.scenario = scenario;
        this.requestedUsername = requestedUsername;
    }
}
