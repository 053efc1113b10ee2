/*
 * Spring Data JPA specification that ANDs together one predicate per filter on attributes of the
 * root entity. String attributes match exactly or by substring, and Number attributes by integer
 * equality. Filters on other types are ignored.
 */
package com.garlania.service.business.specification;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.domain.Specification;

@RequiredArgsConstructor
public class FilterSpecification<T> implements Specification<T> {
    private final List<Filter> filters;

    @Override
    public Predicate toPredicate(@NotNull Root<T> root, @NotNull CriteriaQuery<?> query, CriteriaBuilder builder) {
        return builder.and(
                filters.stream().map(filter -> {
                    // root.get throws IllegalArgumentException when the entity has no such
                    // attribute, so each filter property must name a mapped attribute exactly.
                    Path<String> path = root.get(filter.getProperty());
                    if (String.class.isAssignableFrom(path.getJavaType())) {
                        // A null strict flag counts as false, so such a filter uses a LIKE match.
                        return Boolean.TRUE.equals(filter.getStrict())
                                ? builder.equal(path, filter.getValue())
                                : builder.like(path, "%" + filter.getValue() + "%");
                    } else if (Number.class.isAssignableFrom(path.getJavaType())) {
                        try {
                            // Example: the value "42" becomes equal(path, 42), while "4.2" or
                            // "abc" throws NumberFormatException and drops the filter instead of
                            // failing the query.
                            return builder.equal(path, Integer.valueOf(filter.getValue()));
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                    // Attributes of other types yield null and are filtered out; if no filter
                    // survives, builder.and with no arguments matches every row.
                    return null;
                })
                        .filter(Objects::nonNull)
                        .toArray(Predicate[]::new)
        );
    }

    @Data
    @AllArgsConstructor
    public static class Filter {
        private String property;
        private String value;

        private Boolean strict;
    }

}
