/*
 * Keeps directed conversion rules between the measurement units of a project, normally stored
 * together with a reverse rule, and keeps their coefficients consistent. Adding or updating a
 * non-currency rule calls updateConversions. That method builds a graph of the rules for the same
 * unit types and drops weaker edges that sit on cycles through the new rule whose product strays
 * from 1. It then walks from each custom unit to rewrite derived coefficients and to create rules
 * between custom and system units. Removing a rule also deletes its reverse and, through
 * breakImplicitRoutes, one rule on each other route between the two units. Currency rules keep one
 * rate per pair, and distance rules get a matching rule between speed units.
 */
package com.garlania.service.business.project_units;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.util.Pair;
import com.garlania.service.business.AbstractManager;
import com.garlania.service.business.command.AddConversionRuleCommand;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ConversionsChangeCommand;
import com.garlania.service.business.command.RemoveConversionRuleCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.persistable.MeasurementUnitsConversionsRepository;

import jakarta.validation.constraints.NotNull;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * The class holds no mutable state of its own: each call builds fresh graphs and maps, and every
 * lasting change goes through the repository.
 */
@Slf4j
@Component
public class ProjectUnitsConversionManager extends AbstractManager {

    /**
     * Source of every rule lookup, save and delete, scoped by project id and, for graph work, by
     * unit types.
     */
    private final MeasurementUnitsConversionsRepository measurementUnitsConversionsRepository;

    /**
     * Resolves units by id, maps a distance unit to its speed unit, and runs compound commands for
     * the undoable add.
     */
    private final ProjectUnitManager projectUnitManager;

    /**
     * To handle the accumulation of errors when counting values
     */
    private static final double COMPARISON_TOLERANCE = 0.01;
    /**
     * Relative error for comparing non-zero values.
     */
    private static final double RELATIVE_TOLERANCE = 0.01;
    /**
     * Absolute error for comparing near-zero values.
     */
    private static final double ABSOLUTE_TOLERANCE = 1e-6;

    public ProjectUnitsConversionManager(
            MeasurementUnitsConversionsRepository measurementUnitsConversionsRepository,
            ProjectUnitManager projectUnitManager
    ) {
        this.measurementUnitsConversionsRepository = measurementUnitsConversionsRepository;
        this.projectUnitManager = projectUnitManager;
    }

    /**
     * Keeps rules whose source unit has the requested type and whose two units are both enabled,
     * so a rule that touches a disabled unit is hidden even though it stays stored.
     */
    public List<MeasurementUnitsConversionRuleGlobal> getVisibleConversionRules(MeasurementUnitType unitType, Long projectId) {
        return measurementUnitsConversionsRepository.findAllByProjectId(projectId)
                .stream()
                .filter(c -> c.getUnitFrom().getUnitType() == unitType
                        && c.getUnitFrom().isEnabled()
                        && c.getUnitTo().isEnabled())
                .collect(Collectors.toList());
    }

    /**
     * Same filter as the typed overload but across every unit type of the project.
     */
    public List<MeasurementUnitsConversionRuleGlobal> getVisibleConversionRules(Long projectId) {
        return measurementUnitsConversionsRepository.findAllByProjectId(projectId)
                .stream()
                .filter(c -> c.getUnitFrom().isEnabled()
                        && c.getUnitTo().isEnabled())
                .collect(Collectors.toList());
    }

    /**
     * Only the coefficients can really change here: both unit ids must match the stored rule, so
     * passing other units throws instead of re-pointing the rule.
     */
    public MeasurementUnitsConversionRuleGlobal updateConversionRule(long id, long unitFromId, double amountFrom, long unitToId, double amountTo) {
        MeasurementUnitsConversionRuleGlobal rule = measurementUnitsConversionsRepository.findById(id)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException("Conversion rule not found by id '" + id + "'"));

        ProjectUnit from = projectUnitManager.requireUnitById(unitFromId);
        ProjectUnit to = projectUnitManager.requireUnitById(unitToId);

        // System rules come back untouched, but only after both unit ids have been resolved, so an
        // unknown unit id still fails even for a system rule.
        if (isConversionRuleSystem(rule)) {
            return rule;
        }

        // Rejects any attempt to change the endpoints of the stored rule and reports it as a
        // conflict.
        if (rule.getUnitFrom().getId() != unitFromId || rule.getUnitTo().getId() != unitToId) {
            throw new ManagerException.ConflictException(String.format("Conversion between '%s' and '%s' already exists", from, to));
        }

        rule.setUnitFrom(from);
        rule.setCoefficientFrom(amountFrom);
        rule.setUnitTo(to);
        rule.setCoefficientTo(amountTo);

        // The reverse rule takes the same two amounts with the sides swapped, so 1 unit A = 1000
        // unit B becomes 1000 B = 1 A; currency-to-currency pairs keep independent rates in each
        // direction.
        if (shouldUpdateReversedRule(rule)) {
            MeasurementUnitsConversionRuleGlobal reversedRule = getConversionRule(to, from);
            if (reversedRule != null) {
                reversedRule.setCoefficientTo(amountFrom);
                reversedRule.setCoefficientFrom(amountTo);
            }
        }

        // Only non-currency rules feed the graph step, which may rewrite or delete other rules of
        // the same unit types.
        if (MeasurementUnitType.Currency != rule.getUnitFrom().getUnitType()) {
            updateConversions(rule);
        }

        return rule;
    }

    /**
     * Returns false only when both units are currencies; any mix with other unit types returns
     * true.
     */
    private boolean shouldUpdateReversedRule(MeasurementUnitsConversionRuleGlobal conversionRule) {
        if (conversionRule.getUnitTo().getUnitType() == MeasurementUnitType.Currency
                && conversionRule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency) {
            return false;
        }
        return true;
    }

    /**
     * Entry point used without undo support; currency rules are upserted, and other rules are
     * inserted with their reverse and then propagated through the graph.
     */
    public void addConversionRule(MeasurementUnitsConversionRuleGlobal conversionRule) {
        boolean currency = conversionRule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency;

        // Currency rules skip the system check, so they are processed even when both units are
        // system units.
        if (isConversionRuleSystem(conversionRule) && !currency) {
            return;
        }

        // Currency pairs keep one stored rule per direction and get no reverse rule and no graph
        // step.
        if (currency) {
            MeasurementUnitsConversionRuleGlobal existingRule
                    = getConversionRule(conversionRule.getUnitFrom(), conversionRule.getUnitTo());

            if (existingRule == null) {
                // Saved and flushed straight away; the coefficient writes just below then apply to
                // this new rule as well as to an existing one.
                existingRule = measurementUnitsConversionsRepository.saveAndFlush(new MeasurementUnitsConversionRuleGlobal(
                        conversionRule.getUnitFrom(),
                        conversionRule.getUnitTo(),
                        conversionRule.getCoefficientFrom(),
                        conversionRule.getCoefficientTo(),
                        conversionRule.getProjectId()
                ));
            }

            existingRule.setCoefficientFrom(conversionRule.getCoefficientFrom());
            existingRule.setCoefficientTo(conversionRule.getCoefficientTo());
        } else {
            // A second rule for the same ordered pair is refused, so duplicate (from, to) keys
            // never enter the maps that updateConversions builds.
            if (getConversionRule(conversionRule.getUnitFrom(), conversionRule.getUnitTo()) != null) {
                throw new ManagerException.ConflictException(String.format(
                        "Conversion between '%s' and '%s' already exists",
                        conversionRule.getUnitFrom(),
                        conversionRule.getUnitTo()
                ));
            }

            // The reverse is saved right after, so removeConversionRule and breakImplicitRoutes
            // can find it as the opposite edge.
            measurementUnitsConversionsRepository.save(conversionRule);
            measurementUnitsConversionsRepository.save(conversionRule.reversed());

            // Each distance rule gets a twin rule between the speed units that correspond to the
            // two distance units, using the same coefficients.
            if (conversionRule.getUnitFrom().getUnitType() == MeasurementUnitType.Distance) {
                MeasurementUnitsConversionRuleGlobal speedRule = new MeasurementUnitsConversionRuleGlobal();

                speedRule.setUnitFrom(projectUnitManager.getSpeedUnit(conversionRule.getUnitFrom(), conversionRule.getProjectId()));
                speedRule.setCoefficientFrom(conversionRule.getCoefficientFrom());

                speedRule.setUnitTo(projectUnitManager.getSpeedUnit(conversionRule.getUnitTo(), conversionRule.getProjectId()));
                speedRule.setCoefficientTo(conversionRule.getCoefficientTo());

                speedRule.setProjectId(conversionRule.getProjectId());

                measurementUnitsConversionsRepository.save(speedRule);
                measurementUnitsConversionsRepository.save(speedRule.reversed());

                // The speed rule is propagated first, then the distance rule below; each call
                // works only within its own unit types.
                updateConversions(speedRule);
            }

            // The rule and its reverse must already be stored here, because updateConversions
            // reads the rules of these unit types from the repository.
            updateConversions(conversionRule);
        }
    }

    /**
     * @param conversionRule New or updated rule
     * @param currency       defines if the rule is a currency conversion
     * @return the saved rule;
     * the existing rule with updated coefficients if such a currency conversion already exists
     */
    public MeasurementUnitsConversionRuleGlobal addConversionRule(MeasurementUnitsConversionRuleGlobal conversionRule, boolean currency) {
        // Unlike the other overload, this one trusts the caller's currency flag, adds no speed
        // twin, and never stores a reverse for currency rules.
        if (currency) {
            MeasurementUnitsConversionRuleGlobal existingRule = getConversionRule(conversionRule.getUnitFrom(), conversionRule.getUnitTo());

            if (existingRule == null) {
                return measurementUnitsConversionsRepository.save(conversionRule);
            } else {
                // Only a single rate is kept per currency pair, so override it:
                existingRule.setCoefficientFrom(conversionRule.getCoefficientFrom());
                existingRule.setCoefficientTo(conversionRule.getCoefficientTo());
                return existingRule;
            }
        } else {
            if (getConversionRule(conversionRule.getUnitFrom(), conversionRule.getUnitTo()) != null) {
                throw new ManagerException.ConflictException(String.format(
                        "Conversion between '%s' and '%s' already exists",
                        conversionRule.getUnitFrom(),
                        conversionRule.getUnitTo()));
            }

            // The reverse is stored before propagation so that it appears among the existing
            // conversions that updateConversions loads.
            measurementUnitsConversionsRepository.save(conversionRule);
            measurementUnitsConversionsRepository.save(conversionRule.reversed());

            // May also rewrite, create or delete other rules of the same unit types before
            // returning.
            updateConversions(conversionRule);
            return conversionRule;
        }
    }

    /**
     * Stores the rule as given: no duplicate check, no reverse, no propagation.
     */
    void addSystemConversionRule(MeasurementUnitsConversionRuleGlobal conversionRule) {
        measurementUnitsConversionsRepository.save(conversionRule);
    }

    /**
     * The project is taken from the source unit, so both units are expected to belong to the same
     * project; returns null when no rule exists for that ordered pair.
     */
    @Nullable
    public MeasurementUnitsConversionRuleGlobal getConversionRule(ProjectUnit unitFrom, ProjectUnit unitTo) {
        return measurementUnitsConversionsRepository.findByUnitFromAndUnitToAndProjectId(unitFrom, unitTo, unitFrom.getProjectId())
                .orElse(null);
    }

    /**
     * Determines if the rule is a system one, i.e. its factor can't be set or removed by the user.
     *
     * @param conversionRule Conversion rule
     * @return true if system rule
     */
    public boolean isConversionRuleSystem(MeasurementUnitsConversionRuleGlobal conversionRule) {
        // A null rule, or one missing a unit, counts as non-system, so callers continue into their
        // normal removal or update path.
        if (conversionRule == null) return false;

        if (conversionRule.getUnitFrom() == null
                || conversionRule.getUnitTo() == null) {
            return false;
        }

        // Currency conversions are never system ones:
        if (conversionRule.getUnitTo().getUnitType() == MeasurementUnitType.Currency) {
            return false;
        }

        // Both units must be system units: for example, two system distance units give a system
        // rule, while a system unit paired with a custom unit does not.
        return conversionRule.getUnitTo().isSystem()
                && conversionRule.getUnitFrom().isSystem();
    }

    /**
     * The id is resolved leniently here, unlike removeConversionRuleUndoable, which uses
     * requireConversionById.
     */
    public boolean removeConversionRule(long conversionId) {
        MeasurementUnitsConversionRuleGlobal rule = measurementUnitsConversionsRepository.findById(conversionId).orElse(null);
        // Returns false without deleting when the rule is a system rule.
        if (isConversionRuleSystem(rule)) return false;
        return removeConversionRule(rule);
    }

    /**
     * The rule is deleted first, so the route search below starts from a repository state without
     * it.
     */
    public boolean removeConversionRule(MeasurementUnitsConversionRuleGlobal conversionRule) {
        if (isConversionRuleSystem(conversionRule)) {
            return false;
        }
        // For currency rules only this one direction is removed, which matches the
        // one-rule-per-direction storage of currency pairs.
        measurementUnitsConversionsRepository.delete(conversionRule);

        // Non-currency removal also drops one rule on every other stored route between the same
        // units, so the conversion cannot come back implicitly through that route.
        if (conversionRule.getUnitFrom().getUnitType() != MeasurementUnitType.Currency) {
            breakImplicitRoutes(conversionRule, false);

            // The reverse is looked up after the forward delete and gets its own route breaking
            // with the priority side flipped.
            MeasurementUnitsConversionRuleGlobal revertedRule = getConversionRule(conversionRule.getUnitTo(), conversionRule.getUnitFrom());
            if (revertedRule != null) {
                measurementUnitsConversionsRepository.delete(revertedRule);
                breakImplicitRoutes(revertedRule, true);
            }
        }
        return true;
    }

    /**
     * Deletes every rule in the unit's project that starts or ends at that unit, with no system
     * check, reverse handling or route breaking.
     */
    public void removeConversionRule(ProjectUnit containingUnit) {
        measurementUnitsConversionsRepository.findAllByProjectId(containingUnit.getProjectId())
                .stream()
                .filter(c -> c.getUnitFrom().equals(containingUnit) || c.getUnitTo().equals(containingUnit))
                .forEach(measurementUnitsConversionsRepository::delete);
    }

    /**
     * Order of preference in getEdgesToRemove: Weak edges (two custom units) are cut before Medium
     * ones (one system unit), and Strongest edges (two system units, or the rule being applied)
     * are never cut.
     */
    static enum EdgeStrength {
        Weak,
        Medium,
        Strongest
    }

    @Data
    @AllArgsConstructor
    private class Edge {

        /**
         * For the edge from→to, fromCoeff and toCoeff come straight from the rule's
         * coefficientFrom and coefficientTo.
         */
        private ProjectUnit from, to;
        private double fromCoeff, toCoeff;
        private EdgeStrength strength;

        /**
         * For example, fromCoeff 1 and toCoeff 1000 give 1000; a cycle is consistent when the
         * multipliers along it multiply to about 1.
         */
        double getMultiplier() {
            return toCoeff / fromCoeff;
        }
    }

    /**
     * Compares two factors using an adaptive tolerance.
     *
     * @param from1 Coefficient of point p1.
     * @param to1   Coefficient of point p1.
     * @param from2 Coefficient of point p2.
     * @param to2   Coefficient of point p2.
     *
     * @return true if the factors are considered different, false otherwise.
     */
    private boolean areFactorsDiffer(double from1, double to1, double from2, double to2) {
        // Each ratio is from/to. Example: (100, 1) vs (101, 1) gives scale 100.5 and a relative
        // difference of about 0.00995, below 0.01, so they count as equal.
        double f1 = from1 / to1;
        double f2 = from2 / to2;

        // If both factors are zero, they are equal:
        if (0.0 == f1 && 0.0 == f2) {
            return false;
        }

        // The mean absolute value serves as the scale, so the relative difference is symmetric in
        // its two arguments.
        double scale = (Math.abs(f1) + Math.abs(f2)) / 2.0;
        double relativeDiff = Math.abs(f1 - f2) / scale;

        // Small values - accurate comparison:
        if (scale < 0.0001) {
            // Example: 0.00005 vs 0.00006 has scale 0.000055, which is below 0.0001, and a
            // difference of 0.00001, which is at least 1e-6, so they differ.
            return Math.abs(f1 - f2) >= ABSOLUTE_TOLERANCE;
        }

        // Large values - tolerant comparison:
        return relativeDiff >= RELATIVE_TOLERANCE;
    }

    /**
     * Checks if the product of the conversions in a cycle deviates from 1.
     *
     * @param cycle The cycle to check
     * @return true if the cycle is invalid
     */
    private boolean isInValidCycle(List<Edge> cycle) {
        // Starts from the neutral product 1; an empty cycle is therefore valid.
        double result = 1.0;

        for (Edge edge : cycle) {
            result *= edge.getMultiplier();
        }

        // Example: multipliers 2, 3 and 0.17 give 1.02, which is off by more than 0.01 and so
        // invalid; 2, 3 and 1/6 give 1 and are valid.
        return Math.abs(result - 1.0) > COMPARISON_TOLERANCE;
    }

    /**
     * Symmetric in its arguments, so an edge and its opposite always get the same strength.
     */
    private EdgeStrength getEdgeStrength(ProjectUnit from, ProjectUnit to) {
        if (from.isSystem() && to.isSystem()) {
            return EdgeStrength.Strongest;
        }

        if (from.isSystem() != to.isSystem()) {
            return EdgeStrength.Medium;
        }

        return EdgeStrength.Weak;
    }

    /**
     * User can set rules that have implicit routes.
     *
     * @param rule Removed rule
     */
    private void breakImplicitRoutes(MeasurementUnitsConversionRuleGlobal rule, boolean isReversedCase) {
        // System rules are left untouched:
        if (rule.isSystem()) return;

        // The graph below holds stored rules only, and their order in each adjacency set follows
        // the order in which the repository returns them.
        Long projectId = rule.getProjectId();
        ProjectUnit from = rule.getUnitFrom();
        ProjectUnit to = rule.getUnitTo();

        // Loads only rules whose units match this rule's source and target types, so routes never
        // cross unit types.
        List<MeasurementUnitsConversionRuleGlobal> existingConversions = measurementUnitsConversionsRepository.findAllByProjectIdAndUnitFromUnitTypeAndUnitToUnitType(
                projectId,
                from.getUnitType(),
                to.getUnitType()
        );

        // Maps each unit to (neighbor, rule) pairs; the sets are insertion-ordered, so the route
        // search below tries neighbors in repository order.
        Map<ProjectUnit, Set<Pair<ProjectUnit, MeasurementUnitsConversionRuleGlobal>>> graph = new HashMap<>();

        existingConversions.forEach(
                c -> graph.computeIfAbsent(c.getUnitFrom(), id -> new LinkedHashSet<>())
                        .add(Pair.of(c.getUnitTo(), c))
        );

        // Both calls from removeConversionRule settle on the same unit: the custom one when
        // exactly one unit is a system unit, and otherwise the source unit of the originally
        // removed rule, since the reverse case takes its target.
        ProjectUnit priorityUnit;

        if (isReversedCase) {
            priorityUnit = to.isSystem() && !from.isSystem() ? from : to;
        } else {
            priorityUnit = from.isSystem() && !to.isSystem() ? to : from;
        }

        // Each neighbor of the source, other than the target, starts its own depth-first search
        // for a route back to the target; each route found adds one non-system rule, and its
        // reverse, to the removal list.
        List<MeasurementUnitsConversionRuleGlobal> rulesToRemove = graph.getOrDefault(from, Collections.emptySet())
                .stream()
                .filter(p -> p.getFirst() != to)
                .flatMap(
                        p -> getRuleToRemove(
                                priorityUnit,
                                p.getFirst(),
                                to,
                                graph,
                                SetUtils.hashSet(from),
                                new ArrayDeque<>(List.of(p.getSecond()))
                        ).stream()
                )
                .toList();

        // All chosen rules are deleted in one batch after every search has run over the same
        // in-memory graph.
        if (rulesToRemove.size() > 0) {
            measurementUnitsConversionsRepository.deleteAll(rulesToRemove);
        }
    }

    /**
     * Depth-first search from currentUnit to goalUnit; route holds the rules walked so far and is
     * shared between branches, growing and shrinking as the search goes in and out.
     */
    private List<MeasurementUnitsConversionRuleGlobal> getRuleToRemove(
            ProjectUnit priorityUnit,
            ProjectUnit currentUnit,
            ProjectUnit goalUnit,
            Map<ProjectUnit, Set<Pair<ProjectUnit, MeasurementUnitsConversionRuleGlobal>>> graph,
            Set<ProjectUnit> visited,
            Deque<MeasurementUnitsConversionRuleGlobal> route
    ) {
        // Skips units already on this branch, which stops the search from looping around cycles.
        List<Pair<ProjectUnit, MeasurementUnitsConversionRuleGlobal>> successors = graph
                .getOrDefault(currentUnit, Collections.emptySet())
                .stream()
                .filter((o) -> !visited.contains(o.getFirst()))
                .toList();

        // A direct step to the goal is checked before any deeper branch, so the shortest route
        // through this unit wins.
        Optional<Pair<ProjectUnit, MeasurementUnitsConversionRuleGlobal>> endPairOptional = successors.stream()
                .filter(p -> p.getFirst() == goalUnit)
                .findFirst();

        // The route is complete here; one rule on it is chosen for removal.
        if (endPairOptional.isPresent()) {
            route.addLast(endPairOptional.get().getSecond());

            MeasurementUnitsConversionRuleGlobal ruleToRemove = null;

            // System rules are skipped; the first non-system rule is the fallback, and a
            // non-system rule touching the priority unit replaces it and ends the scan.
            for (MeasurementUnitsConversionRuleGlobal rule : route) {
                if (rule.isSystem()) {
                    continue;
                }

                if (null == ruleToRemove) {
                    ruleToRemove = rule;
                }

                // Example: route A→B, B→C with priority unit C, where both rules are custom: A→B
                // is noted first, then B→C touches C and is the one chosen.
                if (rule.getUnitFrom() == priorityUnit || rule.getUnitTo() == priorityUnit) {
                    ruleToRemove = rule;
                    break;
                }
            }

            if (null != ruleToRemove) {
                final MeasurementUnitsConversionRuleGlobal finalRuleToRemove = ruleToRemove;

                // The opposite rule is taken from the same in-memory graph, so a reverse already
                // removed from storage can still be listed.
                MeasurementUnitsConversionRuleGlobal reversedRuleToRemove = graph.getOrDefault(ruleToRemove.getUnitTo(),
                                Collections.emptySet())
                        .stream()
                        .filter(p -> p.getFirst() == finalRuleToRemove.getUnitFrom())
                        .findFirst()
                        .map(Pair::getSecond)
                        .orElse(null);

                if (null != reversedRuleToRemove) {
                    return List.of(ruleToRemove, reversedRuleToRemove);
                }
                return List.of(ruleToRemove);
            }

            return Collections.emptyList();
        }

        // No direct step to the goal exists, so each unvisited successor is explored in turn until
        // one branch returns rules.
        for (Pair<ProjectUnit, MeasurementUnitsConversionRuleGlobal> successorPair : successors) {
            ProjectUnit successor = successorPair.getFirst();
            // Each branch gets its own copy of the visited set, so a unit blocked on one branch
            // can still be used by a sibling branch.
            HashSet<ProjectUnit> newVisited = new HashSet<>(visited);
            newVisited.add(successor);

            route.addLast(successorPair.getSecond());

            List<MeasurementUnitsConversionRuleGlobal> ruleToRemove = getRuleToRemove(
                    priorityUnit,
                    successor,
                    goalUnit,
                    graph,
                    newVisited,
                    route
            );
            // Pops the rule this branch pushed, which restores route for the next sibling.
            route.removeLast();

            if (!ruleToRemove.isEmpty()) {
                return ruleToRemove;
            }
        }

        return Collections.emptyList();
    }

    /**
     * Finds invalid cycles in the graph using a breadth-first search
     * that always includes the given edge. This ensures the edge is always present and allows us
     * to correctly identify cycles of length 2.
     *
     * @param graph       The adjacency list representation of the graph: Map<Source, Map<Target, Edge>>.
     * @param includeEdge The edges, each of which must be included in its found cycle.
     *
     * @return A list of found invalid cycles, where each cycle is a list of edges.
     */
    private List<List<Edge>> findInvalidCycles(
            Map<ProjectUnit, Map<ProjectUnit, Edge>> graph,
            List<Edge> includeEdge
    ) {
        // Each listed edge adds at most one cycle; updateConversions passes a single edge, so each
        // pass finds at most one cycle.
        ArrayList<List<Edge>> cycles = new ArrayList<>();
        for (Edge includeEdge1 : includeEdge) {
            List<Edge> cycle = findInvalidCycleBFS(graph, includeEdge1);
            if (null != cycle) {
                cycles.add(cycle);
            }
        }
        return cycles;
    }

    /**
     * Performs a BFS to find a path from the target of baseEdge back to
     * the source of baseEdge that forms an invalid cycle.
     *
     * @param graph    The adjacency list of the graph.
     * @param baseEdge The mandatory base edge of the cycle.
     *
     * @return The cycle as a list of edges, or null if no invalid cycle is found. The baseEdge is the first element.
     */
    private List<Edge> findInvalidCycleBFS(
            Map<ProjectUnit, Map<ProjectUnit, Edge>> graph,
            Edge baseEdge
    ) {
        // The search runs from the edge's target back to its source, and the base edge is
        // prepended to close the cycle.
        ProjectUnit start = baseEdge.getTo();
        ProjectUnit goal = baseEdge.getFrom();

        ArrayDeque<List<Edge>> queue = new ArrayDeque<>();
        HashSet<ProjectUnit> visited = new HashSet<>();

        // Only the start is marked up front, and other units are marked when they are expanded;
        // the goal is never marked, so every path that reaches it is tested.
        visited.add(start);

        // Add all initial paths to the queue, excluding the baseEdge.
        for (Edge edge : graph.getOrDefault(start, Collections.emptyMap()).values()) {
            // The base edge is excluded by identity, while its opposite may be used, so two-edge
            // cycles such as A→B→A are found; the base pair itself has a product of exactly 1.
            if (edge != baseEdge) {
                List<Edge> path = new ArrayList<>();
                path.add(edge);
                queue.add(path);
            }
        }

        while (!queue.isEmpty()) {
            List<Edge> path = queue.poll();
            Edge lastEdge = path.get(path.size() - 1);
            ProjectUnit current = lastEdge.getTo();

            // If the path reaches the goal node, a cycle is found.
            if (current.equals(goal)) {
                // Construct the final cycle by adding the mandatory baseEdge to the beginning.
                List<Edge> cycle = new ArrayList<>();
                cycle.add(baseEdge);
                cycle.addAll(path);
                // A consistent cycle is skipped and the search goes on, so the result is the first
                // invalid cycle in breadth-first order, which is among the shortest.
                if (isInValidCycle(cycle)) {
                    return cycle;
                }
                continue;
            }

            // Skip already visited nodes to avoid infinite loops in larger graphs.
            if (visited.contains(current)) {
                continue;
            }
            // Once a unit is expanded, later paths that reach it are dropped, so each unit is
            // expanded at most once.
            visited.add(current);

            // Explore neighbors, but never use baseEdge again in the path.
            for (Edge next : graph.getOrDefault(current, Collections.emptyMap()).values()) {
                if (next != baseEdge) {
                    List<Edge> newPath = new ArrayList<>(path);
                    newPath.add(next);
                    queue.add(newPath);
                }
            }
        }

        // No invalid cycle was found.
        return null;
    }

    /**
     * Greedy cover: the loop picks one edge at a time to break the remaining cycles, preferring
     * Weak edges over Medium ones and never picking Strongest ones.
     */
    public Set<Edge> getEdgesToRemove(List<List<Edge>> cycles, Map<ProjectUnit, Map<ProjectUnit, Edge>> graph) {
        // Insertion order makes tie-breaking deterministic: among equal counts, the edge counted
        // first wins.
        LinkedHashMap<Edge, Integer> edgeFrequency = new LinkedHashMap<>();

        // Initial frequency population
        cycles.forEach(
                cycle -> cycle.forEach(
                        edge -> edgeFrequency.put(edge, edgeFrequency.getOrDefault(edge, 0) + 1)
                )
        );

        // List of cycles to be processed, which will be reduced over iterations.
        List<List<Edge>> remainingCycles = new ArrayList<>(cycles);

        // Use a LinkedHashSet to maintain insertion order of removed edges.
        LinkedHashSet<Edge> selectedEdges = new LinkedHashSet<>();

        // Loop until all invalid cycles are broken.
        while (!remainingCycles.isEmpty()) {
            // These three values are reset for each pick, and the scan below fills them in.
            Edge bestEdge = null;
            int maxCount = 0;
            boolean hasWeakStrengthEdge = false;

            // Find the next best edge based on the current state of remainingCycles.
            for (Map.Entry<Edge, Integer> entry : edgeFrequency.entrySet()) {
                Edge edge = entry.getKey();

                // Skip edges that have already been selected.
                if (selectedEdges.contains(edge)) {
                    continue;
                }

                Integer count = entry.getValue();
                EdgeStrength strength = edge.getStrength();

                if (EdgeStrength.Strongest == strength) {
                    continue;
                }

                // Any Weak edge beats every Medium edge; among Weak edges only a strictly higher
                // count replaces the pick. Example: Medium seen with 5, then Weak with 1, then
                // Weak with 1: the first Weak edge is picked.
                if (EdgeStrength.Weak == strength) {
                    if (hasWeakStrengthEdge && count <= maxCount) {
                        continue;
                    }
                    bestEdge = edge;
                    maxCount = count;
                    hasWeakStrengthEdge = true;
                    continue;
                }

                // Medium edges compete only until a Weak edge has been seen; the first Medium edge
                // is taken, and a later one replaces it only with a strictly higher count.
                if (!hasWeakStrengthEdge && (null == bestEdge || count > maxCount)) {
                    bestEdge = edge;
                    maxCount = count;
                }
            }

            // If no suitable edge is found, we can exit the loop.
            if (null == bestEdge) {
                break;
            }

            // Select the edge for removal
            selectedEdges.add(bestEdge);

            // Find and add the opposite edge using the provided graph map for efficient lookup.
            Edge finalBestEdge = bestEdge;
            // The opposite edge is added too, so a conversion and its reverse are broken together.
            Edge oppositeEdge = graph.getOrDefault(finalBestEdge.getTo(), Collections.emptyMap())
                    .values()
                    .stream()
                    .filter(e -> e.getTo() == finalBestEdge.getFrom())
                    .findFirst()
                    .orElse(null);

            if (null != oppositeEdge) {
                selectedEdges.add(oppositeEdge);
            }

            // Remove all cycles that are now broken.
            remainingCycles.removeIf(cycle -> cycle.contains(finalBestEdge) || cycle.contains(oppositeEdge));

            // Recalculate frequencies for the remaining cycles to ensure accurate counts.
            edgeFrequency.clear();
            // Counts are rebuilt from the cycles still left, so an edge that only appeared in
            // broken cycles drops out; if every remaining candidate is Strongest, the loop stops
            // with those cycles unresolved.
            remainingCycles.forEach(
                    cycle -> cycle.forEach(
                            edge -> edgeFrequency.put(edge, edgeFrequency.getOrDefault(edge, 0) + 1)
                    )
            );
        }

        return selectedEdges;
    }

    /**
     * Called after a non-currency rule and its reverse are stored. It checks the graph of
     * same-type rules for conflicts with this rule, drops the conflicting edges, propagates
     * derived coefficients, and finally deletes the stored rules behind dropped edges that were
     * not reconnected.
     */
    private void updateConversions(MeasurementUnitsConversionRuleGlobal conversionRule) {
        Long projectId = conversionRule.getProjectId();
        ProjectUnit from = conversionRule.getUnitFrom();
        ProjectUnit to = conversionRule.getUnitTo();

        // Collectors.toMap throws IllegalStateException on a duplicate key, so at most one stored
        // rule is allowed per ordered unit pair.
        Map<Pair<ProjectUnit, ProjectUnit>, MeasurementUnitsConversionRuleGlobal> existingConversions =
                measurementUnitsConversionsRepository.findAllByProjectIdAndUnitFromUnitTypeAndUnitToUnitType(
                                projectId,
                                from.getUnitType(),
                                to.getUnitType()
                        )
                        .stream()
                        .map(c -> Map.entry(Pair.of(c.getUnitFrom(), c.getUnitTo()), c))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // With no stored rules there is nothing to check or propagate.
        if (existingConversions.isEmpty()) {
            return;
        }

        // Build the graph using an adjacency list with an inner LinkedHashMap
        // to maintain deterministic insertion order in the inner collection.
        HashMap<ProjectUnit, Map<ProjectUnit, Edge>> graph = new HashMap<>();

        // The applied rule and its reverse enter as Strongest edges built from the caller's rule,
        // so its coefficients are never the ones dropped or rewritten.
        Edge baseEdge1 = new Edge(
                from,
                to,
                conversionRule.getCoefficientFrom(),
                conversionRule.getCoefficientTo(),
                EdgeStrength.Strongest
        );

        // This base edge is the one every cycle search must include.
        graph.computeIfAbsent(from, k -> new LinkedHashMap<>()).put(to, baseEdge1);

        Edge baseEdge2 = new Edge(
                to,
                from,
                conversionRule.getCoefficientTo(),
                conversionRule.getCoefficientFrom(),
                EdgeStrength.Strongest
        );

        graph.computeIfAbsent(to, k -> new LinkedHashMap<>()).put(from, baseEdge2);

        // Stored copies of the applied pair are left out by identity so the two Strongest base
        // edges are not replaced; every other rule becomes an edge whose strength comes from its
        // units.
        existingConversions
                .values()
                .stream()
                .filter(
                        c -> (c.getUnitFrom() != from || c.getUnitTo() != to)
                                && (c.getUnitFrom() != to || c.getUnitTo() != from)
                )
                .forEach(
                        c -> graph.computeIfAbsent(c.getUnitFrom(), id -> new LinkedHashMap<>())
                                .put(
                                        c.getUnitTo(),
                                        new Edge(
                                                c.getUnitFrom(),
                                                c.getUnitTo(),
                                                c.getCoefficientFrom(),
                                                c.getCoefficientTo(),
                                                getEdgeStrength(c.getUnitFrom(), c.getUnitTo())
                                        )
                                )
                );

        HashSet<Edge> brokenEdges = new HashSet<>();

        // Loop to find and remove inconsistent data by analyzing cycles.
        List<List<Edge>> invalidCycles;

        // Repeats until no invalid cycle through the base edge remains; each pass finds at most
        // one cycle and removes its chosen edges from the graph.
        do {
            // Find all invalid cycles containing the base edge in one go.
            invalidCycles = findInvalidCycles(graph, List.of(baseEdge1));

            int invalidCyclesCount = invalidCycles.size();

            if (invalidCyclesCount > 0) {
                if (invalidCyclesCount < 10) {
                    log.info(String.format("Found %d cycles:", invalidCyclesCount));
                    invalidCycles.forEach(cycle -> log.info(
                                    cycle
                                            .stream()
                                            .map(e -> e.getFrom().getName())
                                            .collect(Collectors.joining(" -> "))
                                            + " -> "
                                            + cycle.get(cycle.size() - 1).getTo().getName()
                            )
                    );
                } else {
                    log.info(String.format("Found %d cycles.", invalidCyclesCount));
                }

                // Edges chosen in this pass are removed from the graph only when they are not
                // Strongest, and all of them are recorded in brokenEdges.
                Set<Edge> edgesToBreak = getEdgesToRemove(invalidCycles, graph);

                // A dropped edge leaves the in-memory graph at once, while its stored rule is
                // deleted only at the end, and only if propagation did not reconnect its two
                // units.
                edgesToBreak.forEach(edgeToBreak -> {
                            // Strongest edges are never dropped:
                            if (edgeToBreak.getStrength() != EdgeStrength.Strongest) {
                                log.info(
                                        "Dropping the edge ["
                                                + edgeToBreak.getFrom().getName()
                                                + " -> "
                                                + edgeToBreak.getTo().getName()
                                                + "]"
                                );
                                graph.get(edgeToBreak.getFrom()).remove(edgeToBreak.getTo());
                            } else {
                                log.warn(
                                        "Can't break the edge ["
                                                + edgeToBreak.getFrom().getName()
                                                + " -> "
                                                + edgeToBreak.getTo().getName()
                                                + "]"
                                );
                            }
                        }
                );

                brokenEdges.addAll(edgesToBreak);
            }

        } while (invalidCycles.size() > 0);

        // Only custom units start a propagation walk; system units are reached as targets.
        graph.keySet()
                .stream()
                .filter(u -> !u.isSystem())
                .forEach(
                        u -> {
                            // Each walk collects the edges it creates in its own map, and they are
                            // merged into the graph afterwards so that later walks treat them as
                            // existing edges.
                            HashMap<ProjectUnit, Map<ProjectUnit, Edge>> newConnectionsGraph = new HashMap<>();

                            updateConversionsForUnit(
                                    projectId,
                                    u,
                                    graph,
                                    newConnectionsGraph,
                                    brokenEdges,
                                    existingConversions
                            );

                            // putAll on the inner map overwrites any edge the graph already has
                            // for the same target.
                            newConnectionsGraph.forEach(
                                    (key, value) -> graph.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(value)
                            );
                        }
                );

        // Edges still in brokenEdges here were not reached by any walk, so their stored rules are
        // deleted; Strongest edges map to the applied pair and are filtered out when no stored
        // rule matches.
        if (brokenEdges.size() > 0) {
            // The lookup uses the pair key, so only a stored rule for exactly that ordered pair is
            // deleted.
            List<MeasurementUnitsConversionRuleGlobal> conversionsToRemove = brokenEdges
                    .stream()
                    .map(e -> existingConversions.get(Pair.of(e.getFrom(), e.getTo())))
                    .filter(Objects::nonNull)
                    .toList();

            if (conversionsToRemove.size() > 0) {
                measurementUnitsConversionsRepository.deleteAll(conversionsToRemove);
            }
        }
    }

    /**
     * Returns null when either the source unit or the link is absent.
     */
    private Edge getEdge(ProjectUnit from, ProjectUnit to, Map<ProjectUnit, Map<ProjectUnit, Edge>> graph) {
        return graph.getOrDefault(from, Collections.emptyMap()).get(to);
    }

    /**
     * Reconciles the stored rule for fromUnit→toUnit with the coefficients propagated from the
     * walk. Existing graph edges update their rule; unknown pairs get a new edge and possibly a
     * new rule.
     */
    private void updateConversion(
            long projectId,
            ProjectUnit fromUnit,
            ProjectUnit toUnit,
            double factorFrom,
            double factorTo,
            Map<ProjectUnit, Map<ProjectUnit, Edge>> graph,
            Map<ProjectUnit, Map<ProjectUnit, Edge>> newConnectionsGraph,
            Set<Long> directSuccessorsIds,
            Map<Pair<ProjectUnit, ProjectUnit>, MeasurementUnitsConversionRuleGlobal> existingConversions
    ) {
        // A graph edge means the pair is already linked, either by a stored rule or by an edge
        // merged in from an earlier walk.
        Edge connection = getEdge(fromUnit, toUnit, graph);

        if (null == connection) {
            connection = getEdge(fromUnit, toUnit, newConnectionsGraph);

            // Within one walk, the first propagated value for a new pair is kept, and later
            // arrivals at the same pair change nothing.
            if (null == connection) {
                connection = new Edge(
                        fromUnit,
                        toUnit,
                        factorFrom,
                        factorTo,
                        getEdgeStrength(fromUnit, toUnit)
                );

                // Recording the edge here makes the reverse call, and later steps of the same
                // walk, see this pair as already handled.
                newConnectionsGraph.computeIfAbsent(fromUnit, k -> new LinkedHashMap<>())
                        .put(
                                toUnit,
                                connection
                        );

                // A stored rule can exist even though no graph edge does, because its edge may
                // have been dropped while breaking cycles; that rule is then rewritten with the
                // propagated coefficients instead of being deleted.
                Pair<ProjectUnit, ProjectUnit> ruleKey = Pair.of(fromUnit, toUnit);
                MeasurementUnitsConversionRuleGlobal rule = existingConversions.get(ruleKey);

                // Coefficients are compared as ratios, so (2, 4) against (1, 2) counts as equal
                // and nothing is saved.
                if (null != rule
                        && areFactorsDiffer(
                                connection.getFromCoeff(),
                                connection.getToCoeff(),
                                rule.getCoefficientFrom(),
                                rule.getCoefficientTo()
                )) {
                    rule.setCoefficientFrom(connection.getFromCoeff());
                    rule.setCoefficientTo(connection.getToCoeff());
                    measurementUnitsConversionsRepository.save(rule);
                // Create a rule only between a system and a custom unit that aren't directly connected:
                } else if (
                        null == rule
                                && fromUnit.isSystem() != toUnit.isSystem()
                                && !directSuccessorsIds.contains(toUnit.getId())
                ) {
                    // A rule is only created between a system unit and a custom unit, and only
                    // when the target is not already a direct neighbor of the unit the walk
                    // started from.
                    rule = new MeasurementUnitsConversionRuleGlobal(
                            fromUnit,
                            toUnit,
                            connection.getFromCoeff(),
                            connection.getToCoeff(),
                            projectId
                    );
                    // Added to the shared map so that later walks update this rule instead of
                    // creating it again.
                    existingConversions.put(ruleKey, rule);
                    measurementUnitsConversionsRepository.save(rule);
                }
            }
        } else {
            // The edge exists, so its stored rule, if any, is corrected toward the propagated
            // coefficients; the edge object itself keeps its old coefficients.
            MeasurementUnitsConversionRuleGlobal rule = existingConversions.get(Pair.of(fromUnit, toUnit));

            // The comparison is between the edge's own coefficients and the propagated ones. For a
            // direct neighbor reached at the first level, both describe the same single edge, so
            // they match.
            if (null != rule
                    // System rules are left untouched:
                    && !rule.isSystem()
                    && areFactorsDiffer(
                            connection.getFromCoeff(),
                            connection.getToCoeff(),
                            factorFrom,
                            factorTo
            )) {
                rule.setCoefficientFrom(factorFrom);
                rule.setCoefficientTo(factorTo);
                measurementUnitsConversionsRepository.save(rule);
            }
        }
    }

    /**
     * Walks the graph breadth-first from the given unit, propagating the accumulated coefficients
     * to every reached unit and updating or creating the conversion rules in both directions.
     *
     * @param projectId           Project ID
     * @param fromUnit            From unit
     * @param graph               Graph
     * @param existingConversions Existing conversions
     */
    private void updateConversionsForUnit(
            long projectId,
            ProjectUnit fromUnit,
            Map<ProjectUnit, Map<ProjectUnit, Edge>> graph,
            Map<ProjectUnit, Map<ProjectUnit, Edge>> newConnectionsGraph,
            Set<Edge> brokenEdges,
            Map<Pair<ProjectUnit, ProjectUnit>, MeasurementUnitsConversionRuleGlobal> existingConversions
    ) {
        // Taken before the walk, so edges created during the walk do not count as direct links;
        // fromUnit comes from the graph's key set, so the lookup finds an entry.
        Set<Long> directSuccessorsIds = graph.get(fromUnit).values().stream().map(u -> u.getTo().getId())
                .collect(Collectors.toSet());

        // Ids are tracked instead of unit objects, so units are treated as equal here by id.
        HashSet<Long> visited = new HashSet<>();
        visited.add(fromUnit.getId());

        // Each entry pairs an edge with the coefficients accumulated up to its source, starting
        // from (1, 1) at the start unit.
        List<Pair<Edge, Pair<Double, Double>>> edgesSlice = graph.getOrDefault(fromUnit, Collections.emptyMap())
                .values()
                .stream()
                .map(e -> Pair.of(e, Pair.of(1.0, 1.0)))
                .toList();

        // Level-by-level breadth-first walk: each pass handles one ring of units and builds the
        // next ring.
        while (edgesSlice.size() > 0) {
            // A whole ring is marked before it is processed, so units in the same ring do not add
            // edges to one another.
            visited.addAll(edgesSlice.stream().map(e -> e.getFirst().getTo().getId()).toList());

            List<Pair<Edge, Pair<Double, Double>>> newEdgesSlice = new ArrayList<>();

            edgesSlice.forEach(p -> {
                ProjectUnit toUnit = p.getFirst().getTo();

                // Example: A→B (1, 1000) gives (1, 1000); then B→C (1, 100) gives (1·1, 1000·100)
                // = (1, 100000), which is already in lowest terms.
                Pair<Double, Double> reducedCoeffs = reduce(
                        p.getSecond().getFirst() * p.getFirst().getFromCoeff(),
                        p.getSecond().getSecond() * p.getFirst().getToCoeff()
                );

                // Reconciles the start-to-reached direction.
                updateConversion(
                        projectId,
                        fromUnit,
                        toUnit,
                        reducedCoeffs.getFirst(),
                        reducedCoeffs.getSecond(),
                        graph,
                        newConnectionsGraph,
                        directSuccessorsIds,
                        existingConversions
                );
                // Reconciles the reverse direction with the coefficients swapped, so both stored
                // directions stay consistent.
                updateConversion(
                        projectId,
                        toUnit,
                        fromUnit,
                        reducedCoeffs.getSecond(),
                        reducedCoeffs.getFirst(),
                        graph,
                        newConnectionsGraph,
                        directSuccessorsIds,
                        existingConversions
                );

                // Reaching a unit reconnects the pair with the start unit in both directions, so
                // it no longer counts as broken and its stored rule is kept.
                if (brokenEdges.size() > 0) {
                    brokenEdges.removeIf(
                            e -> (e.getFrom() == fromUnit && e.getTo() == toUnit)
                                    || (e.getTo() == fromUnit && e.getFrom() == toUnit)
                    );
                }

                // Edges into already visited units are skipped, but two units of one ring can
                // queue the same next unit, which then arrives twice.
                for (Edge edge : graph.getOrDefault(toUnit, Collections.emptyMap()).values()) {
                    if (!visited.contains(edge.getTo().getId())) {
                        newEdgesSlice.add(Pair.of(edge, reducedCoeffs));
                    }
                }

            });

            edgesSlice = newEdgesSlice;
        }
    }

    /**
     * Reads the digits after the point in Double.toString output. Example: 1.25 gives 2, and 3.0
     * gives 1 because the text always carries a fractional digit.
     */
    private int countDecimalPlaces(double num) {
        String text = Double.toString(num);
        int index = text.indexOf('.');
        return -1 == index ? 0 : text.length() - index - 1;
    }

    /**
     * Normalizes a coefficient pair without changing its ratio, keeping the propagated numbers
     * small.
     */
    private Pair<Double, Double> reduce(double first, double second) {
        // Whole numbers are divided by their greatest common divisor: (4, 6) becomes (2, 3). If
        // both are zero, the divisor is zero and BigInteger division throws ArithmeticException.
        if (first % 1 == 0 && second % 1 == 0) {
            BigInteger num = BigInteger.valueOf((long) first);
            BigInteger den = BigInteger.valueOf((long) second);
            BigInteger gcd = num.gcd(den);

            return Pair.of(
                    num.divide(gcd).doubleValue(),
                    den.divide(gcd).doubleValue()
            );
        } else if (first < second) {
            // A fractional pair is scaled so that the larger side is expressed against 1 on the
            // smaller side: (0.5, 2) becomes (1, 4), and (2.5, 0.5) becomes (5, 1).
            return Pair.of(1D, second / first);
        }
        return Pair.of(first / second, 1D);
    }

    /**
     * Validates up front and throws before any command is built, so a rejected request queues
     * nothing; the rule itself is added by the command that runs under the requesting username.
     */
    public MeasurementUnitsConversionRuleGlobal addConversationUndoable(
            String commandUUID,
            long unitFromId,
            double amountFrom,
            long unitToId,
            double amountTo,
            long projectId,
            String requestedUsername
    ) {
        ProjectUnit from = projectUnitManager.requireUnitById(unitFromId);
        ProjectUnit to = projectUnitManager.requireUnitById(unitToId);

        MeasurementUnitsConversionRuleGlobal rule = new MeasurementUnitsConversionRuleGlobal(
                from,
                to,
                amountFrom,
                amountTo,
                projectId
        );
        // The duplicate check covers only the requested direction; the reverse is handled when the
        // rule is added.
        if (getConversionRule(rule.getUnitFrom(), rule.getUnitTo()) != null) {
            // There can be no two rules defining the same conversion:
            throw new ManagerException.ConflictException(String.format(
                    "Conversion between '%s' and '%s' already exists",
                    rule.getUnitFrom(),
                    rule.getUnitTo()
            ));
        }

        // Currency rules are allowed even between system units, matching addConversionRule.
        boolean currency = rule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency;

        // A rule between two system units of a non-currency type is refused, since its factor is
        // fixed.
        if (isConversionRuleSystem(rule) && !currency) {
            // System rules can't be added by the user:
            throw new ManagerException.ConflictException(String.format(
                    "Conversion between '%s' and '%s' is not enabled",
                    rule.getUnitFrom(),
                    rule.getUnitTo()
            ));
        }

        // Grouping the add commands lets the distance rule and its speed twin run, and be undone,
        // as one unit under the same command UUID.
        CompoundCommand command = new CompoundCommand();
        command.addCommand(new AddConversionRuleCommand(commandUUID, this, rule));

        // The speed twin uses the same amounts, mirroring the non-undoable addConversionRule.
        if (from.getUnitType() == MeasurementUnitType.Distance) {
            MeasurementUnitsConversionRuleGlobal speedRule = new MeasurementUnitsConversionRuleGlobal();

            speedRule.setUnitFrom(projectUnitManager.getSpeedUnit(from, projectId));
            speedRule.setCoefficientFrom(amountFrom);
            speedRule.setUnitTo(projectUnitManager.getSpeedUnit(to, projectId));
            speedRule.setCoefficientTo(amountTo);
            speedRule.setProjectId(projectId);

            command.addCommand(new AddConversionRuleCommand(commandUUID, this, speedRule));
        }

        // Runs through the unit manager; the returned rule is the instance given to the command.
        projectUnitManager.execute(command, requestedUsername);
        return rule;
    }

    /**
     * Empty when no rule has that id.
     */
    public Optional<MeasurementUnitsConversionRuleGlobal> findRuleById(long id) {
        return measurementUnitsConversionsRepository.findById(id);
    }

    /**
     * Throws when the id is unknown; returns false for a system rule without queuing any command.
     */
    public boolean removeConversionRuleUndoable(String commandUUID, long conversionId, String requestedUsername) {
        // Fails fast on a missing id, unlike removeConversionRule(long).
        MeasurementUnitsConversionRuleGlobal rule = requireConversionById(conversionId);
        if (isConversionRuleSystem(rule)) return false;

        CompoundCommand compoundCommand = new CompoundCommand();
        compoundCommand.addCommand(new RemoveConversionRuleCommand(commandUUID, this, conversionId));

        // A distance rule takes its speed twin along, found through the two matching speed units;
        // when no twin exists, only the distance rule is removed.
        if (rule.getUnitFrom().getUnitType().equals(MeasurementUnitType.Distance)) {
            MeasurementUnitsConversionRuleGlobal speedRule = findConnectedSpeedRule(rule);
            if (speedRule != null) {
                compoundCommand.addCommand(new RemoveConversionRuleCommand(commandUUID, this, speedRule.getId()));
            }
        }

        execute(compoundCommand, requestedUsername);
        return true;
    }

    /**
     * Looks up the rule between the speed units that belong to the rule's two units; null when no
     * such rule is stored.
     */
    @Nullable
    private MeasurementUnitsConversionRuleGlobal findConnectedSpeedRule(MeasurementUnitsConversionRuleGlobal rule) {
        ProjectUnit speedUnitFrom = projectUnitManager.getSpeedUnit(rule.getUnitFrom(), rule.getProjectId());
        ProjectUnit speedUnitTo = projectUnitManager.getSpeedUnit(rule.getUnitTo(), rule.getProjectId());
        return getConversionRule(speedUnitFrom, speedUnitTo);
    }

    /**
     * Throws ElementNotFoundException instead of returning null.
     */
    @NotNull
    public MeasurementUnitsConversionRuleGlobal requireConversionById(long id) {
        return measurementUnitsConversionsRepository.findById(id).orElseThrow(
                () -> new ManagerException.ElementNotFoundException("Conversion not found by id '" + id + "'"));
    }

    /**
     * Queues a change for the rule and, for distance rules, the same amounts for the speed twin;
     * the twin keeps its own unit ids.
     */
    public MeasurementUnitsConversionRuleGlobal updateConversionUndoable(
            String commandUUID,
            long id,
            long unitFromId,
            double amountFrom,
            long unitToId,
            double amountTo,
            String requestedUsername
    ) {
        MeasurementUnitsConversionRuleGlobal conversion = requireConversionById(id);
        CompoundCommand compoundCommand = new CompoundCommand();

        compoundCommand.addCommand(new ConversionsChangeCommand(
                commandUUID, this, id, unitFromId, unitToId, amountFrom, amountTo));

        // The check uses the stored rule's unit type, not the incoming unit ids.
        if (conversion.getUnitFrom().getUnitType().equals(MeasurementUnitType.Distance)) {
            MeasurementUnitsConversionRuleGlobal speedRule = findConnectedSpeedRule(conversion);
            if (speedRule != null) {
                compoundCommand.addCommand(new ConversionsChangeCommand(commandUUID, this, speedRule.getId(),
                        speedRule.getUnitFrom().getId(), speedRule.getUnitTo().getId(), amountFrom, amountTo));
            }
        }
        execute(compoundCommand, requestedUsername);
        // Reads the rule again by id after the commands have run, so the caller sees its state
        // after the change.
        return measurementUnitsConversionsRepository.getById(id);
    }
}
