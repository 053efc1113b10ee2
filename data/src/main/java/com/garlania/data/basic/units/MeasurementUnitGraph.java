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
 * direct rule follow a path of rules, multiplying their factors.
 */
public class MeasurementUnitGraph {

	private final List<MeasurementUnitsConversionRuleGlobal> conversions;
	private final Set<MeasurementUnit> units = new LinkedHashSet<>();
	private final Map<MeasurementUnit, List<MeasurementUnitsConversionRuleGlobal>> outgoing = new HashMap<>();

	/** Graph of the rules' units and the extra units (which may have no rules). */
	public MeasurementUnitGraph(Collection<MeasurementUnitsConversionRuleGlobal> conversions, MeasurementUnit[] extraUnits) {
		this.conversions = new ArrayList<>(conversions);
		for (MeasurementUnit u : extraUnits) {
			units.add(u);
		}
		for (MeasurementUnitsConversionRuleGlobal rule : this.conversions) {
			units.add(rule.getUnitFrom());
			units.add(rule.getUnitTo());
			outgoing.computeIfAbsent(rule.getUnitFrom(), u -> new ArrayList<>()).add(rule);
		}
	}

	public List<MeasurementUnitsConversionRuleGlobal> getAllConversions() {
		return new ArrayList<>(conversions);
	}

	public Set<MeasurementUnit> getAllUnits() {
		return new LinkedHashSet<>(units);
	}

	public List<ProjectUnit> getAllNonSystemProjectUnits() {
		return units.stream().filter(u -> u instanceof ProjectUnit p && !p.isSystem()).map(ProjectUnit.class::cast)
				.toList();
	}

	/** Graph of the given units and the rules between two of them. */
	public MeasurementUnitGraph graphWithProjectUnitsSubset(Collection<ProjectUnit> subset) {
		Set<MeasurementUnit> keep = new HashSet<>(subset);
		List<MeasurementUnitsConversionRuleGlobal> rules = conversions.stream()
				.filter(r -> keep.contains(r.getUnitFrom()) && keep.contains(r.getUnitTo())).toList();
		return new MeasurementUnitGraph(rules, subset.toArray(new MeasurementUnit[0]));
	}

	/** The direct rule from one unit to another, or null. */
	public MeasurementUnitsConversionRuleGlobal findRule(MeasurementUnit from, MeasurementUnit to) {
		return outgoing.getOrDefault(from, List.of()).stream().filter(r -> Objects.equals(r.getUnitTo(), to))
				.findFirst().orElse(null);
	}

	/**
	 * Factor turning an amount in from into to (1 for the same unit), or null when no path of
	 * rules connects them.
	 */
	public Double getCoefficient(MeasurementUnit from, MeasurementUnit to) {
		if (Objects.equals(from, to)) {
			return 1.0;
		}
		Map<MeasurementUnit, Double> factor = new HashMap<>();
		Deque<MeasurementUnit> queue = new ArrayDeque<>();
		factor.put(from, 1.0);
		queue.add(from);
		while (!queue.isEmpty()) {
			MeasurementUnit u = queue.poll();
			for (MeasurementUnitsConversionRuleGlobal r : outgoing.getOrDefault(u, List.of())) {
				MeasurementUnit next = r.getUnitTo();
				if (!factor.containsKey(next)) {
					double f = factor.get(u) * r.getFactor();
					if (Objects.equals(next, to)) {
						return f;
					}
					factor.put(next, f);
					queue.add(next);
				}
			}
		}
		return null;
	}
}
