/*
 * Spring application event that tells listeners a project is being removed. It carries the project
 * and the publishing source.
 */
package com.garlania.service.services;

import com.garlania.data.Project;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

public class ProjectRemoveEvent extends ApplicationEvent {
    /**
     * Lombok generates getProject for listeners.
     */
    @Getter
    private final Project project;

    public ProjectRemoveEvent(final Object source, @NotNull final Project project) {
        super(source);
        this.project = project;
    }
}
