/*
 * Stores one cost-to-serve iteration and serves it through OptimizationResultCommon. A result
 * belongs either to a persisted CostToServeRun, linked by the optimizationRun column, or to some
 * other run held only in memory. getOptimizationRun hides which of the two is set. The result owns
 * its site states, while the statistics container is only merged.
 */
package com.garlania.data.experiment.costtoserve;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * One iteration of a cost-to-serve calculation: which sites are open in which period, the flows, the
 * statistics of the solution and the values of the run's collected statistics.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class CostToServeResult extends AbstractOptimizationResult<CostToServeData>
		implements OptimizationResultCommon {

	/** Values of the run's collected statistics, in the order of their names. */
	private Double[] resultValues;

	/**
	 * Owned by the result; orphanRemoval deletes states that are removed from the list.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SiteChangeState> siteChangeStateList = new ArrayList<>();

	/**
	 * Statistics of this solution. A copy of the result shares them (the result copy of a scenario
	 * copy), so they are not persisted or removed with the result, only merged: saving the run
	 * stores a new one.
	 */
	@OneToOne(cascade = CascadeType.MERGE)
	private Container stats;

	/**
	 * Owning side of CostToServeRun.results. The getter is suppressed so that callers go through
	 * getOptimizationRun.
	 */
	@ManyToOne
	@Getter(AccessLevel.NONE)
	private CostToServeRun optimizationRun;

	/** The run when it is not a stored optimization run (e.g. the live status of a running calculation). */
	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private IExperimentRun<?> otherRun;

	/**
	 * Shorter form for a result with no flows: it passes a fresh, empty sourcing list.
	 */
	public CostToServeResult(int index, Double[] resultValues, Container stats, IExperimentRun<?> run,
			List<SiteChangeState> siteChangeStates) {
		this(index, resultValues, new ArrayList<>(), siteChangeStates, stats, run);
	}

	public CostToServeResult(int index, Double[] resultValues, List<SourceDestinationSourcing> sdsList,
			List<SiteChangeState> siteChangeStates, Container stats, IExperimentRun<?> run) {
		// The index is the iteration's position; CostToServeRun passes its current results count.
		super(index);
		this.resultValues = resultValues;
		setSdsList(sdsList);
		// A null list becomes an empty one, so getFacilityData can stream it without a null check.
		this.siteChangeStateList = siteChangeStates == null ? new ArrayList<>() : siteChangeStates;
		this.stats = stats;
		// Exactly one of the two run fields is set. A CostToServeRun goes into the mapped column.
		// Any other run, including null, goes only into the transient field and is gone after a
		// reload.
		if (run instanceof CostToServeRun o) {
			this.optimizationRun = o;
		} else {
			this.otherRun = run;
		}
	}

	@Override
	public IExperimentRun<?> getOptimizationRun() {
		// Prefers the stored run. After loading from the database the transient field is null, so
		// only the stored run can come back.
		return optimizationRun != null ? optimizationRun : otherRun;
	}
}
