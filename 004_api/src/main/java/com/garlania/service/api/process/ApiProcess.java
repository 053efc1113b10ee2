/*
 * Describes one process for the administration list. Type and id together identify it, since ids
 * are unique only within a type. The other fields say who started it, in which project and
 * scenario, and how far it has got. Instances are built with the Lombok builder.
 */
package com.garlania.service.api.process;

import java.time.OffsetDateTime;

import com.garlania.data.experiment.ExperimentType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A long-running process shown in administration: what it is, whose and where it runs, and its
 * current step.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiProcess {

    /**
     * Kind of process
     */
    public ApiProcessType type;

    /**
     * Running, waiting ...
     */
    public ApiProcessState state;

    /**
     * Process id, unique within its type
     */
    public String id;

    /**
     * The user who started the process
     */
    public String username;

    /**
     * Boxed, like scenarioId, so null when unset.
     */
    public Long projectId;

    public Long scenarioId;

    /**
     * Display name, e.g. the scenario name
     */
    public String name;

    /**
     * Experiment type of an experiment run
     */
    public ExperimentType experimentType;

    /**
     * Current step of the process
     */
    public String step;

    /**
     * Creation time with its zone offset.
     */
    public OffsetDateTime creationDateTime;

    /**
     * Whether the process can be stopped
     */
    public boolean terminatable;
}
