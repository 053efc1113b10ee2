/*
 * Builds the ordering for an entity query in two forms, a Spring Data Sort and a list of Criteria
 * API orders, both from the same root, query and builder.
 */
package com.garlania.service.repository;

import com.garlania.data.IPersistable;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.springframework.data.domain.Sort;

public interface SortSpecification<T extends IPersistable> {
    Sort toSort(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder);

    List<Order> toOrders(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder);
}
