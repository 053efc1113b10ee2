package com.garlania.service.business;

import com.garlania.service.api.scenario.ApiImportingExportingStatus;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Class containing the information about import or export details of scenario
 */
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
public class ImportExportResultsDetailsDTO {

    /** Connected user name **/
    private String username;

    /** Scenario name to be processed or already processed **/
    private String scenarioName;

    /** Project id **/
    private long projectId;

    /** Scenario id **/
    private Long scenarioId;

    /** Importing exporting status **/
    private ApiImportingExportingStatus importingExportingStatus;

    /** Scenario already exists or not **/
    private boolean existing;

    /** Import or export date **/
    public LocalDateTime creationDateTime;
    
    /**
     * Constructor without scenario id
     * @param username connected user
     * @param scenarioName scenario name
     * @param projectId project id
     * @param importingExportingStatus status
     */
    public ImportExportResultsDetailsDTO(String username, String scenarioName, long projectId, ApiImportingExportingStatus importingExportingStatus) {
    	// The builder and all-args constructor set only what is passed; these constructors also
    	// fill existing and the timestamp.
    	this.username = username;
    	this.scenarioName = scenarioName;
    	this.projectId = projectId;
    	this.importingExportingStatus = importingExportingStatus;
    	this.existing = false;
    	// Part of the generated equals, so two otherwise equal DTOs created at different moments
    	// are not equal.
    	this.creationDateTime = LocalDateTime.now();
    }

    /**
     * Constructor with scenario id
     * @param username connected user
     * @param scenarioName scenario name
     * @param projectId project id
     * @param scenarioId scenario id
     * @param importingExportingStatus status
     */
    public ImportExportResultsDetailsDTO(String username, String scenarioName, long projectId, Long scenarioId, ApiImportingExportingStatus importingExportingStatus) {
    	// Same as the constructor above but also sets scenarioId, which otherwise stays null.
    	this.username = username;
    	this.scenarioName = scenarioName;
    	this.projectId = projectId;
    	this.scenarioId = scenarioId;
    	this.importingExportingStatus = importingExportingStatus;
    	this.existing = false;
    	this.creationDateTime = LocalDateTime.now();
    }
}
