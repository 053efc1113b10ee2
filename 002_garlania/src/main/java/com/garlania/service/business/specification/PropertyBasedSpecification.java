/*
 * Turns a table's per-column text filters into one JPA Criteria predicate for a Spring Data query.
 * toPredicate sends each non-empty filter to buildPredicate, which reads the attribute's Java type
 * from the root's metamodel and hands off to a builder for that type: numbers, booleans, dates and
 * times, text, enums, related entities, collections, enum sets, custom types, occurrences and
 * linear expressions. Most text-like builders share one convention: a value wrapped in quotes must
 * match exactly, otherwise it is a case-insensitive substring match. Translations, custom type
 * implementations, inherited class names and measurement units come in as functions through the
 * constructor and are looked up again on each filter. Several builders set distinct on the shared
 * query, so one join filter changes the row set for every filter.
 */
package com.garlania.service.business.specification;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPLEWrapper;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LRWrapper;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.project.table.Properties;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.event.Occurrence;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.data.util.WellKnownMessageCodes;
import com.garlania.service.business.StringUtils;
import com.garlania.service.business.specification.expression.AExpressionNode;
import com.garlania.service.business.specification.expression.ExpressionQueryBuilder;
import com.garlania.service.business.specification.expression.ExpressionToTreeConverter;
import com.garlania.service.business.util.CriteriaUtils;
import com.garlania.service.domain.util.UserAwareFormatters;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Besides its own fields, it uses translator, getInheritedClassNameMessageCodes,
 * getDisplayNamePropertyPath, hasDisplayNameAnnotatedInheritedClasses and
 * buildFailoverNameSelectionBasedOnTypeAndTranslation, which are declared in
 * APropertyBasedSpecification.
 */
public class PropertyBasedSpecification<T extends IPersistable> extends APropertyBasedSpecification<T> implements Specification<T> {
    /**
     * Only buildCustomTypePredicate reads it, to find the filtered field by reflection and take
     * its generic type.
     */
    private final Class<T> dataClass;
    private final Properties properties;
    /**
     * Maps a custom type class to the implementation classes whose translated names are matched
     * against the filter text.
     */
    private final Function<Class<?>, List<Class<?>>> customTypeResolver;
    private final Function<Class<?>, String> getCustomTypeNameMessageCode;
    /**
     * Used for collection filters and applied to the collection's element class; a non-empty map
     * switches the name comparison to a coalesce with a failover name.
     */
    private final Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodesInheritingClass;
    /**
     * Read on each hasGroupDescendants call, so the set can change between filters.
     */
    private final Supplier<Set<Class<?>>> getInheritedClassNameRoots;
    private final Supplier<List<MeasurementUnit>> measurementUnitSupplier;
    /**
     * Maps the text the user types for a type alias back to a message code; tokens that map to
     * null are dropped, and it is also passed into ExpressionQueryBuilder.
     */
    private final Function<String, String> reverseTranslator;
    /**
     * Passed unchanged into the linear expression predicate builders.
     */
    private final Long scenarioId;

    /**
     * Four of the functions go to the superclass; the others are kept here. Nothing is called
     * during construction, so the suppliers are first used only when a predicate is built.
     */
    public PropertyBasedSpecification(
            Class<T> dataClass,
            Properties properties,
            Function<String, String> translator,
            Function<String, String> reverseTranslator,
            Function<Class<?>, List<Class<?>>> customTypeResolver,
            Function<Class<?>, String> getCustomTypeNameMessageCode,
            Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodes,
            Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodesInheritingClass,
            Function<Class<?>, List<String>> getDisplayNamePropertyPath,
            Function<Class<?>, List<Class<?>>> getDisplayNameAnnotatedInheritedClasses,
            Supplier<Set<Class<?>>> getInheritedClassNameRoots,
            Supplier<List<MeasurementUnit>> measurementUnitSupplier,
            Long scenarioId) {
        super(translator, getInheritedClassNameMessageCodes, getDisplayNameAnnotatedInheritedClasses, getDisplayNamePropertyPath);
        this.dataClass = dataClass;
        this.properties = properties;
        this.customTypeResolver = customTypeResolver;
        this.getCustomTypeNameMessageCode = getCustomTypeNameMessageCode;
        this.getInheritedClassNameMessageCodesInheritingClass = getInheritedClassNameMessageCodesInheritingClass;
        this.getInheritedClassNameRoots = getInheritedClassNameRoots;
        this.measurementUnitSupplier = measurementUnitSupplier;
        this.reverseTranslator = reverseTranslator;
        this.scenarioId = scenarioId;
    }

    /**
     * Each filter with a non-empty value becomes a predicate; nulls are dropped and each predicate
     * is wrapped in a Specification lambda (cast to Serializable as well) so Specification::and
     * can chain them, and the chain is applied once to the real root. With no usable filters the
     * result is cb.and(), an empty conjunction that is always true, so nothing is filtered out.
     * Example: filters name=abc and count=>5 give lower(name) like '%abc%' AND count > 5.
     */
    @Override
    public Predicate toPredicate(@NotNull Root<T> root, @NotNull CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
        return properties.getFilters().stream()
                .filter(f -> !f.getValue().isEmpty())
                .map(f -> buildPredicate(criteriaBuilder, root, query, f.getProperty(), f.getValue()))
                .filter(Objects::nonNull)
                .map(p -> (Specification<T> & Serializable) (r, q, b) -> p)
                .reduce(Specification::and)
                .map(s -> s.toPredicate(root, query, criteriaBuilder))
                .orElse(criteriaBuilder.and());
    }

    /**
     * The order of the type checks decides the builder: enums and primitives first, then the boxed
     * and date types, and group types before EnumSet, IPersistable and Collection. getAttribute
     * throws IllegalArgumentException for an unknown property; that exception is not caught here,
     * unlike the parse errors.
     */
    private Predicate buildPredicate(CriteriaBuilder cb, Root<T> root, CriteriaQuery<?> cq, @NotNull String propertyName, @NotNull String valueStr) {
        try {
            // Trimming lets the operator prefixes and quote checks below see the first and last
            // typed characters.
            String value = valueStr.trim();
            Class<?> javaType = root.getModel().getAttribute(propertyName).getJavaType();
            if (javaType.isEnum()) {
                return buildEnumValuesPredicate(cb, root.get(propertyName), javaType, value);
            }
            // Primitives are chosen by type name; char, short and byte fall through to cb.or(), an
            // empty disjunction that matches no row.
            if (javaType.isPrimitive()) {
                switch (javaType.getName()) {
                    case "int": return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseInt);
                    case "long": return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseLong);
                    case "double": return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseDouble);
                    case "float": return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseFloat);
                    case "boolean": return buildBooleanPredicate(cb, root.get(propertyName), value, SmartParser::smartParseBoolean);
                }
                return cb.or();
            }
            // Example: Pump gives lower(col) like '%pump%', while "Pump" in quotes gives col =
            // 'Pump', case-sensitive.
            if (ReflectionUtil.isClassExtends(javaType, String.class)) {
                if (StringUtils.isSurroundedWithQuotes(value)) {
                    return cb.equal(root.get(propertyName), StringUtils.removeFirstAndLastQuotes(value));
                } else {
                    return cb.like(cb.function("lower", String.class, root.get(propertyName)), "%" + value.toLowerCase() + "%");
                }
            }
            if (ReflectionUtil.isClassExtends(javaType, Integer.class)) {
                return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseInt);
            }
            if (ReflectionUtil.isClassExtends(javaType, Long.class)) {
                return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseLong);
            }
            if (ReflectionUtil.isClassExtends(javaType, Float.class)) {
                return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseFloat);
            }
            if (ReflectionUtil.isClassExtends(javaType, Double.class)) {
                return buildNumericPredicate(cb, root.get(propertyName), value, UserAwareFormatters::parseDouble);
            }
            if (ReflectionUtil.isClassExtends(javaType, Boolean.class)) {
                return buildBooleanPredicate(cb, root.get(propertyName), value, SmartParser::smartParseBoolean);
            }
            if (ReflectionUtil.isClassExtends(javaType, LocalDate.class)) {
                return buildLocalDatePredicate(cb, root.get(propertyName), value, SmartParser::smartParseLocalDate);
            }
            if (ReflectionUtil.isClassExtends(javaType, LocalDateTime.class)) {
                return buildLocalDateTimePredicate(cb, root.get(propertyName), value, SmartParser::smartParseLocalDateTime);
            }
            if (ReflectionUtil.isClassExtends(javaType, LocalTime.class)) {
                return buildLocalTimePredicate(cb, root.get(propertyName), value, SmartParser::smartParseLocalTime);
            }
            if (ReflectionUtil.isClassExtends(javaType, MeasurementUnit.class)) {
                return buildMeasurementUnitPredicate(cb, root, propertyName, value);
            }
            // Checked before the IPersistable branch so that types under a group root use the
            // failover name lookup rather than the plain joined name.
            if (hasGroupDescendants(javaType)) {
                return buildGroupPersistablePredicate(cb, root, cq, propertyName, value, javaType);
            }
            if (ReflectionUtil.isClassExtends(javaType, EnumSet.class)) {
                return buildEnumSetPredicate(cb, root, propertyName, value);
            }
            if (ReflectionUtil.isClassExtends(javaType, IPersistable.class)) {
                return buildPersistablePredicate(cb, root, cq, propertyName, value);
            }
            if (ReflectionUtil.isClassExtends(javaType, Collection.class)) {
                return buildCollectionPredicate(cb, root, cq, propertyName, value);
            }
            if (ReflectionUtil.isClassExtends(javaType, CustomType.class)) {
                return buildCustomTypePredicate(cb, root, propertyName, value);
            }
            if (ReflectionUtil.isClassExtends(javaType, LRWrapper.class)) {
                return buildLEWrapperTypePredicate(cb, root, propertyName, value);
            }
            if (ReflectionUtil.isClassExtends(javaType, Occurrence.class)) {
                return buildOccurrenceTypePredicate(cb, root, cq, propertyName, value);
            }
            // The value is split into a types part and an expression part, and the root entity's
            // class picks one of three subquery builders; for any other root class the code falls
            // through to the no-match predicate below.
            if (ReflectionUtil.isClassExtends(javaType, LinearExpression.class)) {
                TypedExpressionRecord typedExpression = prepareTypesAndExpression(value);
                if (ReflectionUtil.isClassExtends(root.getModel().getJavaType(), LinearCustomConstraint.class)) {
                    return buildLETypedPredicateFromExpressionCC(cb, root, propertyName, typedExpression, this.scenarioId);
                }
                if (ReflectionUtil.isClassExtends(root.getModel().getJavaType(), LinearRange.class)) {
                    return buildLETypePredicateFromExpressionLR(cb, root, propertyName, typedExpression, this.scenarioId);
                }
                if (ReflectionUtil.isClassExtends(root.getModel().getJavaType(), ObjectiveMember.class)) {
                    return buildLETypePredicateFromExpressionOM(cb, root, propertyName, typedExpression, this.scenarioId);
                }
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            // unparsable value: fall through to a predicate that matches nothing
        }
        // Also reached when no branch matched the attribute type, so unsupported types filter out
        // every row.
        return cb.or();
    }

    /**
     * json_extract_path_text is a PostgreSQL function; it reads the "type" key of the stored value
     * as text, which is then substring-matched. Quotes are not treated as an exact-match marker
     * here.
     */
    private Predicate buildOccurrenceTypePredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, CriteriaQuery<?> cq, @NotNull String propertyName, @NotNull String value) {
        return cb.like(cb.function("lower", String.class, cb.function("json_extract_path_text", String.class, root.get(propertyName), cb.literal("type"))), "%" + value.toLowerCase() + "%");
    }

    /**
     * True when ReflectionUtil.isClassExtends holds between the class and any root returned by
     * getInheritedClassNameRoots.
     */
    private boolean hasGroupDescendants(Class<?> clazz) {
        return getInheritedClassNameRoots.get().stream()
                .anyMatch(root -> ReflectionUtil.isClassExtends(clazz, root));
    }

    /**
     * Sets distinct on the whole query. The left join keeps rows with no related entity, but a
     * null name fails both equal and like, so those rows still drop out.
     */
    private Predicate buildPersistablePredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull CriteriaQuery<?> cq, @NotNull String propertyName, @NotNull String value) {
        cq.distinct(true);
        Path<Object> expression = root.join(propertyName, JoinType.LEFT).get("name");
        if (StringUtils.isSurroundedWithQuotes(value)) {
            return cb.equal(expression, StringUtils.removeFirstAndLastQuotes(value));
        }
        return cb.like(cb.function("lower", String.class, expression), "%" + value.toLowerCase() + "%");
    }

    /**
     * A row matches when any element's display name matches, and the left join repeats the root
     * row once per element, hence distinct. When the attribute is a Field, the element class is
     * resolved and the join is extended along its display-name path; for example a path of [site]
     * compares the element's site.name instead of the element's own name.
     */
    private Predicate buildCollectionPredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull CriteriaQuery<?> cq, @NotNull String propertyName, @NotNull String value) {
        cq.distinct(true);
        Member javaMember = root.getModel().getAttribute(propertyName).getJavaMember();
        Join<Object, Object> join = root.join(propertyName, JoinType.LEFT);
        Map<Class<?>, String> inheritedClassNameMessageCode = null;
        Class<?> javaType = null;
        if(javaMember instanceof Field) {
            javaType = ReflectionUtil.getGenericClass((Field) javaMember);
            inheritedClassNameMessageCode = getInheritedClassNameMessageCodesInheritingClass.apply(javaType);
            List<String> propertyPath = getDisplayNamePropertyPath.apply(javaType);
            for (String element : propertyPath) {
                join = join.join(element, JoinType.LEFT);
            }
        }
        Expression<Object> expression;
        // Both the element class and a non-empty inherited-class map are needed for the failover;
        // the stored name still wins in coalesce whenever it is not null.
        if (null != javaType && null != inheritedClassNameMessageCode && !inheritedClassNameMessageCode.isEmpty()) {
            Expression<Object> nameFailoverExpression = buildFailoverNameSelectionBasedOnTypeAndTranslation(cb, root, cq, javaType, propertyName, inheritedClassNameMessageCode);
            expression = cb.coalesce(join.get("name"), nameFailoverExpression);
        } else {
            expression = join.get("name");
        }
        if (StringUtils.isSurroundedWithQuotes(value)) {
            return cb.equal(expression, StringUtils.removeFirstAndLastQuotes(value));
        } else {
            return cb.like(cb.function("lower", String.class, expression), "%" + value.toLowerCase() + "%");
        }
    }

    /**
     * The enum set is stored as a database array, and PostgreSQL's array_position returns null
     * when the element is absent. Each enum constant's message code is translated and matched
     * against the value, and the matching constant names become OR-ed presence checks. Example: if
     * the translations of two constants both contain the text, the predicate is two array_position
     * checks joined by OR.
     */
    private Predicate buildEnumSetPredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull String value) {
        Member javaMember = root.getModel().getAttribute(propertyName).getJavaMember();
        // Stays empty when the attribute is not backed by a Field, and then the reduce below
        // yields cb.or(), which matches nothing.
        List<String> enumStringValuesToFind = Collections.emptyList();
        if (javaMember instanceof Field) {
            Class<Object> enumClass = ReflectionUtil.getGenericClass((Field) javaMember);
            java.util.function.Predicate<Enum<?>> enumValueFilter;
            if (StringUtils.isSurroundedWithQuotes(value)) {
                enumValueFilter = ev -> translator.apply(WellKnownMessageCodes.messageCode(ev)).equals(StringUtils.removeFirstAndLastQuotes(value));
            } else {
                enumValueFilter = ev -> translator.apply(WellKnownMessageCodes.messageCode(ev)).toLowerCase().contains(value.toLowerCase());
            }
            enumStringValuesToFind = Arrays.stream((Enum<?>[]) enumClass.getEnumConstants())
                    .filter(enumValueFilter)
                    .map(Enum::name)
                    .collect(Collectors.toList());
        }
        return enumStringValuesToFind.stream()
                .map(v -> cb.isNotNull(cb.function("array_position", Integer.class, root.get(propertyName), cb.literal(v))))
                .reduce(cb::or)
                .orElseGet(() -> cb.or());
    }

    /**
     * Distinct is set only when the type has no display-name-annotated inherited classes. The
     * stored name is preferred through coalesce, and either the joined name or a name built from
     * the type and its translation is the fallback.
     */
    private Predicate buildGroupPersistablePredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull CriteriaQuery<?> cq, @NotNull String propertyName, @NotNull String value, @NotNull Class<?> javaType) {
        if (!hasDisplayNameAnnotatedInheritedClasses(javaType)) {
            cq.distinct(true);
        }
        Map<Class<?>, String> inheritedClassNameMessageCode = getInheritedClassNameMessageCodes.apply(javaType);
        Expression<Object> nameExpression;
        if (inheritedClassNameMessageCode.isEmpty()) {
            nameExpression = root.join(propertyName, JoinType.LEFT).get("name");
        } else {
            nameExpression = buildFailoverNameSelectionBasedOnTypeAndTranslation(cb, root, cq, javaType, propertyName, inheritedClassNameMessageCode);
        }
        Expression<Object> fullNameExpression = cb.coalesce(root.join(propertyName, JoinType.LEFT).get("name"), nameExpression);
        if (StringUtils.isSurroundedWithQuotes(value)) {
            String noQuotesValue = StringUtils.removeFirstAndLastQuotes(value);
            return cb.equal(fullNameExpression, noQuotesValue);
        } else {
            return cb.like(cb.function("lower", String.class, fullNameExpression), "%" + value.toLowerCase() + "%");
        }
    }

    /**
     * Matching happens in memory: every unit's translated name is tested with the quote-aware
     * predicate, and the matching ids are compared with the joined unit id. Example: units
     * translated Meter and Kilometer with value meter select both ids, while "Meter" in quotes
     * selects only the first.
     */
    private Predicate buildMeasurementUnitPredicate(CriteriaBuilder cb, Root<T> root, String propertyName, String value) {
        BiPredicate<String, String> comparison = valuePredicate(value);
        List<Long> unitIds = measurementUnitSupplier.get()
                .stream()
                .filter(u -> comparison.test(translator.apply(u.getName()), value))
                .map(MeasurementUnit::getId)
                .collect(Collectors.toList());
        return buildMultiValuePredicate(cb, root.join(propertyName, JoinType.LEFT).get("id"), unitIds);
    }

    /**
     * The field's generic class is resolved to its implementation classes; those whose translated
     * type name matches are compared by canonical class name with the joined clsName column.
     */
    private Predicate buildCustomTypePredicate(CriteriaBuilder cb, Root<T> root, String propertyName, String value) {
        Class<?> customTypeClass = ReflectionUtil.getGenericClass(ReflectionUtil.getField(propertyName, dataClass));
        List<Class<?>> implementations = customTypeResolver.apply(customTypeClass);
        BiPredicate<String, String> valuePredicate = valuePredicate(value);
        List<String> filteredImplementations = implementations.stream()
                .filter(c -> valuePredicate.test(translator.apply(getCustomTypeNameMessageCode.apply(c)), value))
                .map(Class::getCanonicalName)
                .collect(Collectors.toList());
        return buildMultiValuePredicate(cb, root.join(propertyName, JoinType.LEFT).get("clsName"), filteredImplementations);
    }

    /**
     * Matches the joined wrapper's range name as a substring only; quoted values are not handled
     * as exact matches here.
     */
    private Predicate buildLEWrapperTypePredicate(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull String value) {
        Path<Object> expression = root.join(propertyName, JoinType.LEFT).get("range").get("name");
        return cb.like(cb.function("lower", String.class, expression), "%" + value.toLowerCase() + "%");
    }

    /**
     * The lhs flag is true only when the property is named lhs, ignoring case; any other property
     * is handled on the right-hand side.
     */
    private Predicate buildLETypedPredicateFromExpressionCC(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull TypedExpressionRecord typedExpression, Long scenarioId) {
        return buildLETypePredicateFromExpressionCC(cb, root, propertyName, typedExpression, propertyName.equalsIgnoreCase("lhs"), scenarioId);
    }

    /**
     * The subquery is built from a separate CriteriaQuery over LinearCustomConstraint, joined
     * through the same property name as the outer root. The type predicate can read both the outer
     * root (lhs checks) and the subquery join (rhsType checks).
     */
    private Predicate buildLETypePredicateFromExpressionCC(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull TypedExpressionRecord typedExpression, boolean isLhs, Long scenarioId) {
        CriteriaQuery<LinearCustomConstraint> query = cb.createQuery(LinearCustomConstraint.class);
        Subquery<Long> sq = query.subquery(Long.class);
        Root<LinearCustomConstraint> sqRoot = sq.from(LinearCustomConstraint.class);
        Join<LinearCustomConstraint, LinearExpression> lccToLe = sqRoot.join(propertyName, JoinType.LEFT);
        return buildLeExpressionPredicate(cb, root, sq, sqRoot, lccToLe, typedExpression, buildLeTypePredicateCc(cb, typedExpression.types(), root, sqRoot, lccToLe, isLhs), isLhs, scenarioId);
    }

    /**
     * Same subquery shape as the custom constraint case, but the type predicate only restricts
     * rhsType on the joined expression, and isLhs is always false.
     */
    private Predicate buildLETypePredicateFromExpressionOM(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull TypedExpressionRecord typedExpression, Long scenarioId) {
        CriteriaQuery<ObjectiveMember> query = cb.createQuery(ObjectiveMember.class);
        Subquery<Long> sq = query.subquery(Long.class);
        Root<ObjectiveMember> sqRoot = sq.from(ObjectiveMember.class);
        Join<ObjectiveMember, LinearExpression> omToLe = sqRoot.join(propertyName, JoinType.LEFT);
        return buildLeExpressionPredicate(cb, root, sq, sqRoot, omToLe, typedExpression, buildLeTypePredicate(cb, typedExpression.types(), omToLe), false, scenarioId);
    }

    /**
     * Same as the objective member case, with LinearRange as the subquery entity.
     */
    private Predicate buildLETypePredicateFromExpressionLR(@NotNull CriteriaBuilder cb, @NotNull Root<T> root, @NotNull String propertyName, @NotNull TypedExpressionRecord typedExpression, Long scenarioId) {
        CriteriaQuery<LinearRange> query = cb.createQuery(LinearRange.class);
        Subquery<Long> sq = query.subquery(Long.class);
        Root<?> sqRoot = sq.from(LinearRange.class);
        Join<LinearRange, LinearExpression> lrToLe = sqRoot.join(propertyName, JoinType.LEFT);
        return buildLeExpressionPredicate(cb, root, sq, sqRoot, lrToLe, typedExpression, buildLeTypePredicate(cb, typedExpression.types(), lrToLe), false, scenarioId);
    }

    /**
     * Splits at the first colon. Example: "Limit, Variable : x + y" gives types "Limit, Variable",
     * expression "x + y" and or=false. Without a colon the whole text serves as both types and
     * expression, and or=true.
     */
    private TypedExpressionRecord prepareTypesAndExpression(@NotNull String value) {
        int colonIndex = value.indexOf(':');
        boolean typeOrExpression = true;
        String types = value;
        String expression = value;
        if (colonIndex != -1) {
            types = value.substring(0, colonIndex).trim();
            expression = value.substring(colonIndex + 1).trim();
            typeOrExpression = false;
        }
        return new TypedExpressionRecord(types, expression, typeOrExpression);
    }

    /**
     * Joins from the expression through its members to each member's var wrapper, and from there
     * to the five kinds of objects a wrapper can point to, so the expression builder can match any
     * of them.
     */
    @SuppressWarnings("rawtypes")
    private Predicate buildLeExpressionPredicate(@NotNull CriteriaBuilder cb,
                                                 @NotNull Root<T> root,
                                                 Subquery<Long> sq,
                                                 Root<?> sqRoot,
                                                 Join<?, ?> iplToLe,
                                                 @NotNull TypedExpressionRecord expression,
                                                 Predicate typePredicate,
                                                 boolean isLhs,
                                                 Long scenarioId) {

        ExpressionQueryBuilder expressionQueryBuilder = new ExpressionQueryBuilder();
        ExpressionParser parser = new SpelExpressionParser();
        ExpressionToTreeConverter expressionToTreeConverter = new ExpressionToTreeConverter();

        Join<LinearExpression, LEMember> leToLm = iplToLe.join("members", JoinType.LEFT);
        Join<LEMember, IPLEWrapper> leToIplew = leToLm.join("var", JoinType.LEFT);
        Join<IPLEWrapper, LinearFlowConstraint> iplewToLfc = leToIplew.join("lfc", JoinType.LEFT);
        Join<IPLEWrapper, DefaultCost> iplewToDfc = leToIplew.join("dc", JoinType.LEFT);
        Join<IPLEWrapper, LinearCustomConstraint> iplewToLcc = leToIplew.join("lcc", JoinType.LEFT);
        Join<IPLEWrapper, LinearSiteConstraint> iplewToLsc = leToIplew.join("lsc", JoinType.LEFT);
        Join<IPLEWrapper, ProductionPolicy> iplewToPp = leToIplew.join("pp", JoinType.LEFT);

        try {
            // Any exception from parsing or building the tree is caught below. With a type
            // predicate, the fallback keeps only rows whose id is among the distinct subquery ids
            // that pass the type predicate.
            AExpressionNode expressionTree = expressionToTreeConverter.parseExpression(parser, expression.expression());
            return expressionQueryBuilder.getFilteredConstraintsPredicate(cb, root, sq, sqRoot, iplToLe,
                    iplewToLfc, iplewToDfc, iplewToLcc, iplewToLsc, iplewToPp, expressionTree, typePredicate, expression.or(), isLhs, scenarioId, reverseTranslator);
        } catch (Exception e) {
            if (typePredicate != null) {
                sq.select(sqRoot.get("id")).distinct(true);
                sq.where(typePredicate);
                return cb.in(root.get("id")).value(sq);
            } else {
                // id < 0 is used here, as in buildLeTypePredicateCc, to express a condition that
                // no row satisfies.
                return cb.lessThan(root.get("id"), 0);
            }
        }
    }

    /**
     * Returns null when no types were typed, which means no type restriction. On the left side,
     * the aliases map to the ASSIGN constraint type, to "no assigned name but has an lhs" (null or
     * empty name), or to "neither assigned name nor lhs". On the right side, the common rhsType
     * checks apply, plus rhs is null for the unassigned alias.
     */
    private Predicate buildLeTypePredicateCc(@NotNull CriteriaBuilder cb, @NotNull String types, Root<?> root, Root<?> sqRoot, Join<?, ?> sqRootJoin, boolean isLhs) {
        if(!StringUtilities.isEmpty(types)) {
            List<Predicate> typePredicates = new ArrayList<>();
            List<String> tokens = createTokensFromRequestedTypes(types);
			if(isLhs) {
				if(tokens.contains(Messages.RhsTypeFilterAlias_AssignedName)) {
					typePredicates.add(cb.equal(sqRoot.get("constraintType"), ConstraintType.ASSIGN));
				}
				if(tokens.contains(Messages.RhsTypeFilterAlias_AllExpressions)) {
					typePredicates.add(cb.and(cb.isNull(root.get("assignedName")), cb.isNotNull(root.get("lhs"))));
					typePredicates.add(cb.and(cb.equal(root.get("assignedName"), ""), cb.isNotNull(root.get("lhs"))));
				}
				if(tokens.contains(Messages.RhsTypeFilterAlias_Unassigned)) {
					typePredicates.add(cb.and(cb.isNull(root.get("assignedName")), cb.isNull(root.get("lhs"))));
				}
				// ensure false
				if(typePredicates.isEmpty()) {
					typePredicates.add(cb.lessThan(root.get("id"), 0));
				}
            } else {
                // Replaces the list created above, so the unassigned check is added to the common
                // predicates.
                typePredicates = buildLeTypePredicateCommon(cb, tokens, sqRootJoin);
                if (tokens.contains(Messages.RhsTypeFilterAlias_Unassigned)) {
                    typePredicates.add(cb.and(cb.isNull(root.get("rhs"))));
                }
			}
            // On the lhs side the list is never empty at this point; only the rhs side can reach
            // the null return with types present.
            if (!typePredicates.isEmpty()) {
                return cb.or(typePredicates.toArray(Predicate[]::new));
            }
        }
        return null;
    }

    /**
     * Splits on commas, trims, drops blanks and removes duplicates through a set, so the token
     * order is not kept. The tokens are then reverse-translated, unknown ones (null) dropped, and
     * duplicates removed again because two typed texts can map to the same code. Example: " Limit
     * , ,Limit" becomes one Limit token before translation.
     */
    private List<String> createTokensFromRequestedTypes(String types) {
        return Stream.of(types.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet())
                .stream()
                .map(reverseTranslator)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Used for objective members and ranges, which have no unassigned alias; it returns null when
     * no token maps to a type.
     */
    private Predicate buildLeTypePredicate(@NotNull CriteriaBuilder cb, @NotNull String types, Join<?, ?> sqRootJoin) {
        List<String> tokens = createTokensFromRequestedTypes(types);
        List<Predicate> typePredicates = buildLeTypePredicateCommon(cb, tokens, sqRootJoin);
        if (!typePredicates.isEmpty()) {
            return cb.or(typePredicates.toArray(Predicate[]::new));
        }
        return null;
    }

    /**
     * Each token can add one RhsType through fromFilterableText, plus a whole group for the
     * all-expressions, all-variable and all-limit aliases; the set keeps each type once, giving
     * one equality on rhsType per type. Null or empty tokens yield an empty list.
     */
    private List<Predicate> buildLeTypePredicateCommon(@NotNull CriteriaBuilder cb, List<String> tokens, Join<?, ?> sqRootJoin) {
        if (tokens != null && !tokens.isEmpty()) {
            Set<RhsType> filteredTypes = new HashSet<>();
            for (String token : tokens) {
                RhsType type = RhsType.fromFilterableText(token);
                if (type != null) {
                    filteredTypes.add(type);
                }
                if (token.equalsIgnoreCase(Messages.RhsTypeFilterAlias_AllExpressions)) {
                    Collections.addAll(filteredTypes, RhsType.expressionTypes());
                }
                if (token.equalsIgnoreCase(Messages.RhsTypeFilterAlias_AllVariable)) {
                    Collections.addAll(filteredTypes, RhsType.variableTypes());
                }
                if (token.equalsIgnoreCase(Messages.RhsTypeFilterAlias_AllLimit)) {
                    Collections.addAll(filteredTypes, RhsType.limitTypes());
                }
            }
            List<Predicate> list = new ArrayList<>();
            for (RhsType filteredType : filteredTypes) {
                list.add(cb.equal(sqRootJoin.get("rhsType"), filteredType));
			}
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Matches against the translation of each constant's toString(), not its message code as in
     * the enum set case, and compares the column with the matching constants.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Predicate buildEnumValuesPredicate(CriteriaBuilder cb, Path<String> path, Class<?> javaType, String value) {
        BiPredicate<String, String> valuePredicate = valuePredicate(value);
        List<?> enumValues = Arrays.stream(javaType.getEnumConstants())
                .filter(c -> valuePredicate.test(translator.apply(c.toString()), value))
                .collect(Collectors.toList());
        return buildMultiValuePredicate(cb, path, enumValues);
    }

    /**
     * An empty list gives cb.or() (no row), one value gives equality and more values give IN.
     * Example: [A] gives path = A, and [A, B] gives path IN (A, B).
     */
    private <C> Predicate buildMultiValuePredicate(CriteriaBuilder cb, Path<String> path, List<C> values) {
        if(values.isEmpty()) {
            return cb.or();
        }
        if(values.size() == 1) {
            return cb.equal(path, values.get(0));
        }
        return path.in(values);
    }

    /**
     * Two-character operators are tested before their one-character prefixes, so ">=5" is not read
     * as ">" followed by "=5". Example: ">=10" gives path >= 10, and "10" with no operator gives
     * equality. A parse failure throws NumberFormatException, which buildPredicate turns into a
     * no-match predicate.
     */
    private <N extends Number> Predicate buildNumericPredicate(CriteriaBuilder cb, Path<N> path, String value, Function<String, N> parse) {
        if (value.startsWith("=")) {
            return cb.equal(path, parse.apply(value.substring(1)));
        } else if (value.startsWith(">=")) {
            return cb.ge(path, parse.apply(value.substring(2)));
        } else if (value.startsWith("<=")) {
            return cb.le(path, parse.apply(value.substring(2)));
        } else if (value.startsWith("<")) {
            return cb.lt(path, parse.apply(value.substring(1)));
        } else if (value.startsWith(">")) {
            return cb.gt(path, parse.apply(value.substring(1)));
        } else {
            return cb.equal(path, parse.apply(value));
        }
    }

    /**
     * A value the parser cannot read (null) gives cb.or(), so the filter matches no row instead of
     * failing.
     */
    private Predicate buildBooleanPredicate(CriteriaBuilder cb, Path<Boolean> path, String value, Function<String, Boolean> parse) {
        Boolean parsedValue = parse.apply(value);
        if (parsedValue != null) {
            return cb.equal(path, parsedValue);
        }
        return cb.or();
    }

    /**
     * The column is wrapped by CriteriaUtils.getAnyValueAsTimestamp, and CriteriaUtils builds the
     * comparison from the text with the given parser.
     */
    private Predicate buildLocalDatePredicate(CriteriaBuilder cb, Path<LocalDate> path, String value, Function<String, LocalDate> parse) {
        return CriteriaUtils.getDateTimeFilterPredicate(cb, value, LocalDate.class,
                CriteriaUtils.getAnyValueAsTimestamp(LocalDate.class, cb, path),
                parse);
    }

    private Predicate buildLocalDateTimePredicate(CriteriaBuilder cb, Path<LocalDateTime> path, String value, Function<String, LocalDateTime> parse) {
        return CriteriaUtils.getDateTimeFilterPredicate(cb, value, LocalDateTime.class,
                CriteriaUtils.getAnyValueAsTimestamp(LocalDateTime.class, cb, path),
                parse);
    }

    /**
     * Unlike the date variants, the raw path is passed without a timestamp conversion.
     */
    private Predicate buildLocalTimePredicate(CriteriaBuilder cb, Path<LocalTime> path, String value, Function<String, LocalTime> parse) {
        return CriteriaUtils.getTimeFilterPredicate(cb, value, path, parse);
    }

    /**
     * The source argument is the translated name and find is the user's text. Quotes are stripped
     * from find on each test. Example: "Meter" in quotes matches only Meter exactly, and met
     * matches Meter and Kilometer.
     */
    @NotNull
    private BiPredicate<String, String> valuePredicate(String value) {
        if (StringUtils.isSurroundedWithQuotes(value)) {
            return (source, find) -> source.equals(StringUtils.removeFirstAndLastQuotes(find));
        } else {
            return (source, find) -> source.toLowerCase().contains(find.toLowerCase());
        }
    }

    /**
     * or is true when the filter had no colon, so the same text fills both types and expression;
     * it is passed on as the or argument of getFilteredConstraintsPredicate.
     */
    private record TypedExpressionRecord(String types, String expression, Boolean or) {}
}
