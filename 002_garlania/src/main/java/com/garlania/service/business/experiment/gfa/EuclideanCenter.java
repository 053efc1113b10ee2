/*
 * Computes a cluster centre as the direction of the summed Cartesian positions of its destination
 * facilities and, if enabled, of its suppliers, scaled onto the Earth's surface; it returns null
 * if the thread is cancelled while destinations are summed.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.util.ThreadUtilities;

public class EuclideanCenter implements ICenterCalculator{
    private final boolean withSupplier;

    public EuclideanCenter(boolean withSupplier){
        this.withSupplier = withSupplier;
    }
    @Override
    public Point getCenter(Cluster cluster) {
        double x=0;
        double y=0;
        double z=0;

        for (FacilityProductKey<IDestinationData> fpk: cluster.getFpKeys()) {
            if (ThreadUtilities.isCanceled()) return null;

            Point p = new Point(fpk.getFacility());

            x+=p.getX();
            y+=p.getY();
            z+=p.getZ();
        }

        if (withSupplier) {
            for (SupplierData sd : cluster.getSuppliers()) {
                // Suppliers whose weight in the cluster is below one millionth are left out of the
                // sum.
                if (cluster.getSupplierWeight(sd) < 1 / 1000000d) continue;

                Point p = new Point(sd);

                x += p.getX();
                y += p.getY();
                z += p.getZ();
            }
        }
        // The sum is not divided by the count, because normalizing gives the same direction as the
        // mean would.
        double[] p = Utilities.normalize(new double[]{x, y, z});
        // Project back onto the Earth's surface (equatorial radius in meters)
        return new Point(Utilities.multiply(p, 6378137));
    }
}
