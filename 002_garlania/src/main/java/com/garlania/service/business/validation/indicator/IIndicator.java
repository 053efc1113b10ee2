/*
 * Contract for every validation indicator: its scenario, its severity, a message code with
 * arguments, and ways to describe its source as text, either given a source or on its own.
 */
package com.garlania.service.business.validation.indicator;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;
import com.garlania.service.business.validation.Severity;

import java.util.function.Function;

public interface IIndicator<T> extends ITableDataSource {

    Scenario getScenario();

    Severity getSeverity();

    String getMessageCode();

    IndicatorMessageArgument[] getMessageArguments();

    String getSourceDescription(T source);

    Function<Object, String> getSourceDescriptionProducer();

    String getSourceDescription();

}
