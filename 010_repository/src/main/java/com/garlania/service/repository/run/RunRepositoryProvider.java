package com.garlania.service.repository.run;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.service.repository.RepositoryProvider;

import jakarta.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class provides RunRepository instances for experiment run classes,
 * creating a RunRepository for the run class passed as a parameter.
 * 
 * @see RepositoryProvider
 * @see EntityManager
 * @see RunRepository
 */
@Component
public class RunRepositoryProvider extends RepositoryProvider<IExperimentRun, RunRepository<? extends IExperimentRun>> {

    /**
     * The EntityManager is passed to RepositoryProvider and used later by createRepository.
     */
    @Autowired
    public RunRepositoryProvider(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    protected <P extends IExperimentRun> RunRepository<P> createRepository(Class<P> entity) {
        // Each call builds a new RunRepository for the given run class on the shared
        // EntityManager.
        return new RunRepository<>(entity, entityManager);
    }
}
