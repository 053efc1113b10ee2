/*
 * Builds one execution manager per experiment type and exposes them as a single Spring bean, a map
 * keyed by ExperimentType. Each manager gets a factory lambda that turns that type's experiment
 * data plus localized messages into a new executor, wired with shared services and one shared
 * ExecutorSettings. After the map is built, every manager receives the same set of business
 * managers and the notification service as a listener. Once the configuration bean is set up, it
 * publishes an initialization progress event labelled for experiment configuration.
 */
package com.garlania.service.services;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.ValidationManager;
import com.garlania.service.execution.AExecutionManager;
import com.garlania.service.execution.ExecutionPersistenceManager;
import com.garlania.service.execution.GenericExecutionManager;
import com.garlania.service.execution.executors.CTOExecutor;
import com.garlania.service.execution.executors.CTSExecutor;
import com.garlania.service.execution.executors.ComparisonExecutor;
import com.garlania.service.execution.executors.ExecutorSettings;
import com.garlania.service.execution.executors.GFAExecutor;
import com.garlania.service.execution.executors.GFAWithRoadsExecutor;
import com.garlania.service.execution.executors.LastMileOptimizationExecutor;
import com.garlania.service.execution.executors.NOExecutor;
import com.garlania.service.execution.executors.RiskAnalysisExecutor;
import com.garlania.service.execution.executors.SafetyStockExecutor;
import com.garlania.service.execution.executors.SimExecutor;
import com.garlania.service.execution.executors.TOExecutor;
import com.garlania.service.execution.executors.VariationExecutor;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The class implements the progress publisher interface so that publishInit below can report this
 * bean's setup through that interface.
 */
@Configuration
public class ExecutorConfiguration implements IAlxInitializationProgressEventPublisher {
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private RunManager runManager;

    /**
     * Size of the executor thread pool, defaulting to 4 when the property is absent. A value that
     * cannot be converted to int stops startup with a binding error. The field is read inside
     * executionManagers, so it is injected before the map is built.
     */
    @Value("${alx.executor.thread-pool-size:4}")
    private int numberOfThreads;


    /**
     * Spring resolves each parameter as a bean, so every dependency named here must exist in the
     * context. The returned map is the lookup from an experiment's type to the manager that runs
     * it. A type with no entry here has no manager, so a lookup for it returns null.
     */
    @Bean
    public Map<ExperimentType, AExecutionManager<?, ?>> executionManagers(final ExecutionPersistenceManager executionPersistenceManager,
                                                                          final ALXOnlineRouteProvider alxOnlineRouteProvider,
                                                                          final ProjectUnitManager projectUnitManager,
                                                                          final ExperimentManager experimentManager,
                                                                          final ScenarioManager scenarioManager,
                                                                          final ValidationManager validationManager,
                                                                          final RunManager runManager,
                                                                          final CustomTypeManager customTypeManager,
                                                                          final TableManager tableManager,
                                                                          final PersistableManager persistableManager,
                                                                          final NotificationService notificationService,
                                                                          final BusinessConfiguration businessConfiguration,
                                                                          final LastMileOptimizationManager lastMileOptimizationManager) {

        // One settings instance is created per call and shared by the executors of all twelve
        // managers. With the default pool size this is new ExecutorSettings(4).
        final ExecutorSettings executorSettings = new ExecutorSettings(this.numberOfThreads);

        // Map.ofEntries yields an unmodifiable map. It throws IllegalArgumentException on a
        // repeated key and NullPointerException on a null key or value, so adding a type twice or
        // passing a null manager fails at startup. Each lambda declares its parameter types
        // explicitly, which lets the diamond infer the manager's data type, for example GFAData
        // for the GFA entry. Each call of a lambda constructs a fresh executor. The executors
        // differ only in which services they capture: GFA_WITH_ROADS also takes
        // projectUnitManager, businessConfiguration, tableManager and persistableManager, and
        // NETWORK_OPTIMIZATION and COST_TO_SERVE also take projectUnitManager and
        // experimentManager. The last constructor argument is a message key. SIMULATION and
        // LAST_MILE_OPTIMIZATION pass NameGenerator_Statistics, and the other ten pass
        // Text_Result. The key given to each manager repeats its map key, so the two must be kept
        // the same when an entry is added or changed.
        final Map<ExperimentType, AExecutionManager<?, ?>> managerMap = Map.ofEntries(
                Map.entry(
                        ExperimentType.GFA,
                        new GenericExecutionManager<>(
                                (GFAData rc, LocalizedMessages localizedMessages) -> new GFAExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.GFA,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.GFA_WITH_ROADS,
                        new GenericExecutionManager<>(
                                (GFAWithRoadsData rc, LocalizedMessages localizedMessages) -> new GFAWithRoadsExecutor(rc, localizedMessages, projectUnitManager, executionPersistenceManager, alxOnlineRouteProvider, businessConfiguration, tableManager, persistableManager, executorSettings),
                                ExperimentType.GFA_WITH_ROADS,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.SIMULATION,
                        new GenericExecutionManager<>(
                                (SimulationData rc, LocalizedMessages localizedMessages) -> new SimExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.SIMULATION,
                                Messages.NameGenerator_Statistics
                        )
                ),
                Map.entry(
                        ExperimentType.NETWORK_OPTIMIZATION,
                        new GenericExecutionManager<>(
                                (NetworkOptimizationData rc, LocalizedMessages localizedMessages) -> new NOExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, projectUnitManager, experimentManager, executorSettings),
                                ExperimentType.NETWORK_OPTIMIZATION,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.COST_TO_SERVE,
                        new GenericExecutionManager<>(
                                (CostToServeData rc, LocalizedMessages localizedMessages) -> new CTSExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, projectUnitManager, experimentManager, executorSettings),
                                ExperimentType.COST_TO_SERVE,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.RISK_ANALYSIS,
                        new GenericExecutionManager<>(
                                (RiskAnalysisExperimentData rc, LocalizedMessages localizedMessages) -> new RiskAnalysisExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.RISK_ANALYSIS,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.SAFETY_STOCK,
                        new GenericExecutionManager<>(
                                (SafetyStockExperimentData rc, LocalizedMessages localizedMessages) -> new SafetyStockExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.SAFETY_STOCK,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.VARIATION,
                        new GenericExecutionManager<>(
                                (VariationExperimentData rc, LocalizedMessages localizedMessages) -> new VariationExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.VARIATION,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.COMPARISON,
                        new GenericExecutionManager<>(
                                (ComparisonExperimentData rc, LocalizedMessages localizedMessages) -> new ComparisonExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.COMPARISON,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.VEHICLE_ROUTING_PROBLEM,
                        new GenericExecutionManager<>(
                                (TransportOptimizationExperimentData rc, LocalizedMessages localizedMessages) -> new TOExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.VEHICLE_ROUTING_PROBLEM,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM,
                        new GenericExecutionManager<>(
                                (CapacitatedTransportOptimizationExperimentData rc, LocalizedMessages localizedMessages) -> new CTOExecutor(rc, localizedMessages, executionPersistenceManager, alxOnlineRouteProvider, executorSettings),
                                ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM,
                                Messages.Text_Result
                        )
                ),
                Map.entry(
                        ExperimentType.LAST_MILE_OPTIMIZATION,
                        new GenericExecutionManager<>(
                                (LastMileOptimizationData rc, LocalizedMessages localizedMessages) -> new LastMileOptimizationExecutor(rc, localizedMessages,
                                        executionPersistenceManager, alxOnlineRouteProvider, lastMileOptimizationManager, executorSettings),
                                ExperimentType.LAST_MILE_OPTIMIZATION,
                                Messages.NameGenerator_Statistics)
                )
        );

        // Iteration order over a Map.ofEntries map is unspecified, but each manager is configured
        // on its own, so the order has no effect. These dependencies are set through setters
        // rather than the constructor, so a manager built here is not fully usable until this loop
        // has run.
        managerMap.forEach((type, manager) -> {
            // The parameter runManager is used here, not the field of the same name.
            manager.setRunManager(runManager);
            manager.setExperimentManager(experimentManager);
            manager.setScenarioManager(scenarioManager);
            manager.setValidationManager(validationManager);
            manager.setCustomTypeManager(customTypeManager);
            manager.setPersistableManager(persistableManager);
            manager.setTableManager(tableManager);
            // Every manager registers the same NotificationService instance as a listener, so
            // notifications from all experiment types reach that one service.
            manager.addListener(notificationService);
        });

        // The map is returned only after the loop, so any bean that injects it receives fully
        // configured managers.
        return managerMap;
    }

    /**
     * Runs once, after this configuration bean's fields have been injected.
     */
    @PostConstruct
    public void publishInit() {
        // Passes the event publisher, this bean as the source and a fixed label to the interface's
        // three-argument publishInit.
        this.publishInit(this.eventPublisher, this, "Experiments configuring");
    }

}
