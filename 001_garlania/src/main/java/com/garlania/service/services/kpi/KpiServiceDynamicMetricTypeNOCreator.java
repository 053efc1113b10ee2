/*
 * Supplies dynamic KPI metric types for optimization runs: one type per entry in the result-option
 * statistic map, followed by a total income type. A result-option type finds the position of its
 * statistic among the run's collected statistic names. It then reads that position from the result
 * values of the result whose index equals the requested iteration. The total income type instead
 * sums positive amounts from a custom table in the container.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.no.IOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.kpi.IDynamicKpiMetricTypeNOCreator;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeGroup;
import com.garlania.data.kpi.KpiMetricTypeNO;
import com.garlania.data.kpi.KpiMetricUnit;
import com.garlania.data.resource.Messages;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.business.util.StreamUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class KpiServiceDynamicMetricTypeNOCreator implements IDynamicKpiMetricTypeNOCreator {
	private final String objectiveMembersTableName = "i18n-StatisticsNames_Objective-Members";
	private final String resultOptionsTableName = "Result Options";
	/**
	 * The three maps share the same statistic keys; a key missing from the lookup maps would yield
	 * a null less-is-better flag or value type. Because Map.of has unspecified iteration order,
	 * the order of the created types isn't fixed.
	 */
	private Map<String, String> resultOptionStatisticsNameToKPIStatisticsName = Map.of(
		"i18n-StatisticsNames_LinearCosts", Messages.KPI_StatisticsName_Profit,
		"i18n-StatisticsNames_TotalCostsSum", Messages.KPI_StatisticsName_TotalCosts
	);
	private Map<String, ValueType> resultOptionStatisticsNameToValueType = Map.of(
		"i18n-StatisticsNames_LinearCosts", ValueType.Money,
		"i18n-StatisticsNames_TotalCostsSum", ValueType.Money
	);
	private Map<String, Boolean> resultOptionStatisticsNameToLessIsBetter = Map.of(
		"i18n-StatisticsNames_LinearCosts", false,
		"i18n-StatisticsNames_TotalCostsSum", true
	);

	/**
	 * Cost statistics get the finance unit and flow amounts get the product unit; any other name
	 * gets null.
	 */
	private Function<Settings, KpiMetricUnit> getResultOptionStatisticsUnitFunction(
		@NotNull String name,
		@NotNull Function<Settings, KpiMetricUnit> financeUnitFunction,
		@NotNull Function<Settings, KpiMetricUnit> productUnitFunction
	) {
		if ("i18n-StatisticsNames_LinearCosts".equals(name) || "i18n-StatisticsNames_TotalCostsSum".equals(name)) {
			return financeUnitFunction;
		}
		if ("i18n-StatisticsNames_FlowsAmount".equals(name)) {
			return productUnitFunction;
		}
		return null;
	}

	@Override
	@NotNull
	public List<? extends KpiMetricType> create(
		@NotNull Function<Settings, KpiMetricUnit> financeUnitFunction,
		@NotNull Function<Settings, KpiMetricUnit> productUnitFunction
	) {
		// The map-derived types come first, and total income is always the last element.
		return StreamUtil.concatStreams(
			resultOptionStatisticsNameToKPIStatisticsName.keySet().stream().map(name -> {
				var statName = resultOptionStatisticsNameToKPIStatisticsName.get(name);
				return KpiMetricTypeNO.create(
					resultOptionsTableName,
					statName,
					true,
					resultOptionStatisticsNameToLessIsBetter.get(name),
					KpiMetricTypeGroup.RECOMMENDED,
					getResultOptionStatisticsUnitFunction(name, financeUnitFunction, productUnitFunction),
					(input) -> {
						// The cast assumes the input run is an optimization run. Without it, the
						// cast throws at evaluation time rather than when the type is created.
						var optimizationRun = (IOptimizationRun<?, ? extends AbstractOptimizationResult<?>>) input.getRun();
						var names = optimizationRun.getCollectingStatisticsNames();
						// valueIndex is -1 when the statistic was not collected, and the value is
						// then null. For example, collected names [X,
						// i18n-StatisticsNames_LinearCosts] give index 1, so element 1 of the
						// iteration's result values is returned.
						var valueIndex = IntStream.range(0, names.size()).filter(i -> Objects.equals(names.get(i), name)).findFirst().orElse(-1);
						return -1 != valueIndex ?
							optimizationRun.getResults().stream()
								.filter(r -> r.getIndex() == input.getIterationId().intValue())
								.findFirst()
								.map(r -> getResultValues(r)[valueIndex])
								.orElse(null) : null;
					},
					resultOptionStatisticsNameToValueType.get(name)
				);
			}),
			Stream.of(getTotalIncomeStatistics(financeUnitFunction))
		).toList();
	}

	/**
	 * Sums column 2 of each table row, parsed from its string form, and keeps only positive
	 * amounts. Column 0 holds an iteration number one higher than the iteration id, so a row [3,
	 * …, "12.5"] counts 12.5 for iteration 2. With no matching rows the sum is 0.0.
	 */
	private KpiMetricTypeNO getTotalIncomeStatistics(@NotNull Function<Settings, KpiMetricUnit> financeUnitFunction) {
		return KpiMetricTypeNO.create(
			objectiveMembersTableName,
			Messages.KPI_StatisticsName_TotalIncome,
			false,
			false,
			KpiMetricTypeGroup.OTHER,
			financeUnitFunction,
			(input) -> input.getContainer().getCustomTableData(objectiveMembersTableName).stream()
				.flatMap(table -> table.getValues().stream())
				.filter(values -> Objects.equals(((Number) values[0]).longValue() - 1, input.getIterationId()) && Double.parseDouble(String.valueOf(values[2])) > 0)
				.mapToDouble(values -> Double.parseDouble(String.valueOf(values[2])))
				.sum(),
			ValueType.Money
		);
	}

	/**
	 * Replaces each whitespace character with an underscore: "Total Costs" becomes "Total_Costs".
	 */
	private String nameToId(@NotNull String name) {
		return name.replaceAll("\\s", "_");
	}

	/**
	 * CostToServeResult is checked first; any other result is cast to NetworkOptimizationResult,
	 * which throws ClassCastException for other result types.
	 */
	private Double[] getResultValues(AbstractOptimizationResult<?> result) {
		if (result instanceof CostToServeResult ctsr) {
			return ctsr.getResultValues();
		}
		return ((NetworkOptimizationResult) result).getResultValues();
	}
}
