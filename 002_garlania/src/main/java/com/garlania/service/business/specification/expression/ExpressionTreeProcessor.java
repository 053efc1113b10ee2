/*
 * Converts a filter tree into a JPA predicate over a caller-built subquery and its joins. AND and
 * OR nodes recurse and combine their children's predicates. Each leaf becomes a case-insensitive
 * substring match across several name columns reached through the joins. On the non-LHS side, a
 * leaf can also match the name of the site linked through the expression join. When its
 * reverse-translated text is a group key, it can also match that site's entity type. Every
 * recursive call passes the same joins and flags down, so one subquery scope serves the whole
 * tree.
 */
package com.garlania.service.business.specification.expression;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPLEWrapper;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.simulation.production.ProductionPolicy;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ExpressionTreeProcessor {

    /**
     * Maps group keys to the group entity classes used for the type match. Several keys point to
     * the same class, and the lookup is an exact, case-sensitive string match.
     */
    private static final Map<String, Class<?>> keyClassMap = Map.of(
            "i18n-Group_AllSitesGroup", AllSitesGroup.class,
            "i18n-Group_AllCustomersGroup", AllCustomersGroup.class,
            "i18n-Group_AllSuppliersGroup", AllSuppliersGroup.class,
            "i18n-GroupFilterAlias_AllSuppliersGroup", AllSuppliersGroup.class,
            "i18n-GroupFilterAlias_AllProductsGroup", AllProductsGroup.class,
            "i18n-GroupFilterAlias_AllCustomersGroup", AllCustomersGroup.class,
            "i18n-GroupFilterAlias_AllSitesGroup", AllSitesGroup.class
    );

    /**
     * isLhs selects the leaf form for the whole tree, and reverseTranslator is called only for
     * non-LHS leaves. Node types other than the three handled ones raise IllegalArgumentException.
     */
    public Predicate processExpressionTree(
            CriteriaBuilder cb,
            Root<?> sqRoot,
            Subquery<Long> sq,
            Join<?, ?> lccToLe,
            Join<IPLEWrapper, LinearFlowConstraint> iplewToLfc,
            Join<IPLEWrapper, DefaultCost> iplewToDfc,
            Join<IPLEWrapper, LinearCustomConstraint> iplewToLcc,
            Join<IPLEWrapper, LinearSiteConstraint> iplewToLsc,
            Join<IPLEWrapper, ProductionPolicy> iplewToPp,
            AExpressionNode node,
            boolean isLhs,
            Function<String, String> reverseTranslator
    ) {
        if (node instanceof ExpressionNodeAnd) {
            List<Predicate> childrenPredicates = new ArrayList<>();
            for (AExpressionNode child : node.getChildrenNode()) {
                childrenPredicates.add(processExpressionTree(
                        cb, sqRoot, sq, lccToLe, iplewToLfc, iplewToDfc, iplewToLcc,
                        iplewToLsc, iplewToPp, child, isLhs, reverseTranslator));
            }
            // With no children, JPA's and() yields a conjunction that is true; AND nodes from the
            // converter carry both SpEL operands.
            return cb.and(childrenPredicates.toArray(new Predicate[0]));
        } else if (node instanceof ExpressionNodeOr) {
            List<Predicate> childrenPredicates = new ArrayList<>();
            for (AExpressionNode child : node.getChildrenNode()) {
                childrenPredicates.add(processExpressionTree(
                        cb, sqRoot, sq, lccToLe, iplewToLfc, iplewToDfc, iplewToLcc,
                        iplewToLsc, iplewToPp, child, isLhs, reverseTranslator));
            }
            // With no children, JPA's or() yields a disjunction that is false; OR nodes from the
            // converter carry both SpEL operands.
            return cb.or(childrenPredicates.toArray(new Predicate[0]));
        } else if (node instanceof ExpressionNodeCondition) {
            // Lowercasing the text and wrapping each column in lower() makes matching
            // case-insensitive. The text sits between % wildcards, so Plant becomes the pattern
            // %plant% and matches it anywhere in the column.
            String value = ((ExpressionNodeCondition) node).getValue().toLowerCase();

            // LHS leaves test the five join name columns plus the subquery root's own
            // assignedName; the six matches are ORed, so one hit is enough.
            if (isLhs) {
                return cb.or(
                        cb.like(cb.lower(iplewToDfc.get("name")),
                                "%" + value + "%"),
                        cb.like(cb.lower(iplewToLcc.get("assignedName")),
                                "%" + value + "%"),
                        cb.like(cb.lower(iplewToLfc.get("assignedName")),
                                "%" + value + "%"),
                        cb.like(cb.lower(iplewToLsc.get("assignedName")),
                                "%" + value + "%"),
                        cb.like(cb.lower(iplewToPp.get("assignedName")),
                                "%" + value + "%"),
                        cb.like(cb.lower(sqRoot.get("assignedName")),
                                "%" + value + "%")
                );
            } else {
                // The non-LHS side starts from the same five join columns but leaves out the
                // root's assignedName. The list is mutable because site predicates may be appended
                // below.
                List<Predicate> predicates = new ArrayList<>(
                        List.of(
                                cb.like(
                                        cb.lower(iplewToDfc.get("name")),
                                        "%" + value + "%"),
                                cb.like(
                                        cb.lower(iplewToLcc.get("assignedName")),
                                        "%" + value + "%"),
                                cb.like(
                                        cb.lower(iplewToLfc.get("assignedName")),
                                        "%" + value + "%"),
                                cb.like(
                                        cb.lower(iplewToLsc.get("assignedName")),
                                        "%" + value + "%"),
                                cb.like(
                                        cb.lower(iplewToPp.get("assignedName")),
                                        "%" + value + "%")
                        )
                );

                // The translator receives the lowercased text, so a keyClassMap hit needs it to
                // return the key in its exact case.
                String translatedValue = reverseTranslator.apply(value);
                // Site matching applies only when the expression join's Java type is
                // LinearExpression or a subtype, since limitSite is read through that join.
                if (LinearExpression.class.isAssignableFrom(lccToLe.getJavaType())) {
                    // Correlated EXISTS that is true when the facility referenced by limitSite has
                    // a name containing the text.
                    Subquery<Long> siteSubquery = sq.subquery(Long.class);
                    Root<AFacilityData> siteRoot = siteSubquery.from(AFacilityData.class);

                    Predicate correlate = cb.equal(
                            siteRoot.get("id"),
                            lccToLe.get("limitSite").get("id")
                    );
                    siteSubquery.select(siteRoot.get("id")).where(
                            cb.and(
                                    correlate,
                                    cb.like(
                                            cb.lower(siteRoot.get("name")),
                                            "%" + value + "%"
                                    )
                            )
                    );
                    predicates.add(cb.exists(siteSubquery));

                    // A group key also matches when the linked facility's entity type equals the
                    // mapped class. Rows linked to that group are then found even if no name
                    // contains the search text.
                    if (keyClassMap.containsKey(translatedValue)) {
                        // type() compares the facility's concrete entity type, so only facilities
                        // of exactly the mapped class pass.
                        Subquery<Long> typeSubquery = sq.subquery(Long.class);
                        Root<AFacilityData> typeRoot = typeSubquery.from(AFacilityData.class);

                        Predicate correlateType = cb.equal(
                                typeRoot.get("id"),
                                lccToLe.get("limitSite").get("id")
                        );
                        typeSubquery.select(typeRoot.get("id")).where(
                                cb.and(
                                        correlateType,
                                        cb.equal(typeRoot.type(),
                                                keyClassMap.get(translatedValue))
                                )
                        );
                        predicates.add(cb.exists(typeSubquery));
                    }
                }
                // At least the five column matches are always present, and any single true
                // predicate selects the row.
                return cb.or(predicates.toArray(Predicate[]::new));
            }
        }
        // Reached only by other node types, because each handled branch returns.
        throw new IllegalArgumentException("Unknown node type: "
                + node.getClass().getSimpleName());
    }
}
