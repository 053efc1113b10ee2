/*
 * Declares a statistic: its name, which settings look configurations up by, its group, value and
 * collecting type, keys, visibility, accumulation, and where it may be collected. It also declares
 * the template links between statistics. Templates are computed from underlying statistics, and
 * each underlying statistic records its dependent templates, so settings can tell whether a
 * collected template needs it.
 */
package com.garlania.data.statistics;

import java.util.List;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

/**
 * A statistic known to the application: a plain collected statistic, a KPI statistic, a template
 * computed from other statistics, or an unresolved placeholder for a name no longer registered.
 */
public interface IStatistics {

	/** Where a statistic may be shown. */
	enum Destination {
		CHARTS,
		KPI
	}

	/** The unique name, usually a message key. */
	String getName();

	/** The message key of the display text. */
	default String getText() {
		return getName();
	}

	/** The experiment type group the statistic belongs to. */
	ExperimentType getType();

	ValueType getValueType();

	CollectingType getCollectingType();

	StatisticsKey[] getStatisticsKeys();

	boolean isVisible();

	/** The only place the statistic may be shown, or null when it may be shown everywhere. */
	default Destination getDestination() {
		return null;
	}

	/** Whether the statistic's value type is offered: the statistic is shown somewhere. */
	default boolean isTypeVisible() {
		// A statistic hidden from charts but limited to KPIs still has a destination, so its value
		// type is still offered.
		return isVisible() || getDestination() != null;
	}

	boolean isAccumulative();

	/** False only for a placeholder whose statistic is not registered (any more). */
	default boolean isResolved() {
		return true;
	}

	default boolean isMeasuredInProductUnits() {
		// Only the Products value type counts as product units.
		return getValueType() == ValueType.Products;
	}

	/** Whether the statistic can be collected at agents of the given type. */
	boolean isAvailableAt(Class<?> type);

	/** Whether this statistic is computed from the given one. */
	boolean isBasedOn(IStatistics statistics);

	/** The statistics this one is computed from; none for a collected statistic. */
	default List<IStatistics> getUnderlyingStatistics() {
		// An empty immutable list by default.
		return List.of();
	}

	List<IStatistics> getDependentTemplates();

	void addDependentTemplate(IStatistics template);

	void removeDependentTemplate(IStatistics template);
}
