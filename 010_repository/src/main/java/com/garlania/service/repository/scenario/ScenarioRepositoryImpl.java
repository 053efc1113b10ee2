/*
 * Criteria API versions of the custom scenario queries: persistable counts, paged persistable
 * lookups, initial-object counts and a scenario search by project, type and name. The custom-type
 * lookup runs in two steps. It first selects filtered, ordered and paged ids, then loads the
 * entities by those ids in batches, adding an EclipseLink join-fetch hint and a manual collection
 * enrichment for custom-type entities. The paged lookups and their helpers log failures and return
 * an empty list instead of throwing.
 */
package com.garlania.service.repository.scenario;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.repository.CustomTypeParameterCollectionInitializer;
import com.garlania.service.repository.PartialDataRequest;

import jakarta.persistence.EntityManager;
import jakarta.persistence.FlushModeType;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;

public class ScenarioRepositoryImpl implements ScenarioRepositoryCustom {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioRepositoryImpl.class);

    /**
     * Every query method builds its criteria from this manager.
     */
    private final EntityManager entityManager;
    /**
     * Used only after custom-type entities are loaded, to fill their parameter collections.
     */
    private final CustomTypeParameterCollectionInitializer customTypeParameterCollectionInitializer;

    public ScenarioRepositoryImpl(@Autowired EntityManager entityManager,
                                  @Autowired CustomTypeParameterCollectionInitializer customTypeParameterCollectionInitializer) {
        this.entityManager = entityManager;
        this.customTypeParameterCollectionInitializer = customTypeParameterCollectionInitializer;
    }

    @Override
    public Long countPersistables(long scenarioId, Class<? extends IPersistable> type) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<? extends IPersistable> root = cq.from(type);
        cq.select(cb.count(root));
        // Matches on the nested scenario id, so the type must map a 'scenario' association with an
        // 'id'; with flush mode COMMIT pending changes are not flushed first, so unflushed
        // entities may be left out of the count.
        cq.where(cb.equal(root.get("scenario").get("id"), scenarioId));
        return entityManager.createQuery(cq)
                .setFlushMode(FlushModeType.COMMIT)
                .getSingleResult();
    }

    @Override
    public <T extends IPersistable> Long countPersistables(Class<T> type, Specification<T> specification) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<T> root = cq.from(type);
        // Distinct ids are counted rather than rows because the specification may add joins that
        // repeat an entity; two joined rows for one entity still count as 1.
        cq.select(cb.countDistinct(root.get("id")));
        cq.where(specification.toPredicate(root, cq, cb));
        return entityManager.createQuery(cq)
                .setFlushMode(FlushModeType.COMMIT)
                .getSingleResult();
    }

    @Override
    public <T extends IPersistable> List<T> getPersistables(Class<T> type, Specification<T> specification, PartialDataRequest<T> partialDataRequest) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(type);
        Root<T> root = cq.from(type);
        cq.where(specification.toPredicate(root, cq, cb));

        // An empty order list leaves the query unordered, so which rows land on a page is then up
        // to the database.
        List<Order> orders = partialDataRequest.getOrders(root, cq, cb);
        if (!orders.isEmpty()) {
            cq.orderBy(orders);
        }

        // Offset and limit come from the request; any failure is logged and gives an empty mutable
        // list, so callers see an error the same way as no match.
        try {
            return entityManager.createQuery(cq)
                    .setFirstResult(partialDataRequest.getFirstResult())
                    .setMaxResults(partialDataRequest.getMaxResults())
                    .getResultList();
        } catch (Exception e) {
            LOGGER.warn("Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * With a request, ids are selected first, then entities are loaded by id in batches of at most
     * Short.MAX_VALUE (32767); with a null request, every entity of the class is loaded and the
     * specification is not applied.
     */
    @Override
    public <T extends IPersistable> List<T> getPersistablesFetchingCustomTypeParameters(Class<T> clazz, Specification<T> specification, PartialDataRequest<T> partialDataRequest) {
        if (null != partialDataRequest) {
            List<Long> ids = getPersistablesIds(clazz, specification, partialDataRequest);
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            int idsCount = ids.size();
            short maxIdsCountPerRequest = Short.MAX_VALUE; //MAX_VALUE expressed as a short
            // Ceiling division: 70000 ids give 70000 / 32767 = 2 with remainder 4466, so 3 batches
            // covering indexes 0-32766, 32767-65533 and 65534-69999.
            int batchesCount = (idsCount / maxIdsCountPerRequest) + (0 == (idsCount % maxIdsCountPerRequest) ? 0 : 1);
            ArrayList<T> results = new ArrayList<>();
            for (int i = 0; i < batchesCount; i++) {
                // Each batch query reapplies the request's orders, and its results are appended
                // after those of the previous batch.
                results.addAll(getPersistablesQueryResult(clazz, partialDataRequest, ids.subList(i * maxIdsCountPerRequest, Math.min(idsCount, (i + 1) * maxIdsCountPerRequest))));
            }

            return results;
        } else {
            return getPersistablesQueryResult(clazz, null, null);
        }
    }

    /**
     * Loads entities of the class restricted to the given ids and sorted by the request's orders;
     * with a null request no where clause is set and all rows come back.
     */
    private <T extends IPersistable> List<T> getPersistablesQueryResult(Class<T> clazz, PartialDataRequest<T> partialDataRequest, List<Long> ids) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(clazz);
        Root<T> root = cq.from(clazz);
        if (partialDataRequest != null) {
            List<Order> orders = partialDataRequest.getOrders(root, cq, cb);
            if (!orders.isEmpty()) {
                cq.orderBy(orders);
            }
            // A request needs a non-null id list here, and each call from this class passes one
            // batch of at most 32767 ids.
            cq.where(root.get("id").in(ids));
        }

        TypedQuery<T> query = entityManager.createQuery(cq);

        try {
            // we are in the case of custom type, we need to enrich collection parameters afterwards
            boolean customTypeCase = IGenericReducedCustomizedObject.class.isAssignableFrom(clazz) && ReflectionUtil.hasField("customType", clazz);
            if (customTypeCase) {
                // The fetch path is the class's simple name followed by customType.parameters, and
                // it asks EclipseLink to left-join-fetch that collection along with the entities.
                query.setHint("eclipselink.left-join-fetch", String.join(".", clazz.getSimpleName(), "customType", "parameters"));
            }
            List<T> result = query.getResultList();
            // Enrichment is skipped when nothing was loaded, and it works on the same list that is
            // returned.
            if (customTypeCase && !result.isEmpty()) {
                // Initialize the collection parameters manually.
                customTypeParameterCollectionInitializer.enrichCollectionParameters(result);
            }
            return result;
        } catch (Exception e) {
            LOGGER.warn("Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * Selects only ids, applying the specification and, when a request is given, its orders,
     * offset and limit; failures are logged and give an immutable empty list, which the caller
     * treats as no match.
     */
    private <T extends IPersistable> List<Long> getPersistablesIds(Class<T> clazz, Specification<T> specification, PartialDataRequest<T> partialDataRequest) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<T> root = cq.from(clazz);
        cq.where(specification.toPredicate(root, cq, cb));
        if (null != partialDataRequest) {
            List<Order> orders = partialDataRequest.getOrders(root, cq, cb);
            if (!orders.isEmpty()) {
                cq.orderBy(orders);
            }
        }

        cq.select(root.get("id"));

        try {
            TypedQuery<Long> idsQuery = entityManager.createQuery(cq);
            if (null != partialDataRequest) {
                idsQuery
                        .setFirstResult(partialDataRequest.getFirstResult())
                        .setMaxResults(partialDataRequest.getMaxResults());
            }
            return idsQuery.getResultList();
        } catch (Exception e) {
            LOGGER.warn("Exception", e);
        }

        return Collections.emptyList();
    }

    /**
     * Recursively adds the counts of the ancestors when withParent is set: own 3, parent 2 and a
     * root grandparent 5 give 10. Recursion stops at the first scenario whose parent is null.
     */
    @Override
    public long getInitialObjectsCount(Scenario scenario, Class<? extends IPersistable> persistableType, InitialState initialState, boolean withParent) {
        long count = getOwnInitialObjectsCount(scenario, persistableType, initialState);
        if (withParent && (scenario.getParent() != null)) {
            count += getInitialObjectsCount(scenario.getParent(), persistableType, initialState, withParent);
        }
        return count;
    }

    private long getOwnInitialObjectsCount(Scenario scenario, Class<? extends IPersistable> persistableType, InitialState initialState) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<? extends IPersistable> root = cq.from(persistableType);
        cq.select(cb.count(root));
        // Both conditions must hold: the 'scenario' association equals the given entity and
        // 'initialState' equals the given value. Unlike the id-based count, this query keeps the
        // default flush mode.
        cq.where(cb.equal(root.get("scenario"), scenario), cb.equal(root.get("initialState"), initialState));
        return entityManager.createQuery(cq).getSingleResult();
    }

    /**
     * Filters by project and type, and by name only when the given text is neither null nor empty;
     * no ordering is set, so which rows fall inside the skip and take window is left to the
     * database.
     */
    @Override
    public List<Scenario> findByProjectIdAndTypeAndNameLike(@NotNull Long projectId, @NotNull ScenarioType type, @Nullable String name, Integer skip, Integer take) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Scenario> cq = cb.createQuery(Scenario.class);
        Root<Scenario> root = cq.from(Scenario.class);
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.equal(root.get("projectId"), projectId));
        predicates.add(cb.equal(root.get("type"), type));
        if (!StringUtils.isEmpty(name)) {
            // The text goes into the pattern without escaping, so a % or _ inside it works as a
            // LIKE wildcard.
            predicates.add(cb.like(root.get("name"), "%" + name + "%"));
        }
        cq.where(cb.and(predicates.toArray(Predicate[]::new)));

        // skip and take are boxed, so a null in either fails on unboxing to the int parameters of
        // setFirstResult and setMaxResults.
        return entityManager.createQuery(cq).setFirstResult(skip)
                .setMaxResults(take).getResultList();
    }

}
