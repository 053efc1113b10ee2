/*
 * Wraps a parsed filter tree in an EXISTS subquery, so the outer query keeps only rows whose
 * correlated subquery row matches. The processor turns the tree into one predicate. That predicate
 * is combined with the caller's type predicate, narrowed to a scenario when an id is given, and
 * tied to the outer root by id. The caller builds the subquery, its root and every join
 * beforehand; this class only fills in the select and where clauses.
 */
package com.garlania.service.business.specification.expression;

import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPLEWrapper;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.service.business.util.CriteriaUtils;

import jakarta.annotation.Nullable;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.Optional;
import java.util.function.Function;

public class ExpressionQueryBuilder {

    /**
     * The processor has no instance state, so one instance serves every call.
     */
    private final ExpressionTreeProcessor processor;

    public ExpressionQueryBuilder() {
        this.processor = new ExpressionTreeProcessor();
    }


    public Predicate getFilteredConstraintsPredicate(
            CriteriaBuilder cb,
            Root<?> root,
            Subquery<Long> subquery,
            Root<?> sqRoot,
            Join<?, ?> lccToLe,
            Join<IPLEWrapper, LinearFlowConstraint> iplewToLfc,
            Join<IPLEWrapper, DefaultCost> iplewToDfc,
            Join<IPLEWrapper, LinearCustomConstraint> iplewToLcc,
            Join<IPLEWrapper, LinearSiteConstraint> iplewToLsc,
            Join<IPLEWrapper, ProductionPolicy> iplewToPp,
            AExpressionNode expressionTree,
            Predicate typePredicate,
            boolean typeExpressionOr,
            boolean isLhs,
            @Nullable Long scenarioId,
            Function<String, String> reverseTranslator
    ) {
        // Only sqRoot and the joins reach the tree predicate; the outer root is used solely for
        // correlation below.
        Predicate treePredicate = processor.processExpressionTree(
                cb,
                sqRoot,
                subquery,
                lccToLe,
                iplewToLfc,
                iplewToDfc,
                iplewToLcc,
                iplewToLsc,
                iplewToPp,
                expressionTree,
                isLhs,
                reverseTranslator
        );

        // With a null scenarioId no scenario filter is added; otherwise the helper's result, when
        // present, restricts the subquery root's scenario.id.
        Optional<Predicate> predicateOpt = scenarioId != null
            ? CriteriaUtils.safeChainEqual(cb, sqRoot, scenarioId,
            "scenario", "id")
            : Optional.empty();

        Predicate whereCondition;
        // typeExpressionOr picks how the type predicate joins the tree, and a null type predicate
        // leaves the tree alone. Example: type predicate P, tree T, scenario 5 and OR mode give
        // scenario = 5 AND (P OR T).
        if (typeExpressionOr) {
            whereCondition = typePredicate != null
                    ? cb.or(typePredicate, treePredicate)
                    : treePredicate;
        } else {
            whereCondition = typePredicate != null
                    ? cb.and(typePredicate, treePredicate)
                    : treePredicate;
        }

        if (predicateOpt.isPresent()) {
            whereCondition = cb.and(predicateOpt.get(), whereCondition);
        }

        // Correlating on id makes EXISTS a per-row test; without it, one matching subquery row
        // would admit every outer row.
        Predicate correlate = cb.equal(sqRoot.get("id"), root.get("id"));
        // Sets the caller's subquery selection and restriction in place. The literal 1 only fits
        // the Long type, because EXISTS looks at whether rows exist, not at their values.
        subquery.select(cb.literal(1L))
                .where(cb.and(correlate, whereCondition));

        return cb.exists(subquery);
    }
}
