package com.garlania.service.business.validation;

import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.business.validation.processcontrol.ValidationProcessInfo;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Enumeration of the possible data validation statuses
 */
public interface IValidationState {

    /**
     * States without indicators return an immutable empty list rather than null. Outdated,
     * HasErrors and HasWarnings override this through their Lombok getters.
     */
    default List<IIndicator<?>> getIndicators() {
        return Collections.emptyList();
    }

    /**
     * The concrete type that indicates, validation was performed for this data and it is valid
     */
    class Ok implements IValidationState {
        /**
         * This is the only instance because the constructor is private, so Ok states can be
         * compared by reference.
         */
        private static final Ok INSTANCE = new Ok();

        private Ok() {
        }
    }

    /**
     * Returns an instance of the successful state result
     *
     * @return state {@link Ok}
     */
    static Ok ok() {
        return Ok.INSTANCE;
    }

    /**
     * The concrete type that indicates no validation data
     */
    class NoResult implements IValidationState {
        private static final NoResult INSTANCE = new NoResult();

        private NoResult() {
        }
    }

    /**
     * @return state {@link NoResult}
     */
    static NoResult noResult() {
        return NoResult.INSTANCE;
    }

    /**
     * The concrete type that indicates that a validation is in progress
     */
    class InProgress implements IValidationState {
        /**
         * Each call to inProgress() returns its own instance, so a value set here belongs to
         * that state only.
         */
        private ValidationProcessInfo processInfo;

        private InProgress() {
        }

        public void setProcessInfo(ValidationProcessInfo processInfo) {
            this.processInfo = processInfo;
        }

        public ValidationProcessInfo getProcessInfo() {
            return this.processInfo;
        }
    }

    /**
     * @return state {@link InProgress}
     */
    static InProgress inProgress() {
        return new InProgress();
    }

    /**
     * Concrete type, indicating that data has been changed and their validation status is no longer reliable.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    @EqualsAndHashCode
    @ToString
    class Outdated implements IValidationState {
        /**
         * The Lombok constructor stores the list as passed, with no copy and no null check.
         * Equality depends on the list contents.
         */
        private final List<IIndicator<?>> indicators;
    }

    /**
     * @param indicators forwarding existing indicators
     * @return state {@link Outdated}
     */
    static Outdated outdated(List<IIndicator<?>> indicators) {
        // Returns a new instance on each call, unlike the singleton states.
        return Outdated.of(indicators);
    }

    /**
     * Concrete type indicating at least one indicator filed error.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    @EqualsAndHashCode
    @ToString
    class HasErrors implements IValidationState {
        private final List<IIndicator<?>> indicators;
    }

    /**
     * @param indicators forwarding existing indicators
     * @return state {@link HasErrors}
     */
    static HasErrors hasErrors(List<IIndicator<?>> indicators) {
        return HasErrors.of(indicators);
    }

    /**
     * Specific type, indicating that data is not erroneous, but there are warnings
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    @EqualsAndHashCode
    @ToString
    class HasWarnings implements IValidationState {
        private final List<IIndicator<?>> indicators;
    }

    /**
     * @param indicators forwarding existing indicators
     * @return state {@link HasWarnings}
     */
    static HasWarnings hasWarnings(List<IIndicator<?>> indicators) {
        return HasWarnings.of(indicators);
    }
}
