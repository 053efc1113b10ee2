/*
 * Wraps single statistics of a run configuration's settings as metric types of the simulation
 * family; they are built on demand by getList, not held in a fixed list. Each type copies the
 * statistic's name, value type, keys and accumulative flag. Its direction comes from the
 * LESS_IS_BETTER name set and its default flag from the per-experiment DEFAULTS list.
 * getDefaultDestinationsMap runs the same getList with its own arguments, then attaches
 * destinations by experiment type.
 */
package com.garlania.data.kpi;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A metric type of the simulation family (simulation, risk analysis, variation, comparison): the
 * accumulated value of one numeric statistic of the run configuration's statistics settings.
 */
public class KpiMetricTypeSIM extends KpiMetricType {

	/** Statistics for which a lower value is the better one (costs, emissions, delays, losses). */
	private static final Set<String> LESS_IS_BETTER = Set.of(
			"i18n-StatisticsNames_CarryingCO2",
			"i18n-StatisticsNames_CarryingCO2Emissions",
			"i18n-StatisticsNames_CarryingCosts",
			"i18n-StatisticsNames_ClosureCost",
			"i18n-StatisticsNames_CostPerOrder",
			"i18n-StatisticsNames_CostPerProduct",
			"i18n-StatisticsNames_CustomerDelayedOrders",
			"i18n-StatisticsNames_CustomerDelayedProducts",
			"i18n-StatisticsNames_DemandGeneratedDroppedOrdersByCustomer",
			"i18n-StatisticsNames_DemandGeneratedDroppedProductsByCustomer",
			"i18n-StatisticsNames_DemandReceivedDroppedOrders",
			"i18n-StatisticsNames_DemandReceivedDroppedProducts",
			"i18n-StatisticsNames_FacilityCO2",
			"i18n-StatisticsNames_FacilityCO2Emissions",
			"i18n-StatisticsNames_FacilityCosts",
			"i18n-StatisticsNames_Fleet_cost",
			"i18n-StatisticsNames_InboundProcessingCO2Emissions",
			"i18n-StatisticsNames_InboundProcessingCosts",
			"i18n-StatisticsNames_InitialCosts",
			"i18n-StatisticsNames_InputProcessingCO2",
			"i18n-StatisticsNames_Interest",
			"i18n-StatisticsNames_LeadTime",
			"i18n-StatisticsNames_Loan",
			"i18n-StatisticsNames_LoanPlusInterests",
			"i18n-StatisticsNames_Max_Lead_Time",
			"i18n-StatisticsNames_MeanLeadTime",
			"i18n-StatisticsNames_OpportunityCosts",
			"i18n-StatisticsNames_OtherCosts",
			"i18n-StatisticsNames_OutboundProcessingCO2Emissions",
			"i18n-StatisticsNames_OutboundProcessingCosts",
			"i18n-StatisticsNames_OutputProcessingCO2",
			"i18n-StatisticsNames_ProductionCosts",
			"i18n-StatisticsNames_ProductsBullwhipEffect",
			"i18n-StatisticsNames_Recovery_Time",
			"i18n-StatisticsNames_TotalCO2",
			"i18n-StatisticsNames_TotalCosts",
			"i18n-StatisticsNames_Total_Interest_Paid",
			"i18n-StatisticsNames_Total_Time_to_Recover",
			"i18n-StatisticsNames_TransportationCO2Emissions",
			"i18n-StatisticsNames_TransportationCosts",
			"i18n-StatisticsNames_UNSUCCESSFUL_ORDERS",
			"i18n-StatisticsNames_UNSUCCESSFUL_ORDERS_SIZE");

	/**
	 * Shared by simulation, variation and comparison runs.
	 */
	private static final List<String> SIMULATION_DEFAULTS = List.of(
			"i18n-StatisticsNames_CostPerProduct",
			"i18n-StatisticsNames_EBITDA",
			"i18n-StatisticsNames_TotalCosts",
			"i18n-StatisticsNames_Revenue");

	/** Statistics created as KPIs of a new run configuration, by experiment type. */
	private static final Map<ExperimentType, List<String>> DEFAULTS = Map.of(
			ExperimentType.SIMULATION, SIMULATION_DEFAULTS,
			ExperimentType.VARIATION, SIMULATION_DEFAULTS,
			ExperimentType.COMPARISON, SIMULATION_DEFAULTS,
			ExperimentType.RISK_ANALYSIS, List.of(
					"i18n-StatisticsNames_AlphaServiceLevelOrders",
					"i18n-StatisticsNames_AlphaServiceLevelProducts",
					"i18n-StatisticsNames_BetaServiceLevelMoney",
					"i18n-StatisticsNames_Total_Time_to_Recover"));

	/**
	 * Keys the type's values can be broken down by; fixed at construction.
	 */
	private final List<StatisticsKeys> statisticsKeys;

	/**
	 * Whether the statistic itself allows accumulation. isAccumulative combines it with the
	 * caller's request.
	 */
	private final boolean accumulative;

	protected KpiMetricTypeSIM(IStatistics statistics, ExperimentType experimentType, boolean isDefault) {
		// The group mirrors the default flag. The unit is looked up by name, later, in whatever
		// settings are passed, not taken from this statistics object.
		super(statistics.getName(), experimentType, statistics.getValueType(), lessIsBetter(statistics.getName()),
				isDefault, isDefault ? KpiMetricTypeGroup.RECOMMENDED : KpiMetricTypeGroup.OTHER,
				unitOf(statistics.getName()));
		StatisticsKey[] keys = statistics.getStatisticsKeys();
		// A statistic with no key array gives an empty list. Only entries that are StatisticsKeys
		// constants are kept; other StatisticsKey implementations are dropped.
		this.statisticsKeys = null == keys ? List.of() : Arrays.stream(keys)
				.filter(k -> k instanceof StatisticsKeys)
				.map(k -> (StatisticsKeys) k)
				.toList();
		this.accumulative = statistics.isAccumulative();
	}

	/** The unit the settings give the statistic of that name. */
	private static Function<Settings, KpiMetricUnit> unitOf(String statisticsName) {
		return settings -> {
			// Settings that do not hold the statistic give no unit. A null unit does the same,
			// through KpiMetricUnit.of.
			IStatistics statistics = settings.getStatistic(statisticsName);
			return null == statistics ? null : KpiMetricUnit.of(settings.getUnit(statistics));
		};
	}

	@Override
	public List<StatisticsKeys> getStatisticsKeys() {
		return statisticsKeys;
	}

	@Override
	public boolean isAccumulative(boolean requested) {
		// Both conditions must hold: a false request gives false even for an accumulative
		// statistic.
		return requested && accumulative;
	}

	/** Whether a lower value of the statistic of that name is better. */
	public static boolean lessIsBetter(String statisticsName) {
		// Unlisted and null names count as higher-is-better.
		return null != statisticsName && LESS_IS_BETTER.contains(statisticsName);
	}

	/**
	 * One type per numeric statistic of the run configuration's settings (visible or KPI-only,
	 * resolved, not a table) that the filter admits, for the configuration's experiment type.
	 *
	 * @param filterNotCollectable leave out statistics the settings do not collect
	 */
	public static List<KpiMetricTypeSIM> getList(IExperimentData rc, Function<IStatistics, Boolean> filter,
			boolean filterNotCollectable) {
		// A missing rc, missing settings or a missing configuration list gives an empty list.
		Settings settings = null == rc ? null : rc.getStatisticsSettings();
		if (null == settings || null == settings.getStatisticsConfigurations()) {
			return List.of();
		}
		// Experiment types without an entry in DEFAULTS get no default types.
		List<String> defaults = DEFAULTS.getOrDefault(rc.getType(), List.of());
		Map<String, KpiMetricTypeSIM> byName = new LinkedHashMap<>();
		// A statistic is kept only if all of these hold: it is resolved; it is visible or
		// KPI-only; it has a value type other than CustomTable; the filter admits it (a null
		// filter admits all, a null answer rejects); and, when asked, it is collectable. The first
		// statistic of each name wins, so later duplicates are ignored.
		settings.getStatisticsConfigurations().stream()
				.map(StatisticsConfiguration::getStatistics)
				.filter(Objects::nonNull)
				.filter(IStatistics::isResolved)
				.filter(s -> s.isVisible() || (s instanceof Statistics st && st.isKpiOnly()))
				.filter(s -> null != s.getValueType() && ValueType.CustomTable != s.getValueType())
				.filter(s -> null == filter || Boolean.TRUE.equals(filter.apply(s)))
				.filter(s -> !filterNotCollectable || settings.isCollectable(s))
				.forEach(s -> byName.putIfAbsent(s.getName(),
						new KpiMetricTypeSIM(s, rc.getType(), defaults.contains(s.getName()))));
		return new ArrayList<>(byName.values());
	}

	/**
	 * Destinations of the default types of {@link #getList}: the dashboard, and for multi-run
	 * experiments also the result options and their comparison.
	 */
	public static Map<String, List<KpiMetricDestinationType>> getDefaultDestinationsMap(IExperimentData rc,
			Function<IStatistics, Boolean> filter, boolean filterNotCollectable) {
		// Variation and comparison runs also get result options and their comparison. Every other
		// case, including a null rc, gets the dashboard only.
		List<KpiMetricDestinationType> destinations = null != rc
				&& (ExperimentType.VARIATION == rc.getType() || ExperimentType.COMPARISON == rc.getType())
				? List.of(KpiMetricDestinationType.DASHBOARD, KpiMetricDestinationType.RESULT_OPTIONS,
						KpiMetricDestinationType.RESULT_OPTIONS_COMPARISON)
				: List.of(KpiMetricDestinationType.DASHBOARD);
		Map<String, List<KpiMetricDestinationType>> result = new LinkedHashMap<>();
		getList(rc, filter, filterNotCollectable).stream()
				.filter(KpiMetricType::isDefault)
				.forEach(t -> result.put(t.getName(), new ArrayList<>(destinations)));
		return result;
	}
}
