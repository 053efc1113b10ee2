/*
 * Describes a directly collected statistic whose identity is its name alone. Defaults give a new
 * statistic the Number value type, Simple collecting and no keys, and make it accumulative,
 * visible and enabled by default; setters change these. It records which owner classes declare it,
 * for isAvailableAt, and which templates depend on it, which Settings walks to decide what is
 * collected.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

import lombok.Getter;
import lombok.Setter;

/**
 * A statistic collected directly (by the simulation or an optimisation), identified by its name.
 */
@Getter
@Setter
public class Statistics implements IStatistics {

	private final String name;
	private final ExperimentType type;
	private ValueType valueType = ValueType.Number;
	private CollectingType collectingType = CollectingType.Simple;
	/**
	 * Empty by default; getStatisticsKeys returns this array itself.
	 */
	private StatisticsKey[] keys = new StatisticsKey[0];
	private boolean accumulative = true;
	private boolean visible = true;
	private boolean enableByDefault = true;
	/** Hidden from charts but still usable for KPIs. */
	private boolean kpiOnly;

	/** Agent or experiment classes that declare this statistic. */
	private final Set<Class<?>> ownerTypes = new LinkedHashSet<>();
	private final List<IStatistics> dependentTemplates = new ArrayList<>();

	public Statistics(String name, ExperimentType type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public StatisticsKey[] getStatisticsKeys() {
		return keys;
	}

	public void addOwnerType(Class<?> ownerType) {
		ownerTypes.add(ownerType);
	}

	public void removeOwnerType(Class<?> ownerType) {
		ownerTypes.remove(ownerType);
	}

	@Override
	public boolean isAvailableAt(Class<?> agentType) {
		// An owner matches the given type or any supertype of it, so a statistic declared for a
		// base class is available at its subclasses. With no owners, nothing matches.
		return ownerTypes.stream().anyMatch(owner -> owner.isAssignableFrom(agentType));
	}

	/** A KPI-only statistic is shown in KPIs alone; any other wherever it is visible. */
	@Override
	public Destination getDestination() {
		return kpiOnly ? Destination.KPI : null;
	}

	@Override
	public boolean isBasedOn(IStatistics statistics) {
		return false;
	}

	@Override
	public void addDependentTemplate(IStatistics template) {
		// Checked with equals, so a template is listed once even when it is added again.
		if (!dependentTemplates.contains(template)) {
			dependentTemplates.add(template);
		}
	}

	@Override
	public void removeDependentTemplate(IStatistics template) {
		dependentTemplates.remove(template);
	}

	/** Statistics are equal when their names are. */
	@Override
	public boolean equals(Object o) {
		// Any IStatistics with the same name counts as equal, regardless of its class.
		return this == o || o instanceof IStatistics other && Objects.equals(name, other.getName());
	}

	@Override
	public int hashCode() {
		// Hashing by name keeps hash-based collections consistent with equals.
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
