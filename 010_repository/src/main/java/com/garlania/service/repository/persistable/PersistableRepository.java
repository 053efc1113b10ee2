/*
 * Extends Spring Data's SimpleJpaRepository for one IPersistable class. It adds criteria queries
 * on the scenario relation and the id column, and a save that handles objects whose row was
 * deleted. All methods share the one EntityManager given to the constructor, so they see the same
 * persistence context. save first checks the database through isInDatabase. The two delete methods
 * differ in whether they go through that context.
 */
package com.garlania.service.repository.persistable;

import com.garlania.data.IPersistable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.FlushModeType;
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
 * {@link PersistableRepositoryProvider}; the delete methods need the caller's transaction.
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
     * An object with an id whose row is not in the database (one removed and added back by undo
     * or redo) is persisted itself, with its id: a merge would insert a managed copy next to the
     * object that the caller puts into the scenario's cascaded list. An instance of that id that
     * the entity manager already holds (a copy made by the merge of a reference to the object, or
     * one read before the row was deleted) is detached first, so that it inserts nothing.
     */
    @Override
    public <S extends T> S save(S entity) {
        // Example: an object with id 42 that the context does not manage and whose row is gone
        // takes this branch. A new object with a null id, a managed one, or one whose row exists
        // goes to super.save.
        if (entity.getId() != null && !em.contains(entity) && !isInDatabase(entity.getId())) {
            // Because the row is absent, find returns an instance only when the context already
            // holds one for that id.
            T other = em.find(getDomainClass(), entity.getId());
            if (other != null) {
                em.detach(other);
            }
            // persist keeps the caller's instance and its id, so the object returned is the one
            // passed in.
            em.persist(entity);
            return entity;
        }
        return super.save(entity);
    }

    /** Whether the row is in the database, asked without flushing the pending changes. */
    private boolean isInDatabase(Long id) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<T> root = query.from(getDomainClass());
        query.select(cb.count(root)).where(cb.equal(root.get("id"), id));
        // The COMMIT flush mode keeps this query from flushing, so only rows already written
        // count. A delete still pending in this context has not yet removed the row.
        return em.createQuery(query).setFlushMode(FlushModeType.COMMIT).getSingleResult() > 0;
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
        // Example: from 20 and limit 10 give the 21st to 30th object. The id ordering keeps such
        // pages stable between calls.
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
        // between includes both ends, so 5 to 7 returns ids 5, 6 and 7, and an idFrom above idTo
        // returns none.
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
        // A bulk delete runs only in the database: it neither cascades through the mapping nor
        // removes the objects the context already holds.
        return em.createQuery(delete).executeUpdate();
    }

    /**
     * Deletes the objects with the given ids through the entity manager, so that their custom
     * types go with them (the mapping's cascade). They are read in one query; each id is a bind
     * parameter, so callers pass at most 32767 ids at a time.
     *
     * @return the number of deleted rows
     */
    public int deleteWithIdInList(Collection<Long> ids) {
        // Ids without a row are skipped, so the count is of objects found, not of ids passed.
        List<T> objects = findAllById(ids);
        deleteAll(objects);
        return objects.size();
    }
}
