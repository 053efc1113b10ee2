/*
 * Reports a run's outcome as four strings, built with the Lombok builder or filled field by field
 * through the no-argument constructor and setters.
 */
package com.garlania.service.api.experiment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the last run of an experiment ended: a title, a message, a description and the view the
 * client should open.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiRunStatusDetails {
    private String title;
    private String message;
    private String description;
    private String targetView;
}
