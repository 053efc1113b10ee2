package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.service.business.experiment.Point;

import java.util.Random;

/**
 * The vector helpers read and write exactly DIMENSION (3) coordinates, however long the arrays
 * are.
 */
public class Utilities {
	public static final int DIMENSION = 3;
	public static final double ACCURACY = 0.00001;
	public static final double DISTANCE_ACCURACY_M = 100;

	/**
	 * Check if two normalized points are converged to the same location
	 * within accuracy defined by constant.
	 * 
	 * Input array of coordinates of differen dimension is not supported.
	 */
	public static boolean converged(double[] p1, double[] p2) {
		// On unit vectors, 1e-5 is a distance on the unit sphere.
		return norm(sum(p1, multiply(p2, -1))) <= ACCURACY;
	}

	public static double[] normalize(double[] point) {
		double[] normPoint = new double[DIMENSION];
		// A zero vector gives a norm of 0, so every coordinate becomes NaN.
		double norm = norm(point);
		
		for (int i=0; i<DIMENSION; i++) {
			normPoint[i] = point[i]/norm;
		}
		
		return normPoint;
	}

	/**
	 * Euclidian norm.
	 */
	public static double norm(double[] point) {
		double norm = 0;
		for (int i=0; i<DIMENSION; i++) {
			norm += Math.pow(point[i], 2);
		}
		
		return Math.sqrt(norm);
	}

	public static double dotProduct(double[] point1, double[] point2) {
		double value = 0;
		
		for (int i=0; i<DIMENSION; i++) {
			value += point1[i]*point2[i];
		}
		
		return value;
	}

	public static double[] multiply(double[] point, double value) {
		double[] res = new double[DIMENSION];
		for (int i=0; i<DIMENSION; i++) {
			res[i] = point[i] * value;
		}
		return res;
	}

	public static double[] sum(double[] point1, double[] point2) {
		double[] res = new double[DIMENSION];
		for (int i=0; i<point1.length; i++) {
			res[i] = point1[i] + point2[i];
		}
		return res;
	}

	/**
	 * Indexes below cluster.size() are customers, and demand is looked up by fp key, with a
	 * missing entry counting as 0. Higher indexes are suppliers, offset by cluster.size(). For
	 * example, with size 5, index 7 is supplier 2.
	 */
	public static double demand(Cluster cluster, int destinationIndex) {
		if (destinationIndex < cluster.size()) {
			double demand = 0.0;
			Double dem = cluster.getAggregatedDemandByProduct().get(cluster.getFpKeys().get(destinationIndex));
			if (dem != null)
				demand += dem;
			return demand;
		} else {
			return cluster.getSupplierWeight(cluster.getSuppliers().get(destinationIndex - cluster.size()));
		}
	}

	public static double[] normalPoint(IFacilityData facilityData) {
		Point point = new Point(facilityData);
		return Utilities.normalize(new double[]{point.getX(), point.getY(), point.getZ()});
	}
	
	/**
	 * Find the index of the maximum value in the array.
	 * 
	 * If there are more than one maximum values, the one with the lowest index is returned.
	 */
	public static int mostDemandDestInd(double[] demand) {
		// Starting at -1 means an empty array returns -1. So does an array with no entry above -1.
		double maxDemand = -1;
		int ind = -1;
		for (int i=0; i<demand.length; i++) {
			if (demand[i] > maxDemand) {
				ind = i;
				maxDemand = demand[i];
			}
		}
		return ind;
	}

	/**
	 * Check if the facility is optimal using logic from GFA paper.
	 * 
	 * [Current position of facilities should be taken into account.]
	 * 
	 * destAppArray contains both customers and suppliers.
	 * Suppliers positioned after customers.
	 * 
	 * @param destAppArray contains both customers and suppliers.
	 * 						Suppliers positioned after customers.
	 * @param facilityIndex
	 */
	public static boolean facilityIsOptimal(Cluster cluster, double[][] destAppArray, int facilityIndex) {
		double[] res = new double[DIMENSION];
		final double[] facility = destAppArray[facilityIndex];
		
		boolean sameLocation = true;
		
		// The bound covers customers and then suppliers, matching the index layout of demand().
		for (int k=0; k<cluster.size() + cluster.getSuppliers().size(); k++) {
			if (k == facilityIndex) continue;
			
			if (norm(sum(facility, multiply(destAppArray[k], -1))) <= Utilities.ACCURACY)
				continue;
			sameLocation = false;
			
			double[] diffCenterAppToDest = sum(facility, 
					multiply(destAppArray[k], - 1/dotProduct(facility, destAppArray[k])));
			res = sum(res, multiply(normalize(diffCenterAppToDest), demand(cluster, k)));
		}
		// If every other destination lies within ACCURACY of the facility, the facility counts as
		// optimal. Otherwise the norm of the demand-weighted sum of unit directions must not
		// exceed the facility's own demand.
		return sameLocation||Utilities.norm(res) <= Utilities.demand(cluster, facilityIndex);
	}

	/**
	 * Calculate a point in small vicinity of specified point
	 * to check if optimum containing the point is local.
	 */
	public static double[] closeToBestDestPoint(double[] bestDest) {
		Point p = new Point(bestDest);
		double lat = p.getLatitude();
		double lon = p.getLongitude();
		// A -0.005 factor pulls each coordinate 0.5% toward zero. For example, latitude 50 becomes
		// 49.75 and longitude -120 becomes -119.4.
		final double dev = .005;
		return Utilities.xyz(new Point(closeLat(lat, -dev), closeLon(lon, -dev), 1));
	}

	private static double closeLat(double coord, double percentDev) {
		double newCoord = coord*(1 + percentDev);
		if (-90 <= newCoord && newCoord <= 90)
			return newCoord;
		else
			return Math.signum(newCoord) * (180 - Math.abs(newCoord - 90));
	}

	private static double closeLon(double coord, double percentDev) {
		double newCoord = coord*(1 + percentDev);
		return correctLon(newCoord);
	}
	
	/**
	 * Wraps one turn: 190 becomes -170 and -185 becomes 175.
	 */
	private static double correctLon(double lon) {
		if (-180 <= lon && lon <= 180) 
			return lon;
		else 
			return -Math.signum(lon) * 360 + lon;
	}

	private static double[] xyz(Point point) {
		return new double[]{point.getX(), point.getY(), point.getZ()};
	}

	/**
	 * Calculate point on the way from one to other given point.
	 * 
	 * The position between from and to is defined by the ratio
	 * applied to the latitude and longitude differences.
	 * 
	 * If the ratio is 0 - then the "from" point is returned,
	 * if the ratio is 1 - then the "to" point is returned.
	 * 
	 * @param from start point
	 * @param to end point
	 * @param coordsDiffRatio part of the way to go
	 */
	public static Point pointOnTheWay(Point from, Point to, double coordsDiffRatio) {
		double latDiff = (to.getLatitude() - from.getLatitude()) * coordsDiffRatio;
		// if two sequential points are in "the same part" of the earth
		// then the straight way among them just goes between them
		if ((from.getLongitude() * to.getLongitude()) >= 0) {
			double lonDiff = (to.getLongitude() - from.getLongitude()) * coordsDiffRatio;
			return new Point(from.getLatitude() + latDiff
					, Utilities.correctLon(from.getLongitude() + lonDiff));
		}
		
		// if two sequential points are in "different parts" of the Earth,
		// then the shorter way around in longitude is taken
		final double lonDiffPos = Math.abs(to.getLongitude() - from.getLongitude()); // positive difference
		final double lonDiffNeg = 360 - lonDiffPos;
		final double lon;
		// From 170 to -170, the positive gap is 340 and the negative gap is 20. The 20 degree way
		// is taken, so ratio 0.5 gives 180.
		if (lonDiffPos <= lonDiffNeg) {
			lon = from.getLongitude() + Math.signum(to.getLongitude()) * lonDiffPos * coordsDiffRatio;
		} else {
			lon = from.getLongitude() - Math.signum(to.getLongitude()) * lonDiffNeg * coordsDiffRatio;
		}
		
		return new Point(from.getLatitude() + latDiff, Utilities.correctLon(lon));
	}

	/**
	 * Generate random int value belonging to a range.
	 * 
	 * @param min minimal values to be generated
	 * @param max maximal values to be generated
	 * @param random random generator
	 */
	public static int getRandomInt(int min, int max, Random random) {
	    // Both ends are inclusive. With min 2 and max 4, the floor of nextDouble*3 is 0 to 2, so
	    // results are 2 to 4.
	    return (int) Math.floor(random.nextDouble() * (max - min + 1)) + min;
	}
}
