package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.basic.facility.IFacilityData;

import ilog.concert.IloException;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

/**
 * Variable x_ij which is true if vehicle goes from i to j, false otherwise
 *
 */
public class VRPPathWeightVariable {
	IFacilityData from;
	IFacilityData to;
	
	IloNumVar var;	// all car depots are numbered and also all customers, the we can say for x_ij wheter the path from i to j is traveled or not
	double distance;
	String name;
	IloCplex cplex;
	
	/**
	 * Creates the binary variable at once in the given model, so each instance adds one variable
	 * to cplex. cplex must not be null.
	 */
	public VRPPathWeightVariable(IFacilityData from, IFacilityData to, IloCplex cplex) throws IloException {
		super();
		this.from = from;
		this.to = to;
		this.cplex = cplex;
		
		// Uses the same "path_<from>_<to>" scheme as VRPPathVariable, so both kinds of variable
		// for one facility pair carry the same name.
		this.name = "path_" + from.getName() + "_" + to.getName();
		
		this.var = cplex.boolVar(name);
	}

	public IFacilityData getFrom() {
		return from;
	}

	public void setFrom(IFacilityData from) {
		this.from = from;
	}

	public IFacilityData getTo() {
		return to;
	}

	public void setTo(IFacilityData to) {
		this.to = to;
	}

	public IloNumVar getVar() {
		return var;
	}

	public void setVar(IloNumVar var) {
		this.var = var;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getName() {
		return name;
	}
	
}
