/*
 * Getter-only view of a scenario's id, owner, project, type, name, description, dates and
 * visibility; owner id and visibility are boxed and may be null.
 */
package com.garlania.service.repository.scenario;

import com.garlania.data.scenario.ScenarioType;

import java.time.OffsetDateTime;

public interface ScenarioBasic {

    long getId();

    Long getOwnerUserId();

    long getProjectId();

    ScenarioType getType();

    String getName();

    String getDescription();

    OffsetDateTime getCreationDate();

    OffsetDateTime getLastViewedDate();

    Boolean getVisible();

}
