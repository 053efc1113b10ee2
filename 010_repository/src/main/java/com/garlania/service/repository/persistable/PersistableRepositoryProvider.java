/*
 * Spring component that hands out a PersistableRepository for any IPersistable entity class, built
 * on the injected EntityManager through the createRepository hook inherited from
 * RepositoryProvider.
 */
package com.garlania.service.repository.persistable;

import com.garlania.data.IPersistable;
import com.garlania.service.repository.RepositoryProvider;

import jakarta.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PersistableRepositoryProvider extends RepositoryProvider<IPersistable, PersistableRepository<? extends IPersistable>> {

    @Autowired
    public PersistableRepositoryProvider(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    @SuppressWarnings({"unused", "unchecked"})
    public <P extends IPersistable> PersistableRepository<P> getRepository(Class<P> entity) {
        // The base method returns the wildcard repository type, so the unchecked cast narrows it
        // to the caller's entity type P and is sound only when the base returns a repository built
        // for that same class.
        return (PersistableRepository<P>)super.getRepository(entity);
    }

    @Override
    protected <P extends IPersistable> PersistableRepository<P> createRepository(Class<P> entity) {
        // The entityManager field comes from the base constructor, which receives the injected
        // instance.
        return new PersistableRepository<>(entity, entityManager);
    }
}
