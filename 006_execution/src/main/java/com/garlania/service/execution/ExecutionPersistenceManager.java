package com.garlania.service.execution;

import com.garlania.data.IModelObject;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.util.Timer;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.EntityManager;

import org.springframework.orm.jpa.EntityManagerProxy;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExecutionPersistenceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionPersistenceManager.class);

    private final EntityManager entityManager;

    private final ContainerStatisticsManager containerStatisticsManager;

    public ExecutionPersistenceManager(EntityManager entityManager, ContainerStatisticsManager containerStatisticsManager) {
        this.entityManager = entityManager;
        this.containerStatisticsManager = containerStatisticsManager;
    }


    /**
     * Inserts a run that is not stored yet; a run already in the database is only logged and left
     * unchanged. The container settings and the container go first, then the run that holds the
     * container, and the items last, under the container's id.
     */
    @Transactional
    public <E extends IExperimentData> void persist(IExperimentRun<E> run) {
        if (isPersisted(run)) {
            LOGGER.warn("trying to add already persisted run");
            return;
        }

        // todo если в базу всегда добавляется setting из контейнера, то зачем мы добавляем это поле?
        entityManager.persist(run.getStatisticsContainer().getSettings());
        entityManager.persist(run.getStatisticsContainer());

        entityManager.persist(run);
        saveContainerItems(run);
        LOGGER.debug("Run persisted in database");
    }

    /**
     * Only updates a run that is already stored. A new run is logged and skipped, so persist must
     * come first.
     */
    @Transactional
    public <E extends IExperimentData> void save(IExperimentRun<E> run) {
        if (!isPersisted(run)) {
            LOGGER.warn("trying to save not persisted run");
            return;
        }

        saveContainerItems(run);

        entityManager.merge(run.getStatisticsContainer());

        entityManager.merge(run);
    }

    /**
     * Removes the managed copies found by id rather than the passed instances, which may be
     * detached. The container is read before the run is deleted.
     */
    @Transactional
    public void remove(IExperimentRun<?> run) {
        if (!isPersisted(run)) {
            LOGGER.warn("trying to remove not persisted run");
            return;
        }

        IContainer statisticsContainer = run.getStatisticsContainer();
        entityManager.remove(entityManager.find(run.getClass(), run.getId()));
        entityManager.remove(entityManager.find(statisticsContainer.getClass(), statisticsContainer.getId()));
    }

    /**
     * Rebuilds the result dashboard. Stored pages come first, then pages with no id yet, except
     * that the page named like the localized target service level goes to the front. Nothing
     * changes when the experiment data is null or no stored dashboard exists. Dashboard data must
     * be non-null.
     */
    @Transactional
    public void updateDashboardData(IExperimentRun<?> run, LocalizedMessages localizedMessages) {
        IExperimentData resultExperimentData = run.getExperimentData();
        if (resultExperimentData != null) {
            DashboardData newResultDashboardData = new DashboardData();

            Optional<DashboardData> experimentDashboardData =
                    Optional.ofNullable(entityManager.find(DashboardData.class,
                            resultExperimentData.getDashboardData().getId()));
            experimentDashboardData.ifPresent(dashboard -> {

                dashboard.getPages().forEach(p -> newResultDashboardData.addPage(p));
                resultExperimentData.getDashboardData().getPages().stream()
                        .filter(p -> p.getId() == null)
                        .forEach(p -> {
                            if (localizedMessages.getMessage(Messages.RiskAnalysisExperiment_Target_Service_Level).equals(p.getPageName()))
                                newResultDashboardData.addPage(0, p);
                            else
                                newResultDashboardData.addPage(p);
                        });
                resultExperimentData.setDashboardData(newResultDashboardData);
            });
        }
    }

    public void updateScenarioDefaultRC(IExperimentRun<?> run) {
    }

    private <E extends IExperimentData> void saveContainerItems(IExperimentRun<E> run) {
        Timer.start("saveContainerItems");

        // Commits and clears everything pending before the items are inserted. This needs a
        // resource-local EntityManager, since the transaction is driven through getTransaction:
        // the one bound to the transaction of this @Transactional call, not Spring's shared proxy.
        EntityManager transactional = ((EntityManagerProxy) entityManager).getTargetEntityManager();
        transactional.getTransaction().commit();
        transactional.clear();
        transactional.getTransaction().begin();

        // The items are no entities: they go in batches to st_values, under the container's id.
        containerStatisticsManager.saveItemsFor(run.getStatisticsContainer());

        LOGGER.debug("Saved container items");
        Timer.end("saveContainerItems");

    }

    public void saveItems(List<IStatisticValue> items) {
    }

    /**
     * Exists means a row with this id is found. Under JPA, find with a null id throws
     * IllegalArgumentException.
     */
    private boolean isPersisted(IModelObject o) {
        return o.getId() != null && entityManager.find(o.getClass(), o.getId()) != null;
    }

}
