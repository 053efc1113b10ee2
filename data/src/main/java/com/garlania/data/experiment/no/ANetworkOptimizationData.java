/*
 * Holds the solver settings that every network optimization run configuration inherits; as a
 * mapped superclass, its fields become columns of each subclass's own table. The defaults are
 * indicator constraints, a search for the n best solutions, exact demand, one solution, a time
 * limit of 60, no MIP gap and one thread.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings shared by the run configurations solved as a network optimization (MIP) problem.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class ANetworkOptimizationData extends ExperimentData {

	/**
	 * Enums are stored by constant name, so reordering constants leaves stored rows valid but
	 * renaming one does not.
	 */
	@Enumerated(EnumType.STRING)
	private ProblemDefinitionType useBigM = ProblemDefinitionType.INDICATOR;

	@Enumerated(EnumType.STRING)
	private SearchType searchType = SearchType.FIND_N_BEST;

	@Enumerated(EnumType.STRING)
	private DemandVariationType demandVariationType = DemandVariationType.EXACT;

	private int nBest = 1;

	private double timeLimit = 60;

	private double mipGap;

	private int parallelThreadsNumber = 1;

	private boolean ignoreNotRealRoutes;

	/**
	 * Not stored: the outcome of the last solve is lost when the configuration is loaded again.
	 */
	@Transient
	private OptResultStatus optResult;

	protected ANetworkOptimizationData(ExperimentType type) {
		super(type);
	}

	/** Getter named as the callers spell it. */
	public int getNBest() {
		return nBest;
	}

	/**
	 * Lombok generates no accessor where a method of that name already exists, so these two
	 * replace the generated ones.
	 */
	public void setNBest(int nBest) {
		this.nBest = nBest;
	}
}
