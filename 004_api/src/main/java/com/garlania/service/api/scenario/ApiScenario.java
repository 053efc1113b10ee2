/*
 * Holds a scenario's id, owner, name, type, description, creation and view timestamps, date range
 * and project link in public fields.
 */
package com.garlania.service.api.scenario;

import com.garlania.data.scenario.ScenarioType;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates equals, hashCode and toString over every field, plus a no-argument constructor
 * and one taking all fields in declaration order.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiScenario {
    public String id;
    public Long ownerUserId;
    public String name;
    public ScenarioType type;
    public String description;
    public OffsetDateTime creationDate;
    public LocalDate startDate;
    public LocalDate endDate;
    public String creatorName;
    public Long projectId;
    public OffsetDateTime lastViewedDate;
}
