package com.garlania.service.business.experiment.cplex.vrp;

import com.garlania.data.basic.facility.IFacilityData;

import ilog.concert.IloException;
import ilog.concert.IloNumVar;

/**
 * Path from one facility to another (note that this is just description of path, 
 * as there is no realtion to specific vehicle type or time period)
 *
 */
public class VRPPathVariable {
	private IFacilityData from;
	private IFacilityData to;
	
	private IloNumVar pathVar;	// all car depots are numbered and also all customers, the we can say for x_ij wheter the path from i to j is traveled or not
	private IloNumVar pathWeightVar;	//continuous variable for representing weight of this path, how much was shipped on this path by all vehicles
	
	private boolean useRealRoads;	//if real roads are used
	private double distance;
	private double cost;
	
	
	private final String name;
	private final String pathWeightName;	//name of pathWeightVar
	
	/**
	 * Names are fixed here from the facility names at construction, so setFrom and setTo do not
	 * rename them. No CPLEX variable is created here: pathVar and pathWeightVar stay null until
	 * they are set.
	 */
	public VRPPathVariable(IFacilityData from, IFacilityData to) throws IloException {
		super();
		this.from = from;
		this.to = to;
		
		// Example: from "A" to "B" gives "path_A_B" and the weight name "weight_path_A_B". Two
		// facilities with equal names give identical variable names.
		this.name = "path_" + from.getName() + "_" + to.getName();
		this.pathWeightName = "weight_" + this.name;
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

	public IloNumVar getPathVar() {
		return pathVar;
	}

	public void setPathVar(IloNumVar pathVar) {
		this.pathVar = pathVar;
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

	public IloNumVar getPathWeightVar() {
		return pathWeightVar;
	}

	public void setPathWeightVar(IloNumVar pathWeightVar) {
		this.pathWeightVar = pathWeightVar;
	}

	public String getPathWeightName() {
		return pathWeightName;
	}

	@Override
	public String toString() {
		return "VRPPathVariable [name=" + name + "]";
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getCost() {
		return this.cost;
	}
}
