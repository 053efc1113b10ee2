/*
 * Holds the JSON payload that announces a change to a model item: a type plus whichever project,
 * scenario, job, file and other ids apply. NON_NULL leaves unset fields out of the JSON. The
 * all-args constructor takes values in declaration order.
 */
package com.garlania.service.socket.messages;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeModelMessage {

    private String type;
    private String projectId;

    private String scenarioId;

    private String facilityId;

    private String experimentId;

    private String tableId;

    private String rcId;

    private String unitId;

    private String dashboardPageId;

    private String jobId;

    private String fileName;

    private String fileFullPath;

    private String jobType;

    private String fileType;

    /**
     * Jackson serializes this as whatever structure the object holds.
     */
    private Object customParams;
}
