/*
 * Holds one state-stack entry as two names, with Lombok accessors, value equality and a full
 * constructor.
 */
package com.garlania.service.api.experiment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of an execution's state stack: the generic state and the step, by name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiExecutionState {
    private String genericState;
    private String step;
}
