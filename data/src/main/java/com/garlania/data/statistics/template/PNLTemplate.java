/*
 * Builds the profit and loss list: init() looks up each name in LINES among all known statistics
 * and keeps the matches in that order, and that list then drives isAvailableAt() and the
 * name-based isBasedOn() inherited from IListTemplate. Lombok generates getName(), getList() and
 * getDependentTemplates(). Type, value type, collecting type and accumulation are fixed here
 * rather than taken from the lines.
 */
package com.garlania.data.statistics.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.ValueType;

import lombok.Getter;

/**
 * Profit and loss statement: revenue, the cost items, total costs and EBITDA, one line each.
 */
@Getter
public class PNLTemplate implements IListTemplate<IStatistics, Double> {

	/**
	 * Display order of the statement; some entries, such as the EBITDA line, are names of other
	 * templates rather than collected values.
	 */
	private static final List<String> LINES = List.of(
			"i18n-StatisticsNames_Revenue",
			"i18n-StatisticsNames_ProductionCosts",
			"i18n-StatisticsNames_TransportationCosts",
			"i18n-StatisticsNames_InboundProcessingCosts",
			"i18n-StatisticsNames_OutboundProcessingCosts",
			"i18n-StatisticsNames_CarryingCosts",
			"i18n-StatisticsNames_FacilityCosts",
			"i18n-StatisticsNames_OtherCosts",
			"i18n-StatisticsNames_Tariffs",
			"i18n-StatisticsNames_InitialCosts",
			"i18n-StatisticsNames_ClosureCost",
			"i18n-StatisticsNames_TotalCosts",
			"i18n-StatisticsNames_EBITDA");

	private final String name = "i18n-StatisticsNames_ProfitAndLossStatement";
	private List<IStatistics> list = new ArrayList<>();
	private final List<IStatistics> dependentTemplates = new ArrayList<>();

	@Override
	public void init(List<IStatistics> statistics) {
		List<IStatistics> resolved = new ArrayList<>();
		for (String line : LINES) {
			// First match per name wins, the template itself is skipped, and a name with no match
			// is silently left out, so the list can be shorter than LINES.
			statistics.stream().filter(s -> s != this && line.equals(s.getName())).findFirst().ifPresent(resolved::add);
		}
		// Replacing rather than appending keeps a second init() from duplicating lines.
		list = resolved;
	}

	@Override
	public ExperimentType getType() {
		return ExperimentType.SIMULATION;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.Money;
	}

	@Override
	public CollectingType getCollectingType() {
		return CollectingType.Simple;
	}

	/** The lines are totals of the whole supply chain. */
	@Override
	public StatisticsKey[] getStatisticsKeys() {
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
	public boolean isAvailableAt(Class<?> type) {
		// False while the list is empty, e.g. before init().
		return list.stream().anyMatch(s -> s.isAvailableAt(type));
	}

	@Override
	public void addDependentTemplate(IStatistics template) {
		if (!dependentTemplates.contains(template)) {
			dependentTemplates.add(template);
		}
	}

	@Override
	public void removeDependentTemplate(IStatistics template) {
		dependentTemplates.remove(template);
	}

	@Override
	public boolean equals(Object o) {
		// Equal to any statistic with the same name, whatever its class.
		return this == o || o instanceof IStatistics other && Objects.equals(name, other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
