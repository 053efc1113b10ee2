/*
 * Lists a scenario in a project, one object per row. A stored scenario is filled through the
 * all-arguments constructor or setters. A scenario still being imported uses the eight-argument
 * constructor, which leaves owner, description, dates, warnings and lastViewedDate null and
 * scenarioClosed false.
 */
package com.garlania.service.api.scenario;

import com.garlania.data.scenario.ScenarioType;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Scenario as listed in a project: basic properties plus its import/export and validation status.
 * An entry of a scenario still being imported has id 0 and the id of the import job.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiScenarioBasicResponse {
    /**
     * Primitive, so a row without a stored scenario carries 0 rather than null.
     */
    public long id;
    /**
     * Boxed, unlike projectId, so it may be null; the eight-argument constructor always leaves it
     * null.
     */
    public Long ownerUserId;
    public long projectId;
    public ScenarioType type;
    public String name;
    public ApiImportingExportingStatus status;
    public ApiValidationStatus validationStatus;
    /**
     * Id of the running import or export job, 0 if none
     */
    public long jobId;
    /**
     * False for a scenario that is still being imported
     */
    public boolean scenarioExist;
    public String description;
    public OffsetDateTime creationDate;
    public LocalDate startDate;
    public LocalDate endDate;
    public boolean scenarioClosed;
    /**
     * Warnings collected while the scenario was created; null if there were none. Set by the
     * service after mapping, so it has no setter for the mapper.
     */
    @Setter(AccessLevel.NONE)
    public List<String> warnings;
    public OffsetDateTime lastViewedDate;

    /**
     * Builds an import placeholder row from what is known before the scenario exists. As the class
     * comment says, callers pass id 0, the import job's id as jobId and false for scenarioExist.
     */
    public ApiScenarioBasicResponse(long id, long projectId, ScenarioType type, String name,
                                    ApiImportingExportingStatus status, ApiValidationStatus validationStatus,
                                    long jobId, boolean scenarioExist) {
        this.id = id;
        this.projectId = projectId;
        this.type = type;
        this.name = name;
        this.status = status;
        this.validationStatus = validationStatus;
        this.jobId = jobId;
        this.scenarioExist = scenarioExist;
    }
}
