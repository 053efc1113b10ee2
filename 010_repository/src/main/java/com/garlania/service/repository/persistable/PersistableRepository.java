package com.garlania.service.repository.persistable;

import com.garlania.data.IPersistable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Repository of one scenario object class (one entity and table per class). Instances come from
 * {@link PersistableRepositoryProvider}; the delete methods are bulk statements and need the
 * caller's transaction.
 *
 * @param <T> the scenario object class
 */
@NoRepositoryBean
public class PersistableRepository<T extends IPersistable> extends SimpleJpaRepository<T, Long> {

    private final EntityManager em;

    public PersistableRepository(Class<T> domainClass, EntityManager em) {
        super(domainClass, em);
        this.em = em;
    }

    /**
     * Objects of the scenario itself (parents not included), ordered by id.
     *
     * @param from  index of the first object to return; null for 0
     * @param limit maximal number of objects; null for all
     */
    public List<T> findByScenarioId(Long scenarioId, Integer from, Integer limit) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(getDomainClass());
        Root<T> root = query.from(getDomainClass());
        query.select(root)
                .where(cb.equal(root.get("scenario").get("id"), scenarioId))
                .orderBy(cb.asc(root.get("id")));
        TypedQuery<T> typedQuery = em.createQuery(query);
        if (from != null) {
            typedQuery.setFirstResult(from);
        }
        if (limit != null) {
            typedQuery.setMaxResults(limit);
        }
        return typedQuery.getResultList();
    }

    /**
     * Objects whose id lies between idFrom and idTo (both included), ordered by id.
     */
    public List<T> findByBetweenId(Long idFrom, Long idTo) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(getDomainClass());
        Root<T> root = query.from(getDomainClass());
        query.select(root)
                .where(cb.between(root.get("id"), idFrom, idTo))
                .orderBy(cb.asc(root.get("id")));
        return em.createQuery(query).getResultList();
    }

    /**
     * Deletes every object of the scenario itself (parents not included).
     *
     * @return the number of deleted rows
     */
    public int deleteByScenarioId(Long scenarioId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<T> delete = cb.createCriteriaDelete(getDomainClass());
        Root<T> root = delete.from(getDomainClass());
        delete.where(cb.equal(root.get("scenario").get("id"), scenarioId));
        return em.createQuery(delete).executeUpdate();
    }

    /**
     * Deletes the objects with the given ids in one statement. Each id is a bind parameter, so
     * callers pass at most 32767 ids at a time.
     *
     * @return the number of deleted rows
     */
    public int deleteWithIdInList(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<T> delete = cb.createCriteriaDelete(getDomainClass());
        Root<T> root = delete.from(getDomainClass());
        delete.where(root.get("id").in(ids));
        return em.createQuery(delete).executeUpdate();
    }
}
