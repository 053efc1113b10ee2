package com.garlania.service.business.experiment.gfa;

import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.util.ThreadUtilities;

/**
 * Finds the optimal DC location (center) when minimizing transportation costs and satisfying maxDistDCToCustomer constraints
 */
public class MinCostWithMaxDistConstrCenter implements ICenterCalculator{

	// after which distance improvements of center by coordinates is stopped
	private static final double minImprovement = 100; // METERS
	/**
	 * Each step moves halfway toward the current bound, which makes this a bisection.
	 */
	private static final double coordsCoeff = 0.5;
	
	@Override
	public Point getCenter(Cluster cluster) {
		MinCostCenter minCostCenter = new MinCostCenter();
		Point boundaryPointMinCost = minCostCenter.getCenter(cluster);
		if(boundaryPointMinCost == null)
			return null;
		// Both checks allow minImprovement of slack, so a point up to 100 m beyond the limit
		// counts as satisfying it.
		if(cluster.maxDistToClusterPoints(boundaryPointMinCost) <= cluster.getMaxDistDCToCustomerRequire() + minImprovement) // if min cost central point is satisfying maxDist
			return boundaryPointMinCost;
		
		MiniMaxDistCenter minMaxDistCenter = new MiniMaxDistCenter();
		Point boundaryPointMiniMaxDist = minMaxDistCenter.getCenter(cluster);
		if(boundaryPointMiniMaxDist == null)
			return null;
		
		if(cluster.maxDistToClusterPoints(boundaryPointMiniMaxDist) >= cluster.getMaxDistDCToCustomerRequire() - minImprovement) // if minimal possible distance is limit already,
			return boundaryPointMiniMaxDist;												 // any cost central point will not satisfy maxDist
		
		// Bisects between the minimax point and the min-cost point. For bounds 10 km apart, the
		// steps are about 5, 2.5, 1.25 km and so on, and the loop ends once a step is under 100 m,
		// roughly seven steps in.
		Point dcApproximation = Utilities.pointOnTheWay(boundaryPointMiniMaxDist,boundaryPointMinCost, 0.5);
		Point prevApproximation;
		double diff = DistanceUtils.distance(dcApproximation, boundaryPointMiniMaxDist, Cluster.DEFAULT_DIST_TYPE);
		while(diff > minImprovement) {
			if(ThreadUtilities.isCanceled())
				return null;
			prevApproximation = dcApproximation;
			if(mayGoCloserToMinCostCenter(dcApproximation, cluster))
				boundaryPointMiniMaxDist = dcApproximation;
			else
				boundaryPointMinCost = dcApproximation;
			
			dcApproximation = (mayGoCloserToMinCostCenter(dcApproximation, cluster)) ?  
								Utilities.pointOnTheWay(dcApproximation,boundaryPointMinCost, coordsCoeff) : 
								Utilities.pointOnTheWay(dcApproximation, boundaryPointMiniMaxDist, coordsCoeff);
			
			diff = DistanceUtils.distance(dcApproximation, prevApproximation, Cluster.DEFAULT_DIST_TYPE);		
		}
		return dcApproximation;
	}

	/**
	 * Strict check with no tolerance. A point is feasible only if its farthest cluster point is
	 * within the requirement.
	 */
	private boolean mayGoCloserToMinCostCenter(Point currentDCApproximation, Cluster cluster) {
		return cluster.maxDistToClusterPoints(currentDCApproximation) <= cluster.getMaxDistDCToCustomerRequire();
	}


	
	
}
