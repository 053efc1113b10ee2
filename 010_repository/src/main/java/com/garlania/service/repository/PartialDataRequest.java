/*
 * Bundles an offset, a page size and a sort specification for a partial query. Both ordering
 * getters hand the caller's root, query and builder to the SortSpecification, which returns either
 * a Spring Sort or a list of Criteria API orders.
 */
package com.garlania.service.repository;

import com.garlania.data.IPersistable;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.springframework.data.domain.Sort;

public class PartialDataRequest<T extends IPersistable> {
    private final int firstResult;
    private final int maxResults;
    /**
     * Must be non-null for getSort and getOrders, which call it without a check.
     */
    private final SortSpecification<T> sortSpecification;

    public PartialDataRequest(int firstResult, int maxResults, SortSpecification<T> sortSpecification) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
        this.sortSpecification = sortSpecification;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Sort getSort(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
        return sortSpecification.toSort(root, query, criteriaBuilder);
    }

    public List<Order> getOrders(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
        return sortSpecification.toOrders(root, query, criteriaBuilder);
    }
}
