/*
 * Builds a name search predicate over the entity's name column, which is chosen from the entity
 * class. When that column is null, a translated class-wide name from the supplied message-code and
 * translator functions takes its place. Quoted text is matched exactly and other text as a
 * case-insensitive substring.
 */
package com.garlania.service.business.specification;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.StringUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.jpa.domain.Specification;

/**
 * Default specification to search for an entity depending on it's name, that is either taken from basic name or a dynamic name of subclass. Name search is case-insensitive except for exact search option.
 */
public class OptionSearchSpecification<T extends IPersistable> implements Specification<T> {

    private final        Class<T>               dataClass;
    private final        String                 searchText;
    private final        Function<String,  String>   translator;
    private final        Function<Class<?>, String>  getDynamicNameMessageCodes;

    public OptionSearchSpecification(final Class<T> dataClass,
                                     final String searchText,
                                     final Function<String,  String> translator,
                                     final Function<Class<?>, String> getDynamicNameMessageCodes){
        this.dataClass                   = dataClass;
        this.searchText                  = searchText;
        this.translator                  = translator;
        this.getDynamicNameMessageCodes  = getDynamicNameMessageCodes;
    }

    @Override
    public Predicate toPredicate(@NotNull Root<T> root, @NotNull CriteriaQuery<?> query, @NotNull CriteriaBuilder cb) {

        if(searchText == null){
            // A null search text adds no restriction, since and() with no arguments is always
            // true.
            return cb.and();
        }

        final Path<Object>                              path           = getPropertyName(root);
        final String                                    dynamicName    = getDynamicName();
        // COALESCE returns the column value and falls back to the translated dynamic name only
        // when the column is null; with no dynamic name the fallback is itself null.
        final CriteriaBuilder.Coalesce<Object>          nameExpression = cb.coalesce().value(path).value(dynamicName);

        // Trimming applies to both branches. Quoted text is compared by plain equality, so case
        // matters. "  Depot " gives lower(coalesce(name, fallback)) LIKE '%depot%', and blank text
        // gives '%%', which matches any row whose coalesced name is non-null.
        final String value = searchText.trim();
        if(StringUtils.isSurroundedWithQuotes(value)){
            return cb.equal(nameExpression, StringUtils.removeFirstAndLastQuotes(value));
        }

        // Case-insensitive match using the SQL lower function
        return cb.like(cb.function("lower", String.class, nameExpression), "%" + value.toLowerCase() + "%");
    }

    @Nullable
    private String getDynamicName(){
        // This runs on every non-null search, so the code function must be set; the translator is
        // only needed when a code comes back.
        final String dynamicNameMessageCode = getDynamicNameMessageCodes.apply(dataClass);
        if(dynamicNameMessageCode == null) {
            return null;
        }
        return translator.apply(dynamicNameMessageCode);
    }


    /**
     * IPossiblyLinearExpression subtypes other than DefaultCost use assignedName, and that test
     * runs before the GroupLocation test. GroupLocation subtypes use their group's name, and every
     * other class uses name.
     */
    private Path<Object> getPropertyName(final @NotNull Root<T> root) {
        // Override default name with assignedName for IPossiblyLinearExpression.
        if(ReflectionUtil.isClassExtends(dataClass, IPossiblyLinearExpression.class) && !dataClass.equals(DefaultCost.class)) {
            return root.get("assignedName");
        } else if (ReflectionUtil.isClassExtends(dataClass, GroupLocation.class)) {
            // root.join defaults to an inner join, so rows without a group never match, and each
            // evaluation of the specification adds a new join.
            return root.join("group").get("name");
        }
        return root.get("name");
    }
}
