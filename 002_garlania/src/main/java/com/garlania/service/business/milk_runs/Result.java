package com.garlania.service.business.milk_runs;

import com.garlania.data.experiment.lmo.LastMileFirstSolutionStrategy;
import com.google.ortools.constraintsolver.Assignment;
import com.google.ortools.constraintsolver.IntVar;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of a routing solver run.
 * The solutionFound field tells you if the solver has found a solution; if not, solutionNotFoundReason tells why.
 */
@Builder
@Data
public class Result {

    private Task task;
    private Assignment solution;
    private boolean solutionFound;
    private SolutionNotFoundReason solutionNotFoundReason;
    private LastMileFirstSolutionStrategy firstSolutionStrategy;

    /**
     * Gets the value of the required variable.
     * If a solution is set, the value is taken from the solution, otherwise the variable's own value is used.
     *
     * @param intVar The intVar to get the value of
     * @return The value of the intVar
     */
    public long getVarValue(@NotNull final IntVar intVar) {
        // Throws if intVar is null; only isVarBound accepts null.
        return Optional.ofNullable(solution)
                .map(s -> s.value(intVar))
                .orElseGet(intVar::value);
    }

    /**
     * If a solution is set, returns whether it contains the variable; otherwise returns true if and only if
     * the variable is bound. That is, its domain is a singleton.
     *
     * @param intVar The intVar to tests
     * @return <code>true</code> if it's bound, else <code>false</code>
     */
    public boolean isVarBound(@Nullable final IntVar intVar) {
        // A null variable counts as unbound instead of throwing.
        if (null == intVar) {
            return false;
        }
        return Optional.ofNullable(solution)
                .map(s -> s.contains(intVar))
                .orElseGet(intVar::bound);
    }

    /**
     * Returns 0 when no solution was found. Otherwise it reads the objective from the solution,
     * or, when no solution is stored, from the routing model's cost variable, so task must then be
     * non-null.
     */
    public long getObjectiveValue() {

        return solutionFound
                ? Optional.ofNullable(solution)
                .map(Assignment::objectiveValue)
                .orElseGet(() -> task.getRouting().costVar().value())
                : 0L;
    }

    public enum SolutionNotFoundReason{
        INFEASIBLE, TIMEOUT, NO_VEHICLES, NO_ORDERS;
    }
}
