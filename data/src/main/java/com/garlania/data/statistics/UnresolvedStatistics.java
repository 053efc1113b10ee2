/*
 * IStatistics that carries only a name. It reports itself as unresolved, available nowhere,
 * without keys and without dependents, and it returns fixed defaults for everything else (Number,
 * Simple, visible, accumulative). Code that walks settings or charts can therefore treat it like a
 * registered statistic. Equality is by name against any IStatistics, so it equals a registered
 * statistic or template of the same name.
 */
package com.garlania.data.statistics;

import java.util.List;
import java.util.Objects;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

import lombok.Getter;

/**
 * Placeholder kept in settings and charts for a statistic name that is not registered (its
 * extension was removed). Collects nothing and depends on nothing.
 */
@Getter
public class UnresolvedStatistics implements IStatistics {

	private final String name;

	public UnresolvedStatistics(String name) {
		this.name = name;
	}

	@Override
	public ExperimentType getType() {
		// Belongs to no experiment type; callers get null.
		return null;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.Number;
	}

	@Override
	public CollectingType getCollectingType() {
		return CollectingType.Simple;
	}

	@Override
	public StatisticsKey[] getStatisticsKeys() {
		// With no keys, setCollectingDetails on a configuration of this statistic leaves the
		// details empty.
		return new StatisticsKey[0];
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public boolean isAccumulative() {
		return true;
	}

	@Override
	public boolean isResolved() {
		// StatisticsConfiguration.isResolved reads this flag.
		return false;
	}

	@Override
	public boolean isAvailableAt(Class<?> type) {
		return false;
	}

	@Override
	public boolean isBasedOn(IStatistics statistics) {
		return false;
	}

	@Override
	public List<IStatistics> getDependentTemplates() {
		return List.of();
	}

	@Override
	public void addDependentTemplate(IStatistics template) {
		// a placeholder has no values, so nothing can depend on it
	}

	@Override
	public void removeDependentTemplate(IStatistics template) {
		// see addDependentTemplate
	}

	@Override
	public boolean equals(Object o) {
		// ATemplate uses the same name rule, so a template and this object with the same name are
		// equal in both directions.
		return this == o || o instanceof IStatistics other && Objects.equals(name, other.getName());
	}

	@Override
	public int hashCode() {
		// Hashes by name only, which is consistent with equals.
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
