package com.garlania.service.repository.rc;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * The RCRepository class is a generic repository class that extends the functionalities of Spring Data JPA's
 * SimpleJpaRepository. This repository is specifically designed to manage experiment data.
 *
 * @param <T> The type of the experiment data this repository will manage.
 *            This type must inherit from the IExperimentData interface.
 */
@NoRepositoryBean
public class RCRepository<T extends IExperimentData> extends SimpleJpaRepository<T, Long> {
    
    /**
     * Primary and only constructor for this class.
     *
     * @param domainClass The class of the domain this repository will manage.
     * @param em          The EntityManager instance this repository will use to interact with the database.
     */
    public RCRepository(Class<T> domainClass, EntityManager em) {
        // Marked @NoRepositoryBean, so Spring Data creates no bean for this class; instances come
        // from RCRepositoryProvider, one per experiment data class.
        super(domainClass, em);
    }

    /**
     * This function retrieves a list of all experiment data associated with a
     * specific scenario.
     *
     * @param scenario The specific scenario for which the associated experiment data is to be retrieved.
     * @return A list of experiment data corresponding to the provided scenario.
     */
    public List<T> findByScenario(Scenario scenario) {
        // The entity must have an attribute named scenario, or building the query fails at
        // runtime. The intersection cast makes the lambda both a Specification and Serializable.
        return findAll((Specification<T> & Serializable) (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get("scenario"), scenario));
    }
}
