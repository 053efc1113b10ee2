/*
 * Reads the Spring environment's active profiles once, at construction, and reports whether the
 * "local" profile is among them.
 */
package com.garlania.service.business;

import java.util.Set;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ProfileHolder {

    private final Set<String> activeProfiles;

    public ProfileHolder(Environment environment) {
        activeProfiles = Set.of(environment.getActiveProfiles());
    }

    public boolean isLocal() {
        return activeProfiles.contains("local");
    }
}
