/*
 * Answers conversion factors between units by a breadth-first search over global conversion rules.
 * The constructor indexes every rule twice: under its source unit's key in outgoing and under its
 * target's key in incoming. A search can therefore walk a rule forward, multiplying by its factor,
 * or backward, dividing by it. Keys are unit ids, or the unit object itself while it has none, and
 * every lookup goes through key so that separately loaded copies of a stored unit meet at the same
 * node. The graph never changes after construction; a subset is built as a new graph.
 */
package com.garlania.data.basic.units;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Units (nodes) connected by conversion rules (edges). Conversions between units without a
 * direct rule follow a path of rules, multiplying their factors; a rule also converts backwards,
 * by the inverse factor. Units are matched by id, so units loaded in different persistence
 * contexts are the same node (units without an id by instance).
 */
public class MeasurementUnitGraph {

	/**
	 * Copy of the rules in the given order; getAllConversions hands out further copies, so changes
	 * to either list do not reach the index.
	 */
	private final List<MeasurementUnitsConversionRuleGlobal> conversions;
	/**
	 * Extra units come first, then each rule's from and to units. Since MeasurementUnit equality
	 * is by id, a stored unit that appears in many rules is kept once.
	 */
	private final Set<MeasurementUnit> units = new LinkedHashSet<>();
	private final Map<Object, List<MeasurementUnitsConversionRuleGlobal>> outgoing = new HashMap<>();
	private final Map<Object, List<MeasurementUnitsConversionRuleGlobal>> incoming = new HashMap<>();

	/** Graph of the rules' units and the extra units (which may have no rules). */
	public MeasurementUnitGraph(Collection<MeasurementUnitsConversionRuleGlobal> conversions, MeasurementUnit[] extraUnits) {
		this.conversions = new ArrayList<>(conversions);
		for (MeasurementUnit u : extraUnits) {
			units.add(u);
		}
		for (MeasurementUnitsConversionRuleGlobal rule : this.conversions) {
			units.add(rule.getUnitFrom());
			units.add(rule.getUnitTo());
			outgoing.computeIfAbsent(key(rule.getUnitFrom()), u -> new ArrayList<>()).add(rule);
			incoming.computeIfAbsent(key(rule.getUnitTo()), u -> new ArrayList<>()).add(rule);
		}
	}

	/** Whether both are the same unit: equal ids, or the same instance when without id. */
	public static boolean same(MeasurementUnit a, MeasurementUnit b) {
		return Objects.equals(key(a), key(b));
	}

	private static Object key(MeasurementUnit unit) {
		// A null unit keys as null, so same(null, null) is true and same(null, x) is false for any
		// non-null x.
		return unit == null || unit.getId() == null ? unit : unit.getId();
	}

	public List<MeasurementUnitsConversionRuleGlobal> getAllConversions() {
		return new ArrayList<>(conversions);
	}

	public Set<MeasurementUnit> getAllUnits() {
		return new LinkedHashSet<>(units);
	}

	public List<ProjectUnit> getAllNonSystemProjectUnits() {
		// Only ProjectUnit instances pass; scenario units and system project units are dropped.
		return units.stream().filter(u -> u instanceof ProjectUnit p && !p.isSystem()).map(ProjectUnit.class::cast)
				.toList();
	}

	/** Graph of the given units and the rules between two of them. */
	public MeasurementUnitGraph graphWithProjectUnitsSubset(Collection<ProjectUnit> subset) {
		// Matching by key lets the subset hold different instances of the same stored units than
		// the rules do.
		Set<Object> keep = new HashSet<>();
		subset.forEach(u -> keep.add(key(u)));
		List<MeasurementUnitsConversionRuleGlobal> rules = conversions.stream()
				.filter(r -> keep.contains(key(r.getUnitFrom())) && keep.contains(key(r.getUnitTo()))).toList();
		// Only rules with both ends in the subset survive. For example, if kg and t are kept but g
		// is dropped, a kg-to-g rule is removed.
		return new MeasurementUnitGraph(rules, subset.toArray(new MeasurementUnit[0]));
	}

	/** The direct rule from one unit to another, or null. */
	public MeasurementUnitsConversionRuleGlobal findRule(MeasurementUnit from, MeasurementUnit to) {
		// Only the stored direction counts: for a rule kg to t, findRule(t, kg) is null, even
		// though getCoefficient can walk that rule backwards.
		return outgoing.getOrDefault(key(from), List.of()).stream().filter(r -> same(r.getUnitTo(), to))
				.findFirst().orElse(null);
	}

	/**
	 * Factor turning an amount in from into to (1 for the same unit), or null when no path of
	 * rules connects them.
	 */
	public Double getCoefficient(MeasurementUnit from, MeasurementUnit to) {
		if (same(from, to)) {
			return 1.0;
		}
		// Maps each reached node key to the factor from the start unit into that node; having an
		// entry also marks the node as visited.
		Map<Object, Double> factor = new HashMap<>();
		Deque<MeasurementUnit> queue = new ArrayDeque<>();
		factor.put(key(from), 1.0);
		queue.add(from);
		while (!queue.isEmpty()) {
			MeasurementUnit u = queue.poll();
			double f = factor.get(key(u));
			for (MeasurementUnitsConversionRuleGlobal r : outgoing.getOrDefault(key(u), List.of())) {
				// Example: with rules 1000 g = 1 kg (factor 0.001) and 1000 kg = 1 t, a search
				// from g reaches kg with 0.001, then t with 0.001 * 0.001 = 0.000001.
				Double found = visit(r.getUnitTo(), f * r.getFactor(), to, factor, queue);
				if (found != null) {
					return found;
				}
			}
			for (MeasurementUnitsConversionRuleGlobal r : incoming.getOrDefault(key(u), List.of())) {
				// Walking a rule backwards divides: from kg over the g-to-kg rule, g is reached
				// with 1 / 0.001 = 1000.
				Double found = visit(r.getUnitFrom(), f / r.getFactor(), to, factor, queue);
				if (found != null) {
					return found;
				}
			}
		}
		// Also returned when from has no rules at all, because the queue then empties after the
		// first node.
		return null;
	}

	/** Records the factor of a unit reached first; returns it when the unit is the target. */
	private static Double visit(MeasurementUnit next, double f, MeasurementUnit to, Map<Object, Double> factor,
			Deque<MeasurementUnit> queue) {
		// Nodes already reached keep their first factor, and later paths to them are ignored. A
		// NaN or infinite factor, as produced by a zero coefficient, is not followed, so such a
		// rule connects nothing in that direction.
		if (factor.containsKey(key(next)) || Double.isNaN(f) || Double.isInfinite(f)) {
			return null;
		}
		// The target is returned as soon as it is first reached and is never queued, so the answer
		// comes from a path with the fewest rules.
		if (same(next, to)) {
			return f;
		}
		factor.put(key(next), f);
		queue.add(next);
		return null;
	}
}
