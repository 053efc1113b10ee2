/*
 * Enumerates the experiment kinds. Each one ties a run configuration class to its run class and a
 * display message code. ExperimentData.getName reads the code through getShortName. getTypeByClass
 * goes the other way, from a configuration or run class back to the constant, by scanning the
 * constants in declaration order.
 */
package com.garlania.data.experiment;

import com.garlania.data.auth.IAccessibleType;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentRun;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationRun;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationRun;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.VariationRun;

import java.util.Arrays;

/**
 * The kinds of run configuration. Each type names its run configuration class, its run class and
 * the message code of its short display name.
 */
public enum ExperimentType implements IAccessibleType {
	/**
	 * Each constant passes its configuration class, its run class and its message code, in that
	 * order.
	 */
	SIMULATION(SimulationData.class, ModelRun.class, "i18n-Experiment_SimulationExperiment"),
	RISK_ANALYSIS(RiskAnalysisExperimentData.class, RiskAnalysisRun.class, "i18n-Experiment_RiskAnalysisExperiment"),
	SAFETY_STOCK(SafetyStockExperimentData.class, SafetyStockRun.class, "i18n-Experiment_SafetyStockExperiment"),
	VARIATION(VariationExperimentData.class, VariationRun.class, "i18n-Experiment_VariationExperiment"),
	COMPARISON(ComparisonExperimentData.class, ComparisonRun.class, "i18n-Experiment_ComparisonExperiment"),
	/**
	 * The network optimization configuration produces OptimizationRun results.
	 */
	NETWORK_OPTIMIZATION(NetworkOptimizationData.class, OptimizationRun.class, "i18n-Experiment_NetworkOptimizationExperiment"),
	COST_TO_SERVE(CostToServeData.class, CostToServeRun.class, "i18n-Experiment_CostToServeExperiment"),
	GFA(GFAData.class, GFARun.class, "i18n-Experiment_GFAExperiment"),
	GFA_WITH_ROADS(GFAWithRoadsData.class, GFAWithRoadsRun.class, "i18n-Experiment_GFAWithRoadsExperiment"),
	/**
	 * The vehicle routing constants map to the transport optimization configuration and run
	 * classes.
	 */
	VEHICLE_ROUTING_PROBLEM(TransportOptimizationExperimentData.class, TransportOptimizationRun.class, "i18n-Experiment_TransportOptimizationExperiment"),
	CAPACITATED_VEHICLE_ROUTING_PROBLEM(CapacitatedTransportOptimizationExperimentData.class, CapacitatedTransportOptimizationRun.class, "i18n-Experiment_CapacitatedTransportOptimizationExperiment"),
	LAST_MILE_OPTIMIZATION(LastMileOptimizationData.class, LastMileOptimizationRun.class, "i18n-Experiment_LastMileOptimizationExperiment"),
	CUSTOM(CustomExperimentData.class, CustomExperimentRun.class, "i18n-Experiment_CustomExperiment");

	/**
	 * The configuration class is matched against the argument of getTypeByClass.
	 */
	private final Class<? extends IExperimentData> rcClass;
	private final Class<? extends IExperimentRun<?>> runClass;
	private final String shortName;

	@SuppressWarnings("unchecked")
	ExperimentType(Class<? extends IExperimentData> rcClass, Class<?> runClass, String shortName) {
		this.rcClass = rcClass;
		// The run class is accepted as any class and cast without a check. The declared type holds
		// only as far as each constant passes a run class.
		this.runClass = (Class<? extends IExperimentRun<?>>) runClass;
		this.shortName = shortName;
	}

	/** The run configuration class of this type. */
	public Class<? extends IExperimentData> getRcClass() {
		return rcClass;
	}

	/** The run (result) class of this type. */
	public Class<? extends IExperimentRun<?>> getRunClass() {
		return runClass;
	}

	/** Message code of the short display name. */
	public String getShortName() {
		return shortName;
	}

	public boolean isOneOf(ExperimentType... types) {
		// Membership test over the arguments. With no arguments it returns false.
		return Arrays.asList(types).contains(this);
	}

	/** The message code of the type's name. */
	public String getText() {
		// Gives the same value as getShortName.
		return shortName;
	}

	/** The type whose run configuration or run class is the given class or a superclass of it; null if none. */
	public static ExperimentType getTypeByClass(Class<?> cls) {
		if (cls == null) {
			return null;
		}
		// The first constant whose configuration or run class is the given class or a supertype of
		// it wins. If one configuration class extended another, the constant declared first would
		// match both, so reordering constants can change the result. Abstract bases such as
		// ExperimentData itself match nothing and yield null.
		return Arrays.stream(values())
				.filter(t -> t.rcClass.isAssignableFrom(cls) || t.runClass.isAssignableFrom(cls))
				.findFirst()
				.orElse(null);
	}
}
