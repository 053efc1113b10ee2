/*
 * Describes one experiment execution: its type, the executing thread's name, the rcId and scenario
 * ids, a running flag and a stack of execution states. Lombok generates accessors, equals and
 * hashCode, a builder, and both an empty and an all-fields constructor.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.experiment.ExperimentType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiExecutionMeta {
    private ExperimentType experimentType;
    private String executionThreadName;
    private Long rcId;
    private Long scenarioId;
    private Boolean running;
    private List<ApiExecutionState> stateStack;

}
