package com.garlania.service.business.experiment.gfa;

import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.util.ThreadUtilities;

/**
 * For cluster with two farthest points,
 * minimax point of the cluster lies between them.
 * 
 * Start with the default minimax point estimation (using
 * EuclideanCenter implementation).
 * 
 * The algorithm searches for the minimax point between the two farthest cluster points.
 * Minimax distance is not constant on the way between farthest points - it depends on the position.
 * 
 * Therefore the algorithm finds the new location of the minimax point from time to time.
 * The way to alter the location of the minimax point is the following.
 * 1. Decide what direction to take: towards farthest point or between farthest and second farthest.
 * 2. Iteratively decrease step from the previous approximation:
 * 		- take step size 1/2 from the previous placement in the decided direction.
 * 		- if the step went beyond the limits of the farthest points,
 * 			make half of the previous step and repeat.
 * 3. After the step has found, repeat the algorithm from it.
 * 4. Stop the loop when the farthest point has no second farthest
 * 		or when the step became short and the same transition point appeared again.
 *
 */
public class MiniMaxDistCenter implements ICenterCalculator {
	
	/**
	 * Returns null if the thread is cancelled. Otherwise each outer pass moves the estimate toward
	 * one target point and stops when the moves get small and the farthest pair repeats.
	 */
	@Override
	public Point getCenter(Cluster cluster) {
		EuclideanCenter euclideanCenter = new EuclideanCenter(false);
		Point centerApproximation = euclideanCenter.getCenter(cluster);
		
		// array to keep last three points
		// numbered from 0 one for recent point to 2 for two before it
		Point[] farthestPoints = new Point[]{cluster.farthestPointFrom(centerApproximation),null,null};
		// Slot 0 holds the newest farthest and second farthest points, and slots 1 and 2 hold the
		// two passes before it. The cycle check needs this history.
		Point[] secondFarthestPoints = new Point[]{cluster.secondFarthestPointFrom(centerApproximation), null,null};

		do {
			if (ThreadUtilities.isCanceled()) return null;
			
			Point prevCenterApproximation = centerApproximation;
			
			// if the only farthest point is reached in some recent iteration
			// for which there is no second farthest point
			// return current center approximation
			if (secondFarthestPoints[0] == null) return centerApproximation;
			
			// update arrays of faretht and second farthest points
			farthestPoints[2] = farthestPoints[1];
			farthestPoints[1] = farthestPoints[0];
			secondFarthestPoints[2] = secondFarthestPoints[1];
			secondFarthestPoints[1] = secondFarthestPoints[0];
			double farthestDist = DistanceUtils.distance(centerApproximation, farthestPoints[0], Cluster.DEFAULT_DIST_TYPE);
			// make step along line from some farthest to some second farthest
			double secondFarthestDist = DistanceUtils.distance(centerApproximation, secondFarthestPoints[0], Cluster.DEFAULT_DIST_TYPE);
			final Point pointToGoTo;
			// If the two largest distances differ by more than 100 m, the move goes straight at
			// the farthest point. Otherwise it goes toward their midpoint.
			if (Math.abs(farthestDist-secondFarthestDist) > Utilities.DISTANCE_ACCURACY_M) {
				// if farthest points are not equidistant
				// (which is assumed to be already a good answer)
				pointToGoTo = farthestPoints[0];
			} else {
				double x = (farthestPoints[0].getX() + secondFarthestPoints[0].getX()) / 2;
				double y = (farthestPoints[0].getY() + secondFarthestPoints[0].getY()) / 2;
				double z = (farthestPoints[0].getZ() + secondFarthestPoints[0].getZ()) / 2;
				// The chord midpoint lies inside the sphere. Normalizing and scaling by 6378137
				// puts the target back on the surface.
				final double[] p = Utilities.normalize(new double[]{x, y, z});
				pointToGoTo = new Point(Utilities.multiply(p, DistanceUtils.GREAT_CIRCLE_RADIUS));
			}
			
			
			double coordsCoeff = 1;
			double testPointFarthestDist;
			// Each retry halves the step: 1/2, then 1/4, then 1/8 of the way. It stops once the
			// worst distance is no more than ACCURACY above the old farthest distance.
			do {
				if (ThreadUtilities.isCanceled()) return null;
				coordsCoeff /= 2;
				centerApproximation = Utilities.pointOnTheWay(prevCenterApproximation, pointToGoTo, coordsCoeff);
				// calculate distance from that point to by farthest cluster point 
				testPointFarthestDist = cluster.maxDistToClusterPoints(centerApproximation);
			} while (testPointFarthestDist > farthestDist + Utilities.ACCURACY);
			// new approximation is worse than before, 
			// which means that the direction is not decreasing
			// so we continue with the same approximation from last array of points
			// after taking half step
			
			final double diff = DistanceUtils.distance(centerApproximation, prevCenterApproximation, Cluster.DEFAULT_DIST_TYPE);
			// Slot 0 is refreshed only after the history shift, so slots 1 and 2 still hold the
			// earlier pairs.
			farthestPoints[0] = cluster.farthestPointFrom(centerApproximation);
			secondFarthestPoints[0] = cluster.secondFarthestPointFrom(centerApproximation);
			
			// if difference between approximations is too short
			// and cycle detected among found farthest points
			// stop looking further
			if (diff <= Utilities.DISTANCE_ACCURACY_M && cycleDetected(farthestPoints, secondFarthestPoints)) {
				// Both a move of at most 100 m and a repeated pair are needed to stop. A short
				// move alone continues the search.
				break;
			}
		} while (true);
		
		return centerApproximation;
	}
	
	/**
	 * Check if first array point repeats some point in other array.
	 * @param farPoints higher order of elements means older iteration
	 */
	private boolean cycleDetected(Point[] farPoints, Point[] secFarPoints) {
		boolean cycleDetected = false;
		for (int i=1; i < farPoints.length; i++) {
			if ((farPoints[0].equals(farPoints[i]) 
						&& (secFarPoints[0] == null || secFarPoints[0].equals(secFarPoints[i])))
				|| farPoints[0].equals(secFarPoints[i])
						&& (secFarPoints[0] == null || secFarPoints[0].equals(farPoints[i]))){
					cycleDetected = true; 
					break;
				}
		}
		return cycleDetected;
	}
}
