/*
 * Spring component supplying an RCRepository for each IExperimentData class, built on the injected
 * EntityManager through the createRepository hook of RepositoryProvider.
 */
package com.garlania.service.repository.rc;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.repository.RepositoryProvider;

import jakarta.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RCRepositoryProvider extends RepositoryProvider<IExperimentData, RCRepository<? extends IExperimentData>> {
    @Autowired
    public RCRepositoryProvider(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    protected <P extends IExperimentData> RCRepository<P> createRepository(Class<P> entity) {
        // getRepository is not overridden here, so callers receive the base class's wildcard
        // repository type.
        return new RCRepository<>(entity, entityManager);
    }
}
