/*
 * Finds a cluster center by working with unit vectors on the sphere and moving toward the point of
 * least demand-weighted distance to the cluster's destinations and suppliers. It starts at the
 * point with the most demand and returns it at once if Utilities judges it optimal. Otherwise it
 * repeats nextCenterApp until the step converges or MAX_ITER steps have passed. Cancellation
 * returns null.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.util.ThreadUtilities;

public class MinCostCenter implements ICenterCalculator{
	private static final int MAX_ITER = 10000;

	
	@Override
	public Point getCenter(Cluster cluster) {
		// Cluster facilities take indices 0 to size-1 and suppliers follow, so demand indices line
		// up with the rows of normDest.
		int nDestinations = cluster.size()+cluster.getSuppliers().size();
		double[][] normDest = new double[nDestinations][3];
		for(int i=0; i < cluster.size(); i++)
			normDest[i] = Utilities.normalPoint(cluster.getFpKeys().get(i).getFacility());
		for(int i=cluster.size(); i < nDestinations; i++)
			normDest[i] = Utilities.normalPoint(cluster.getSuppliers().get(i-cluster.size()));
		double demand[] = new double[nDestinations];
		for(int i = 0; i < nDestinations; i++)
			demand[i] = Utilities.demand(cluster, i);

		int bestDestInd = Utilities.mostDemandDestInd(demand);

		double[] centerApp = normDest[bestDestInd];
		if(Utilities.facilityIsOptimal(cluster, normDest, bestDestInd))
			return pointOnEarth(centerApp);
		
		centerApp = Utilities.closeToBestDestPoint(centerApp);
		double[] nextCenterApp = nextCenterApp(cluster, centerApp, normDest);
		int iter = 0;
		while(!Utilities.converged(centerApp, nextCenterApp) && iter++ < MAX_ITER) {
			if(ThreadUtilities.isCanceled())
				return null;
			centerApp = nextCenterApp;
			nextCenterApp = nextCenterApp(cluster, centerApp, normDest);
			
		}
		return pointOnEarth(centerApp); 
	}
	private double[] nextCenterApp(Cluster cluster, double[] centerApp, double[][] normDest) {
		double[] res = {0, 0, 0};
		for(int i = 0; i < normDest.length; i++) { 
			double scalarCenterDest = Utilities.dotProduct(normDest[i], centerApp);
			// For unit vectors, sqrt(1 - dot²) is the sine of the angle between them, which is
			// zero when the center sits exactly on a destination. This is why centerApp is shifted
			// off the best destination before the iteration starts.
			double denominator = Math.pow((1 - Math.pow(scalarCenterDest, 2)), 0.5);
			res = Utilities.sum(res,Utilities.multiply(normDest[i],Utilities.demand(cluster, i)/denominator));
		}
		return Utilities.normalize(res);
	}
	
	private Point pointOnEarth(double[] point) {
		// 6378137.0 is the WGS84 equatorial radius in meters; scaling the unit vector by it gives
		// a point on the Earth's surface.
		return new Point(Utilities.multiply(point, 6378137.0));
	}
	

	
}
