/*
 * Mutable holder for one change: a type string, optional ids, file and job details, custom
 * parameters and a send flag. Lombok generates accessors, a builder, both constructors, and equals
 * and hashCode over every field.
 */
package com.garlania.service.business.command;

import com.garlania.service.business.command.custom_params.CustomParams;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeModel {
    private String type;
    private Long projectId;

    private Long scenarioId;
    private Long facilityId;
    private Long experimentId;
    private String tableId;
    private Long rcId;
    private Long unitId;
    private Long dashboardPageId;
    private Long jobId;
    private String fileName;
    private String fileFullPath;
    private String fileType;
    private String jobType;
    private String layoutId;

    private CustomParams customParams;
    @JsonIgnore
    private boolean doNotSendUndoRedoChangeModels;
}
