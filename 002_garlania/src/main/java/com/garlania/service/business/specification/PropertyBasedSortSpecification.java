/*
 * Turns the sort list of a Properties object into JPA sort instructions for an entity query,
 * either as a Spring Data Sort of property paths (toSort) or as Criteria API Order objects
 * (toOrders). Both methods read the same list from the properties field, look up each property's
 * Java type in the root's metamodel, choose a sort key from that type, and finish with an
 * ascending id order. Directions come from toDirection. Only toOrders uses the display-name
 * functions handed to the base class.
 */
package com.garlania.service.business.specification;

import com.garlania.data.IPersistable;
import com.garlania.data.project.table.Properties;
import com.garlania.data.project.table.PropertySortOrder;
import com.garlania.data.simulation.event.Occurrence;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.repository.SortSpecification;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;

/**
 * Spring-data property path sort specification.
 * <p>
 * Builds the sort orders from the sorts of the given properties; the id is
 * always appended as the last ascending order.
 *
 * @param <T> entity object type
 */
public class PropertyBasedSortSpecification<T extends IPersistable> extends APropertyBasedSpecification<T>
        implements SortSpecification<T> {
    /**
     * Holds the requested sorts and may be null; the no-argument constructor passes null, and then
     * both methods return only the id order.
     */
    private final Properties properties;

    /**
     * Constructor.
     */
    public PropertyBasedSortSpecification() {
        // Every collaborator is null here, so sorting falls back to the id alone and toOrders
        // skips the message-code lookup through its null check.
        this(null, null, null, null, null);
    }

    /**
     * Constructor.
     * 
     * @param properties                              default properties.
     * @param getInheritedClassNameMessageCodes       inherited class name message codes of a type.
     * @param getDisplayNameAnnotatedInheritedClasses display name annotated inherited classes of a type.
     * @param getDisplayNamePropertyPath              display name property path of a type.
     * @param translator                              translate message code to message.
     */
    public PropertyBasedSortSpecification(Properties properties,
            Function<Class<?>, Map<Class<?>, String>> getInheritedClassNameMessageCodes,
            Function<Class<?>, List<Class<?>>> getDisplayNameAnnotatedInheritedClasses,
            Function<Class<?>, List<String>> getDisplayNamePropertyPath, Function<String, String> translator) {
        // The base constructor takes the translator first, so its argument order differs from this
        // constructor's parameter list.
        super(translator, getInheritedClassNameMessageCodes, getDisplayNameAnnotatedInheritedClasses,
                getDisplayNamePropertyPath);

        this.properties = properties;
    }

    @Override
    public Sort toSort(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
        // A null properties object or a null sort list becomes an empty list, leaving only the id
        // order appended below.
        List<Sort.Order> newOrders = Optional.ofNullable(properties)
                .map(Properties::getSorts)
                .orElse(Collections.emptyList())
                .stream()
                .map((order) -> {
                    // getAttribute throws IllegalArgumentException for a name the entity lacks, so
                    // one unknown property fails the whole call.
                    Class<?> javaType = root.getModel().getAttribute(order.getProperty()).getJavaType();

                    String requestingPropertyName = order.getProperty();

                    // persistable properties are sorted by their name
                    if (ReflectionUtil.isClassExtends(javaType, IPersistable.class)) {
                        // For example, a property "owner" whose type is persistable becomes the
                        // nested path "owner.name".
                        requestingPropertyName = order.getProperty() + ".name";
                    }

                    return new Sort.Order(toDirection(order), requestingPropertyName);
                })
                .collect(Collectors.toList());

        // the id keeps the order stable for otherwise equal entries
        newOrders.add(new Sort.Order(Sort.Direction.ASC, WellKnownPropertyNames.ID));

        // Sort.by keeps the list order, so requested sorts take precedence and the id only breaks
        // ties.
        return Sort.by(newOrders);
    }

    @Override
    public List<Order> toOrders(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
        // Criteria orders are built here instead of a Sort so that joins, coalesce and database
        // functions can serve as sort keys, which plain property paths cannot express.
        List<PropertySortOrder> orders = Optional.ofNullable(properties)
                .map(Properties::getSorts)
                .orElse(Collections.emptyList());

        List<Order> newOrders = new ArrayList<>();

        // The type checks below are tried in order and the first match wins: display-name
        // annotated types, then persistable types, then Occurrence, then String, otherwise the
        // plain path.
        for (PropertySortOrder order : orders) {
            Class<?> javaType = root.getModel().getAttribute(order.getProperty()).getJavaType();

            String requestingPropertyName = order.getProperty();

            if (hasDisplayNameAnnotatedInheritedClasses(javaType)) {
                // A null lookup function is treated like an empty mapping and falls back to the
                // joined entity's name column.
                Map<Class<?>, String> inheritedClassNameMessageCode = null != getInheritedClassNameMessageCodes
                        ? getInheritedClassNameMessageCodes
                                .apply(javaType)
                        : null;

                Expression<Object> nameExpression;

                if (null == inheritedClassNameMessageCode || inheritedClassNameMessageCode.isEmpty()) {
                    // The LEFT join keeps rows whose referenced entity is null; they sort on a
                    // null name instead of dropping out of the result.
                    nameExpression = root.join(requestingPropertyName, JoinType.LEFT).get(WellKnownPropertyNames.NAME);
                } else {
                    // derive the name from the inherited type and its translated message code
                    nameExpression = buildFailoverNameSelectionBasedOnTypeAndTranslation(criteriaBuilder, root, query,
                            javaType, requestingPropertyName, inheritedClassNameMessageCode);
                }

                // coalesce prefers the joined entity's own name and uses the derived name only
                // where that is null; in the empty-mapping case both arguments are the same name
                // path.
                Expression<Object> fullNameExpression = criteriaBuilder.coalesce(
                        root.join(requestingPropertyName, JoinType.LEFT).get(WellKnownPropertyNames.NAME),
                        nameExpression);

                // toDirection only returns ASC or DESC, so exactly one of these branches adds an
                // order.
                if (toDirection(order).equals(Sort.Direction.ASC)) {
                    newOrders.add(criteriaBuilder.asc(fullNameExpression));
                } else if (toDirection(order).equals(Sort.Direction.DESC)) {
                    newOrders.add(criteriaBuilder.desc(fullNameExpression));
                }
            } else if (ReflectionUtil.isClassExtends(javaType, IPersistable.class)) {
                // persistable properties are sorted by their name
                requestingPropertyName = order.getProperty() + "." + WellKnownPropertyNames.NAME;
                // QueryUtils.toOrders turns the dotted path into Criteria orders, adding the join
                // that the nested segment needs.
                newOrders.addAll(QueryUtils.toOrders(
                        Sort.by(new Sort.Order(toDirection(order), requestingPropertyName)), root,
                        criteriaBuilder));
            } else if (ReflectionUtil.isClassExtends(javaType, Occurrence.class)) {
                // occurrences are sorted by the type stored in their JSON value
                Expression<String> expression = criteriaBuilder.function("json_extract_path_text", String.class,
                        root.get(requestingPropertyName),
                        criteriaBuilder.literal(WellKnownPropertyNames.TYPE));

                // json_extract_path_text is only named through criteriaBuilder.function, so the
                // database in use must provide it; it yields the text under the key "type", or
                // null where that key is absent.
                if (toDirection(order).equals(Sort.Direction.ASC)) {
                    newOrders.add(criteriaBuilder.asc((expression)));
                } else if (toDirection(order).equals(Sort.Direction.DESC)) {
                    newOrders.add(criteriaBuilder.desc((expression)));
                }
            } else if (ReflectionUtil.isClassExtends(javaType, String.class)) {
                // sort by the text part first, then by the number part
                Expression<String> expressionByText = createExpressionByText(criteriaBuilder, root,
                        requestingPropertyName);

                // The two keys come from the database functions requireTextFromString and
                // requireNumberFromString, which are typed here as String.
                Expression<String> expressionByNumber = createExpressionByNumber(criteriaBuilder, root,
                        requestingPropertyName);

                // Both keys take the same direction; the number key only orders entries whose text
                // keys are equal.
                if (toDirection(order).equals(Sort.Direction.ASC)) {
                    newOrders.add(criteriaBuilder.asc(expressionByText));
                    newOrders.add(criteriaBuilder.asc(expressionByNumber));
                } else if (toDirection(order).equals(Sort.Direction.DESC)) {
                    newOrders.add(criteriaBuilder.desc(expressionByText));
                    newOrders.add(criteriaBuilder.desc(expressionByNumber));
                }
            } else {
                // Any other type is sorted on its plain attribute path.
                newOrders.addAll(QueryUtils.toOrders(
                        Sort.by(new Sort.Order(toDirection(order), requestingPropertyName)), root,
                        criteriaBuilder));
            }
        }

        // the id keeps the order stable for otherwise equal entries
        newOrders.addAll(QueryUtils.toOrders(Sort.by(new Sort.Order(Sort.Direction.ASC, WellKnownPropertyNames.ID)),
                root, criteriaBuilder));

        // As in toSort, the ascending id order is always last.
        return newOrders;
    }

    /**
     * A null sort order throws NullPointerException in the switch itself; a constant other than
     * ASC or DESC reaches the default and throws IllegalArgumentException.
     */
    @NotNull
    private static Sort.Direction toDirection(PropertySortOrder o) {
        // converts the api sort order into the spring sort direction
        return switch (o.getSortOrder()) {
            case ASC -> Sort.Direction.ASC;
            case DESC -> Sort.Direction.DESC;
            default -> throw new IllegalArgumentException("Property sort order");
        };
    }

    /**
     * criteriaBuilder.function only names the function, so a query using this key fails if the
     * database does not define requireTextFromString.
     */
    private static Expression<String> createExpressionByText(CriteriaBuilder criteriaBuilder, Root<?> root,
            String requestingPropertyName) {
        return criteriaBuilder.function("requireTextFromString",
                String.class, root.get(requestingPropertyName));
    }

    /**
     * Companion to createExpressionByText over the same attribute, producing the second,
     * tie-breaking key.
     */
    private static Expression<String> createExpressionByNumber(CriteriaBuilder criteriaBuilder, Root<?> root,
            String requestingPropertyName) {
        return criteriaBuilder.function("requireNumberFromString",
                String.class, root.get(requestingPropertyName));
    }
}
