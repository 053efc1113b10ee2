/*
 * Declares factories for option suppliers. Every method returns a function from IContext to a Pair
 * of an option list and a Long. The parameters narrow what a supplier covers: entity classes, a
 * scenario type, unit types, literal strings or an enum class. Implementations choose the actual
 * contents; this interface fixes only the shared function shape, so results from different
 * factories can be passed to each other.
 */
package com.garlania.service.business;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.meta.IContext;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface IDataSuppliers {
    /**
     * Takes any number of persistable classes as varargs, and all of them are served by one
     * supplier.
     */
    Function<IContext, Pair<List<?>, Long>> createPersistableOptionsSupplier(Class<? extends IPersistable>... clazz);

    @NotNull Function<IContext, Pair<List<?>, Long>> createIPossiblyLinearExpressionOptionsSupplier(Class<? extends IPossiblyLinearExpression>... classes);

    @NotNull Function<IContext, Pair<List<?>, Long>> createISourceDataOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createIDestinationDataOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createIDestinationPointOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createIFacilityDataOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createATimePeriodOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createAProductOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createASiteOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createALocationOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createCustomerOptionsSupplier();

    @NotNull Function<IContext, Pair<List<?>, Long>> createDcTypesOptionsSupplier();

    @NotNull
    Function<IContext, Pair<List<?>, Long>> createFactoryTypesOptionsSupplier();


    @NotNull
    Function<IContext, Pair<List<?>, Long>> createChangeoverSettingsOptionsSupplier();

    @NotNull
    Function<IContext, Pair<List<?>, Long>> createProductionLinesOptionsSupplier();

    Function<IContext, Pair<List<?>, Long>> createFactoryOptionsSupplier();

    /**
     * The scenario type is the only input that selects what this supplier returns.
     */
    Function<IContext, Pair<List<?>, Long>> createDemandOptionsSupplier(ScenarioType scenarioType);

    Function<IContext, Pair<List<?>, Long>> createUnitOptionsSupplier(MeasurementUnitType... unitType);

    /**
     * Takes the options as literal strings passed in as varargs.
     */
    Function<IContext, Pair<List<?>, Long>> createStringComboSupplier(String... values);

    /**
     * Takes any enum class; the wildcard bound accepts every enum type.
     */
    Function<IContext, Pair<List<?>, Long>> createEnumComboSupplier(Class<? extends Enum<?>> enumClass);

    Function<IContext, Pair<List<?>, Long>> createPathComboOptionsSupplier();

    /**
     * Takes an existing supplier and returns another one of the same function type, so it can wrap
     * the result of any factory here.
     */
    Function<IContext, Pair<List<?>, Long>> appendNullValue(Function<IContext, Pair<List<?>, Long>> supplier);

    /**
     * Like appendNullValue, takes a supplier and returns one of the same type, with extra values
     * passed as varargs.
     */
    Function<IContext, Pair<List<?>, Long>> appendValues(Function<IContext, Pair<List<?>, Long>> supplier,
                                                         Object... values);
}
