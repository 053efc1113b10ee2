/*
 * Hands out a SimpleJpaRepository for any entity class under T with a Long id, built on the
 * injected EntityManager.
 */
package com.garlania.service.repository;

import jakarta.persistence.EntityManager;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Component;

@Component
public class RepositoryProvider<T, R extends SimpleJpaRepository<? extends T,Long>> {
    protected final EntityManager entityManager;
    public RepositoryProvider(EntityManager entityManager){
        this.entityManager = entityManager;
    }

    private Map<Class<? extends T>, R> map = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <P extends T> R getRepository(Class<P> cls){
        return map.getOrDefault(cls, createRepository(cls));
    }

    @SuppressWarnings("unchecked")
    protected <P extends T> R createRepository(Class<P> cls){
        return (R) new SimpleJpaRepository(cls, entityManager);
    }
}
