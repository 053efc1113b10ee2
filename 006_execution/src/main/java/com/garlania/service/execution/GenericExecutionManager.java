/*
 * Builds executors for one experiment type from a supplied factory function, so the same class can
 * serve several experiment types. createExecutor calls the factory, then names the new run, links
 * the executor back to this manager, records the user and sets the start time. The run name comes
 * from the localized text under messageCode, made unique against names already stored for the same
 * scenario and experiment type.
 */
package com.garlania.service.execution;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class GenericExecutionManager<RC extends IExperimentData, R extends IExperimentRun<RC>>
        extends AExecutionManager<RC, R> {

    /**
     * Gets only the experiment data and messages; all other executor setup happens in
     * createExecutor.
     */
    private final BiFunction<RC, LocalizedMessages, AExecutor<RC, R>> executorBuilder;
    private final ExperimentType experimentType;
    private final String messageCode;

    public GenericExecutionManager(BiFunction<RC, LocalizedMessages, AExecutor<RC, R>> executorBuilder,
                                   ExperimentType experimentType,
                                   String messageCode) {
        this.executorBuilder = executorBuilder;
        this.experimentType = experimentType;
        this.messageCode = messageCode;
    }

    @Override
    protected AExecutor<RC, R> createExecutor(RC rc, LocalizedMessages localizedMessages, String username) {

        AExecutor<RC, R> executor = executorBuilder.apply(rc, localizedMessages);

        // The name is looked up through this manager's run manager, not the executor, so it is set
        // before the executor is linked to the manager.
        executor.setNewRunName(generateRunName(rc, localizedMessages));

        executor.setExecutionManager(this);
        executor.setUsername(username);
        executor.initStartDateTime();

        return executor;
    }

    private  String generateRunName(RC rc, LocalizedMessages localizedMessages) {
        // Only runs of this scenario and experimentType are listed; duplicates are dropped with
        // distinct before NameGenerator compares against them.
        List<String> names = getRunManager().getResults(rc.getScenario(), experimentType).stream().map(IExperimentRun::getName).
                distinct().collect(Collectors.toList());

        return NameGenerator.findName(localizedMessages.getMessage(messageCode), names);
    }
}
