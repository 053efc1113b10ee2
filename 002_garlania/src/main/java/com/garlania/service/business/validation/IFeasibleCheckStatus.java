/*
 * Models the outcome of a feasibility check as status variants behind one interface. The stateless
 * variants are singletons reachable only through the static factories, since their constructors
 * are private, so callers can tell them apart by identity or type. Outdated and InfeasibleWithData
 * carry a list of indicators and are value objects built through the Lombok-generated of factory.
 */
package com.garlania.service.business.validation;

import com.garlania.service.business.validation.indicator.IIndicator;

import java.util.Collections;
import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

public interface IFeasibleCheckStatus {

    /**
     * Stateless variants keep this empty list; Outdated and InfeasibleWithData override it with
     * the getter Lombok generates for their indicators field.
     */
    default List<IIndicator<?>> getIndicators() {

        return Collections.emptyList();
    }

    static Ok ok() {
        return Ok.INSTANCE;
    }

    static NoResult noResult() {
        return NoResult.INSTANCE;
    }

    static Outdated outdated(List<IIndicator<?>> indicators) {
        return Outdated.of(indicators);
    }

    static Infeasible infeasible() {
        return Infeasible.INSTANCE;
    }

    static InfeasibleWithData infeasibleWithData(List<IIndicator<?>> indicators) {
        return InfeasibleWithData.of(indicators);
    }

    static HasError error() {
        return HasError.INSTANCE;
    }

    static HasNoSolution noSolution() {
        return HasNoSolution.INSTANCE;
    }

    static WasInterrupted interrupted() {
        return WasInterrupted.INSTANCE;
    }

    class Ok implements IFeasibleCheckStatus {

        private static final Ok INSTANCE = new Ok();

        private Ok() {

        }
    }

    class Infeasible implements IFeasibleCheckStatus {

        private static final Infeasible INSTANCE = new Infeasible();

        private Infeasible() {

        }
    }

    class NoResult implements IFeasibleCheckStatus {

        private static final NoResult INSTANCE = new NoResult();

        private NoResult() {

        }
    }

    @Value(staticConstructor = "of")
    @NonFinal
    class Outdated implements IFeasibleCheckStatus {

        List<IIndicator<?>> indicators;
    }

    @Value(staticConstructor = "of")
    @NonFinal
    class InfeasibleWithData implements IFeasibleCheckStatus {

        List<IIndicator<?>> indicators;
    }

    class HasError implements IFeasibleCheckStatus {

        private static final HasError INSTANCE = new HasError();

        private HasError() {
        }
    }

    class HasNoSolution implements IFeasibleCheckStatus {

        private static final HasNoSolution INSTANCE = new HasNoSolution();

        private HasNoSolution() {
        }
    }

    class WasInterrupted implements IFeasibleCheckStatus {

        private static final WasInterrupted INSTANCE = new WasInterrupted();

        private WasInterrupted() {
        }
    }
}
