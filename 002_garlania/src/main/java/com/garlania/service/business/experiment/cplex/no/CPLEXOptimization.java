/*
 * Runs the network optimization on CPLEX by configuring the shared abstract driver from the
 * experiment data and, after each solved iteration, turning solution values into result tables and
 * statistics. The constructor copies search, demand, time-limit, gap and route settings from the
 * data into inherited fields. addSpecificResult evaluates each objective member and named
 * expression for solution n, adds three custom tables plus cost statistics, then calls
 * materializeObjectiveMembersInternalTable. That method writes one name-sorted row per iteration
 * and, on the first iteration only, registers a KPI statistic for each objective member.
 */
package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.kpi.KpiMetricTypeNO;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.index.LinearIndexArray;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.statistics.ResultBasedKpiStatistics;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;
import com.googlecode.cqengine.IndexedCollection;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CPLEXOptimization extends CPLEXOptimizationAbstract<NetworkOptimizationData> {

	/**
	 * Turns message keys into display text for the KPI names built in
	 * registerObjectiveMemberStatistics.
	 */
	private final LocalizedMessages localizedMessages;

	public CPLEXOptimization(NetworkOptimizationData noData, Scenario scenario, IRouteProvider routeProvider,
			ProjectUnitManager projectUnitManager, LocalizedMessages localizedMessages, String initializedUsername) {
		super(noData, scenario, routeProvider, projectUnitManager, initializedUsername);
		// Copies the solver settings from the experiment data into the inherited fields before any
		// solve uses them.
		useBigM = noData.getUseBigM();
		st = noData.getSearchType();
		dvt = noData.getDemandVariationType();
		nBest = noData.getNBest();
		timeLim = noData.getTimeLimit();
		mipGap = noData.getMipGap();
		ignoreNotRealRoutes = noData.isIgnoreNotRealRoutes();
		this.localizedMessages = localizedMessages;
	}

	@Override
	public double getExpectedExperimentTime() {
		// Product of the time limit and nBest, e.g. a limit of 60 with nBest 3 gives 180.
		return noData.getTimeLimit() * noData.getNBest();
	}

	@Override
	protected int getParallelThreadsNumber() {
		return noData.getParallelThreadsNumber();
	}

	@Override
	protected void setNoResultStatus(OptResultStatus status) {
		noData.setOptResult(status);
	}

	@Override
	protected void prepareCustomProblemData() {
		// not need for this implementation
	}

	@Override
	protected int adjustPeriodIndex(int index) {
		// The periods of this problem are used unchanged, so each index maps to itself.
		return index;
	}

	@Override
	protected List<TimePeriod> periods() {
		return prob.periods;
	}

	@Override
	protected void addSpecificResult(Container result, int n, int itCounter,
			Map<NoResultContextValue, Object> context) throws IloException {
		ArrayList<Object[]> cTLines = new ArrayList<>();
		String cNames[] = { Messages.Text_Iteration, Messages.CPLEXOptimization_Objective_Member,
				Messages.CPLEXOptimization_Value };
		boolean[] isN = new boolean[] { true, false, true };

		// One row per objective member, holding its value in solution n for this iteration.
		for (Entry<ObjectiveMember, IloNumExpr> entry : prob.objectiveMembers.entrySet()) {
			ObjectiveMember om = entry.getKey();
			double objMember = getValue(entry.getValue(), n);
			Object line[] = new Object[] { itCounter, om.getName(), objMember };
			cTLines.add(line);
		}

		CustomTableData ctd = new CustomTableData("i18n-StatisticsNames_Objective-Members", cNames, isN, cTLines,
				false);

		result.addCustomTable(ctd);

		ArrayList<Object[]> cTLines1 = new ArrayList<>();
		String cNames1[] = { Messages.Text_Iteration, Messages.CPLEXOptimization_Expression_Name,
				Messages.CPLEXOptimization_Value };
		boolean[] isN1 = new boolean[] { true, false, true };

		// print named expressions
		for (Map.Entry<String, Map<LinearIndexArray, IndexedCollection<IndexArrayKey>>> entry : prob.ipleExprByIndexKey
				.entrySet()) {

			// Sums every expression stored under this name across all index arrays with
			// prob.sumExpressions. An empty collection contributes constant zero, and a failed
			// evaluation is logged and yields 0.
			double namedExp = entry.getValue().values()
					.stream().map(
							col -> col.stream().map(e -> e.getExpression()).reduce(prob.sumExpressions).orElseGet(() -> {
								try {
									return cplex.constant(0.0);
								} catch (IloException e) {
									throw new RuntimeException(e);
								}
							}))
					.reduce(prob.sumExpressions).map(sumExpr -> {
						try {
							return getValue(sumExpr, n);
						} catch (IloException e) {
							log.error(e.getMessage(), e);
						}
						return (double) 0;
					}).orElse(getValue(cplex.constant(0.0), n));

			Object line[] = new Object[] { itCounter, entry.getKey(), namedExp };
			cTLines1.add(line);
		}

		CustomTableData ctd1 = new CustomTableData("i18n-StatisticsNames_NamedExpressions", cNames1, isN1, cTLines1,
				false);
		result.addCustomTable(ctd1);

		// some custom statistics
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		names.add(Messages.Text_Iteration);
		values.add(itCounter);

		// Adds up only negative member values, negated, so members -5, 3 and -2 give a total cost
		// of 7. Positive members do not count.
		double totalCosts = 0;
		for (Entry<ObjectiveMember, IloNumExpr> omEntry : prob.objectiveMembers.entrySet()) {
			// Members not added to the objective get neither a column nor a value, which keeps
			// names and values aligned.
			if (!omEntry.getKey().isAddToObjective()) {
				continue;
			}
			names.add(omEntry.getKey().getName());
			IloNumExpr expr = omEntry.getValue();
			if (expr != null) {
				double value = (Double) getValue(expr, n);
				values.add(value);
				if (value < 0) {
					totalCosts -= value;
				}
			} else {
				// A member without an expression still gets its column, shown as 0.
				values.add(0);
			}
		}

		addStatisticsIfResolved(result,
				noData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_TotalCostsSum"), totalCosts);

		names.add(Messages.CPLEXOptimization_Objective);
		values.add(context.get(NoResultContextValue.OBJECTIVE));
		String[] cNames2 = names.toArray(new String[0]);
		boolean[] isN2 = new boolean[names.size()];
		Arrays.fill(isN2, true);

		Object line[] = values.toArray();
		ArrayList<Object[]> data = new ArrayList<>();
		data.add(line);
		CustomTableData ctd2 = new CustomTableData("i18n-StatisticsNames_OverallStats", cNames2, isN2, data, false);

		result.addCustomTable(ctd2);

		// The objective taken from the context is also reported as the linear costs statistic.
		addStatisticsIfResolved(result, noData.getStatisticsSettings().getStatistic("i18n-StatisticsNames_LinearCosts"),
				(Double) NoResultContextValue.OBJECTIVE.cast(context.get(NoResultContextValue.OBJECTIVE)));

		// print data
		materializeObjectiveMembersInternalTable(result, getPeriodIdToCustomTableDataRowEntityTimePeriod(prob.periods),
				n);

	}

	private void materializeObjectiveMembersInternalTable(Container result,
			Map<Long, CustomTableDataRowEntityTimePeriod> periodIdToCustomTableDataRowEntityTimePeriod, int n)
			throws IloException {
		// Sorting by name, with null names last, fixes the column order so that the column indexes
		// registered below match the table columns.
		List<Entry<ObjectiveMember, IloNumExpr>> sortedObjectiveMembers = prob.objectiveMembers.entrySet().stream()
				.sorted(Comparator.comparing(e -> e.getKey().getName(), Comparator.nullsLast(String::compareTo))).toList();
		int size = sortedObjectiveMembers.size();
		ArrayList<Object[]> cTLines = new ArrayList<>();
		ArrayList<String> cNames = new ArrayList<>();
		ArrayList<Object> line = new ArrayList<>();
		boolean[] isN = new boolean[size + 1];
		cNames.add(Messages.Text_Iteration);
		line.add(itCounter);
		Arrays.fill(isN, true);
		// Column 0 holds the iteration, so member columns start at 1.
		int i = 1;
		for (Entry<ObjectiveMember, IloNumExpr> entry : sortedObjectiveMembers) {
			ObjectiveMember om = entry.getKey();
			line.add(getValue(entry.getValue(), n));
			cNames.add(om.getName());
			
			registerObjectiveMemberStatistics(result.getSettings(),
					om.getName(),
					i++,
					itCounter,
					ValueType.ObjectiveMemberBased);
		}
		cTLines.add(line.toArray());

		// Ties the row to the first period's entity, so prob.periods must not be empty.
		CustomTableData ctd = new CustomTableData("i18n-StatisticsNames_objectiveMembersByIteration",
				cNames.toArray(String[]::new),
				isN,
				cTLines,
				List.of(periodIdToCustomTableDataRowEntityTimePeriod.get(prob.periods.get(0).getId())),
				null,
				null,
				false);
		result.addCustomTable(ctd);
	}
	
	private void registerObjectiveMemberStatistics(final Settings settings,
			final String om,
			final int columnIndex,
			final int itCounter,
			final ValueType valueType) {
		// Statistics are registered only in the first iteration. Later iterations add table rows
		// but no further statistics.
		if (itCounter != 1) {
			return;
		}
		final KpiMetricTypeNO metricType = KpiMetricTypeNO
				.createMetricTypeNoForObjectiveMembers("i18n-StatisticsNames_objectiveMembersByIteration",
						om + " " + localizedMessages.getMessage(Messages.KPI_Mark_ObjectiveMembers),
						columnIndex,
						false,
						valueType);
		// The statistic receives the column index plus one, e.g. the third sorted member sits in
		// table column 3 and is registered with 4.
		final ResultBasedKpiStatistics metricStat = new ResultBasedKpiStatistics(metricType.getName(),
				"i18n-StatisticsNames_objectiveMembersByIteration",
				ExperimentType.NETWORK_OPTIMIZATION,
				metricType,
				columnIndex + 1);
		metricStat.setValueType(metricType.getValueType());
		metricStat.setKeys(metricType.getStatisticsKeys().toArray(StatisticsKey[]::new));
		settings.addStatistics(metricStat);
	}

}
