package com.garlania.service.business.specification;

import com.garlania.data.IPersistable;
import com.garlania.data.util.Pair;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specifications to filter by name, keeps translator and class-specific functions to generate the specifications.
 */
abstract class APropertyBasedSpecification<T extends IPersistable> {

    /**
     * Translator function to handle translate messages.
     */
    @Nullable
    protected final Function<String, String> translator;

    /**
     * Function that returns message codes of inherited classes.
     */
    protected final Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodes;

    /**
     * Function that returns inherited classes whose display name is resolved through a property path.
     */
    protected final Function<Class<?>, List<Class<?>>> getDisplayNameAnnotatedInheritedClasses;

    /**
     * Function that returns path leading to name property of derived classes, eg. <"odDataRecord", "stopIdentificator"> which will result in o.odDataRecord.stopIdentificator name.
     */
    protected final Function<Class<?>, List<String>> getDisplayNamePropertyPath;

    APropertyBasedSpecification(
        @Nullable final Function<String, String> translator,
        final Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodes,
        final Function<Class<?>, List<Class<?>>> getDisplayNameAnnotatedInheritedClasses,
        final Function<Class<?>, List<String>> getDisplayNamePropertyPath) {

        this.translator                        = translator;
        this.getInheritedClassNameMessageCodes = getInheritedClassNameMessageCodes;
        this.getDisplayNameAnnotatedInheritedClasses = getDisplayNameAnnotatedInheritedClasses;
        this.getDisplayNamePropertyPath              = getDisplayNamePropertyPath;
    }

    /**
     * Name selection built as a CASE statement that returns type-specific translated messages.
     * Message codes are translated via the translator function (or used as they are if there is none),
     * and the CASE statement is extended by {@link #addFailoverNameSelectionClassSpecificCases}.
     */
    protected Expression<Object> buildFailoverNameSelectionBasedOnTypeAndTranslation(
        @NotNull final CriteriaBuilder cb, @NotNull final Root<T> root, @NotNull final CriteriaQuery<?> cq,
        @NotNull final Class<?> javaType, @NotNull final String propertyName, final Map<Class<?>, String> inheritedClassNameMessageCode) {

        // Each subclass becomes a pair of a type test on the joined entity and its display text;
        // with no translator the message code itself is shown.
        final List<Pair<Predicate, String>> collected = inheritedClassNameMessageCode.entrySet().stream()
            .map(e -> {
                final Class<?> clazz       = e.getKey();
                final String   messageCode = e.getValue();

                final String translatedName = (null != translator) ? translator.apply(messageCode) : messageCode;

                // root.join is called once per entry, so every subclass adds its own LEFT join
                // instead of sharing one.
                return new Pair<>(root.join(propertyName, JoinType.LEFT).type().in(clazz), translatedName);
            })
            .collect(Collectors.toList());

        @SuppressWarnings("unchecked")
        final CriteriaBuilder.Case<Object> objectCase = cb.selectCase();
        // WHEN branches follow the map's iteration order and SQL CASE takes the first match, so
        // overlapping class hierarchies depend on that order.
        for (final Pair<Predicate, String> predicateStringPair : collected) {
            objectCase.when(predicateStringPair.getFirst(), predicateStringPair.getSecond());
        }
        // Property-path cases come after the message-code cases, so a class in both lists gets the
        // message-code text.
        addFailoverNameSelectionClassSpecificCases(cb, root, cq, propertyName, javaType, objectCase);
        // Rows matching no branch, including a null association from the LEFT join, select an
        // empty string.
        final Expression<Object> nameExpression = objectCase.otherwise("");
        return nameExpression;
    }

    /**
     * Extends CASE statement created in {@link #buildFailoverNameSelectionBasedOnTypeAndTranslation} with type-specific names.
     * For each such class a subquery follows its property path and selects the name of the reached entity.
     */
    private void addFailoverNameSelectionClassSpecificCases(
        @NotNull final CriteriaBuilder cb, @NotNull final Root<T> root, @NotNull final CriteriaQuery<?> cq,
        @NotNull final String propertyName, @NotNull final Class<?> javaType, @NotNull final CriteriaBuilder.Case<Object> objectCase) {

        // An empty list adds no cases.
        final List<Class<?>> displayNameAnnotatedClasses = getDisplayNameAnnotatedInheritedClasses.apply(javaType);
        for (final Class<?> clazz : displayNameAnnotatedClasses) {
            final Join<Object, Object> join = root.join(propertyName, JoinType.LEFT);

            final Subquery<String> subquery     = cq.subquery(String.class);
            final Root<?>          subqueryRoot = subquery.from(clazz);

            // Each element is joined INNER from the subquery root, e.g. ["odDataRecord",
            // "stopIdentificator"] selects odDataRecord.stopIdentificator.name; an empty path
            // selects the name of clazz itself.
            final List<String> propertyPath = getDisplayNamePropertyPath.apply(clazz);
            From<?, ?> o = subqueryRoot;
            for (final String element : propertyPath) {
                o = o.join(element, JoinType.INNER);
            }
            // Correlates the subquery with the outer row by id; a broken link in the INNER joins
            // yields no row, so this branch gives null rather than falling to the empty string.
            subquery.where(cb.equal(join.get("id"), subqueryRoot.get("id")));
            subquery.select(o.get("name"));

            objectCase.when(join.type().in(clazz), subquery);
        }
    }

    /**
     * True when at least one subclass resolves its name through a property path.
     */
    protected boolean hasDisplayNameAnnotatedInheritedClasses(final Class<?> clazz) {
        return getDisplayNameAnnotatedInheritedClasses.apply(clazz).size() > 0;
    }
}
