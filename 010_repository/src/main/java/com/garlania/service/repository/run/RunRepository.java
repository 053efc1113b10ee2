package com.garlania.service.repository.run;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Generic repository for experiment runs of a given run class, built on
 * SimpleJpaRepository.
 *
 * @see SimpleJpaRepository
 * @see EntityManager
 * @see IExperimentRun
 * @see IExperimentData
 */
@NoRepositoryBean
public class RunRepository<T extends IExperimentRun> extends SimpleJpaRepository<T, Long> {
    private final EntityManager em;

    public RunRepository(Class<T> domainClass, EntityManager em) {
        super(domainClass, em);
        this.em = em;
    }

    /**
     * Get a list of experiment runs associated with a specific scenario.
     *
     * @param scenario The scenario to search for.
     * @return A list of experiment runs.
     */
    public List<T> findByScenario(Scenario scenario) {
        // The path goes through experimentData, so the query joins it; runs without experiment
        // data never match.
        return findAll((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get("experimentData").get("scenario"), scenario));
    }

    /**
     * Retrieve a single optional experiment run associated with the given RC.
     *
     * @param rc The RC to search for.
     * @return An optional experiment run.
     */
    public Optional<T> findOneByRC(IExperimentData rc) {
        // Empty when no run matches; more than one match makes findOne throw instead of picking
        // one.
        return findOne((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get("experimentData"), rc));
    }



    @SuppressWarnings({"unused", "SameParameterValue"})
    public void nativeDeleteById(@NotNull Long id) {
        // The metamodel entity name is used as the table name.
        String tableName = em.getMetamodel().entity(getDomainClass()).getName();
        // A native delete skips JPA cascades and callbacks and leaves any loaded instance in the
        // persistence context; executeUpdate needs an active transaction.
        em.createNativeQuery(String.format("DELETE FROM %s WHERE id = %d", tableName, id)).executeUpdate();
    }

    public void merge(@NotNull T entity) {
        // merge returns a managed copy that is discarded here, so the passed entity stays
        // detached.
        em.merge(entity);
    }
}
