/*
 * Turns facility locations and aggregated demand into a square grid of demand over their bounding
 * box, then proposes candidate site locations from that grid. The constructor sets the grid bounds
 * from destinations, suppliers and existing sites, adds each destination's demand to its cell, and
 * then raises each existing-site cell far above the largest demand. getHeatPoints samples every
 * positive cell into points in proportion to its demand and clusters them with k-means++ ten times
 * from one seeded generator. It keeps the clustering with the smallest summed distance and maps
 * the cluster centres back to latitude and longitude through lat and lon.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.service.business.experiment.Point;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.random.JDKRandomGenerator;

public class DemandMap {

    /**
     * Grid side length; it is at least 2, so the (mapSize - 1) divisors of the steps are never
     * zero.
     */
    private final int mapSize;

    private double minLat = 90;
    private double maxLat = -90;

    /**
     * Negative (N) and non-negative (P) longitudes are bounded separately so the constructor can
     * choose a span across 0 or across the antimeridian; a group with no location keeps its
     * inverted start values, e.g. minNLon stays 180.
     */
    private double minNLon = 180;
    private double maxNLon = -180;

    private double minPLon = 180;
    private double maxPLon = -180;

    private final double[][] demandMap;

    /**
     * Longitude of column 0; for a span across the antimeridian it is minPLon and columns run past
     * 180, which lon and y fold back.
     */
    private final double startLon;

    private final double latStep;
    private final double lonStep;

    private final int nSitesConstr;

    private final List<SiteData> existingSites;

    /**
     * Number of sample points the fullest cell yields in getHeatPoints when cells differ in
     * demand.
     */
    private final int demandDiscreteStepsCount = 1000;
    /**
     * Upper bound of the cluster-count search: existing sites plus this many points per site to
     * generate.
     */
    private final int numberOfHeatPointsMultiplier = 4;

    private final int kMeansMaxIterations = 10000;
    private final int kMeansRunsCount = 10;

    private final int existingSiteDemandMultiplier = 100;

    public DemandMap(
            Map<? extends IFacilityData, Double> aggrDemand,
            List<SupplierData> suppliers,
            List<SiteData> existingSites,
            boolean considerNeighbors,
            double divider,
            int maxHeatLength,
            int nSites
    ) {
        this.existingSites = existingSites;

        List<IFacilityData> destData = new ArrayList<>(aggrDemand.keySet());

        int nDest = destData.size();
        int suppliersSize = suppliers.size();
        int existingSitesSize = existingSites.size();
        // lats and lons hold destinations first, then suppliers, then existing sites; later loops
        // reach the sites at offset nDest + suppliersSize.
        int nLocations = nDest + suppliersSize + existingSitesSize;

        double[] lats = new double[nLocations];
        double[] lons = new double[nLocations];

        nSitesConstr = nSites;
        // nLocations / divider is a double division: 500 locations, divider 10 and maxHeatLength
        // 30 give min(30, 50.0) = 30, while 5 locations give 0.5, raised to 2.
        mapSize = (int) Math.max(2, Math.min(maxHeatLength, nLocations / divider));

        demandMap = new double[mapSize][mapSize];

        for (int i = 0; i < nDest; i++) {
            double lat = destData.get(i).getLocation().getLatitude();
            double lon = destData.get(i).getLocation().getLongitude();

            lats[i] = lat;
            lons[i] = lon;

            resetMinMaxCoords(lat, lon);
        }

        for (int i = 0; i < suppliers.size(); i++) {
            double lat = suppliers.get(i).getLocation().getLatitude();
            double lon = suppliers.get(i).getLocation().getLongitude();

            lats[i + nDest] = lat;
            lons[i + nDest] = lon;

            resetMinMaxCoords(lat, lon);
        }

        for (int i = 0; i < existingSitesSize; i++) {
            double lat = existingSites.get(i).getLocation().getLatitude();
            double lon = existingSites.get(i).getLocation().getLongitude();

            lats[i + nDest + suppliersSize] = lat;
            lons[i + nDest + suppliersSize] = lon;

            resetMinMaxCoords(lat, lon);
        }

        // Pick the narrower longitude span: either across 0 or across the antimeridian
        if (minNLon < 0) {
            if (maxPLon >= 0) {
                // The left side is the empty gap between the negative and positive groups across
                // 0, the right side the gap across the antimeridian; the larger gap is left
                // outside the span. E.g. N in [-170, -160] and P in [150, 175] give 310 against
                // 15, so the span starts at 150 and is 360 - 150 - 160 = 50 degrees wide.
                if (minPLon - maxNLon < 360 - maxPLon + minNLon) {
                    startLon = minNLon;
                    lonStep = (maxPLon - minNLon) / (mapSize - 1);
                } else {
                    startLon = minPLon;
                    lonStep = (360 - minPLon + maxNLon) / (mapSize - 1);
                }
            } else {
                // Only negative longitudes are present, since maxPLon kept its start value -180.
                startLon = minNLon;
                lonStep = (maxNLon - minNLon) / (mapSize - 1);
            }
        } else {
            // No negative longitude is present, so the span is the positive range alone.
            startLon = minPLon;
            lonStep = (maxPLon - minPLon) / (mapSize - 1);
        }

        latStep = (maxLat - minLat) / (mapSize - 1);

        for (int i = 0; i < nDest; i++) {
            int x = x(lats[i]);
            int y = y(lons[i]);
            double cQty = aggrDemand.getOrDefault(destData.get(i), 0.d);

            // With neighbours, the 5x5 window around the cell gets half the demand in each in-grid
            // cell and the full demand in the centre, so a demand of 10 adds 10 to its own cell
            // and 5 to up to 24 neighbours; cells outside the grid are skipped.
            if (considerNeighbors) {
                for (int neighbX = x - 2; neighbX <= x + 2; neighbX++) {
                    for (int neighbY = y - 2; neighbY <= y + 2; neighbY++) {
                        double heat = 0.5 * cQty;
                        if (
                                neighbX >= 0 && neighbY >= 0
                                        && neighbX <= mapSize - 1 && neighbY <= mapSize - 1
                        ) {
                            if (neighbX == x && neighbY == y) {
                                heat = cQty;
                            }

                            demandMap[neighbX][neighbY] += heat;
                        }
                    }
                }
            } else {
                demandMap[x][y] += cQty;
            }
        }

        // The largest cell value is needed below to scale the existing-site cells.
        double minValue = Double.MAX_VALUE;
        double maxValue = 0d;

        for (int i = 0; i < demandMap.length; i++) {
            for (int j = 0; j < demandMap[i].length; j++) {
                if (
                    0d < demandMap[i][j]
                            && demandMap[i][j] < minValue
                ) {
                    minValue = demandMap[i][j];
                }

                if (demandMap[i][j] > maxValue) {
                    maxValue = demandMap[i][j];
                }
            }
        }

        // Existing sites get a much higher demand so that they attract heat points
        for (int i = 0; i < existingSitesSize; i++) {
            int x = x(lats[i + nDest + suppliersSize]);
            int y = y(lons[i + nDest + suppliersSize]);

            // Assignment, not addition, replaces the cell's own demand: a maximum of 50 gives
            // 5000, and with no positive demand the cell stays 0.
            demandMap[x][y] = maxValue * existingSiteDemandMultiplier;
        }
    }

    /**
     * Widens the latitude bounds and the bounds of the longitude group matching the sign of lon.
     */
    private void resetMinMaxCoords(double lat, double lon) {
        maxLat = Math.max(maxLat, lat);
        minLat = Math.min(minLat, lat);

        if (lon < 0) {
            maxNLon = Math.max(maxNLon, lon);
            minNLon = Math.min(minNLon, lon);
        } else {
            maxPLon = Math.max(maxPLon, lon);
            minPLon = Math.min(minPLon, lon);
        }
    }

    /**
     * Inverse of x for row indices: row 0 is minLat and row mapSize - 1 is maxLat.
     */
    public double lat(int x) {
        return minLat + latStep * x;
    }

    public double lon(int y) {
        double l = startLon + lonStep * y;

        if (l > 180) {
            return l - 360;
        }

        return l;
    }

    /**
     * Truncates toward zero, so a latitude falls into the cell whose lower edge is at or below it;
     * maxLat maps to mapSize - 1.
     */
    public int x(double lat) {
        return (int) ((lat - minLat) / latStep);
    }

    public int y(double lon) {
        // Longitudes below startLon are shifted by 360 so a wrapped span stays continuous, e.g.
        // with startLon 150, -165 becomes 195 and lands 45 degrees in.
        double l = lon >= startLon ? lon : 360 + lon;

        return (int) ((l - startLon) / lonStep);
    }

    public double[][] getDemandMap() {
        return demandMap;
    }

    public int getMapSize() {
        return mapSize;
    }

    // Largest heat point count whose number of site combinations still fits in an int
    private int calculateRequiredHeatPointsCount(int existingSitesCount, int toBeGeneratedSitesCount) {
        int overallSitesCount = existingSitesCount + toBeGeneratedSitesCount;
        int maxHeatPointsCombinations = Integer.MAX_VALUE;

        int left = overallSitesCount;
        int right = existingSitesCount + toBeGeneratedSitesCount * numberOfHeatPointsMultiplier;
        int heatPointsCount = right;
        BigInteger numberOfCombinations;

        BigInteger maxHeatPointsCombinationsBigInteger = BigInteger.valueOf(maxHeatPointsCombinations);

        // Binary search for the largest mid with C(mid, overallSitesCount) at most
        // Integer.MAX_VALUE; e.g. 0 existing and 2 new sites search 2..8, C(8, 2) = 28 fits, so 8
        // is kept.
        while (left <= right) {
            int mid = left + (right - left) / 2;
            numberOfCombinations = getNumberOfCombinations(mid, overallSitesCount);

            if (numberOfCombinations.compareTo(maxHeatPointsCombinationsBigInteger) <= 0) {
                heatPointsCount = mid;
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        // The result is also capped by the number of positive cells in the grid.
        return Math.min(getNonZeroDemandsCount(), heatPointsCount);
    }

    private int getNonZeroDemandsCount() {
        int result = 0;

        for (int i = 0; i < demandMap.length; i++) {
            for (int j = 0; j < demandMap[i].length; j++) {
                double value = demandMap[i][j];
                if (value > 0d) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Exact n! as a BigInteger; n of 0 or less returns 1.
     */
    private static BigInteger factorial(int n) {
        BigInteger factorial = BigInteger.ONE;

        for (int i = n; i > 0; i--) {
            factorial = factorial.multiply(BigInteger.valueOf(i));
        }

        return factorial;
    }

    /**
     * Binomial coefficient n!/(k!(n-k)!), computed exactly so the comparison with
     * Integer.MAX_VALUE cannot overflow.
     */
    public static BigInteger getNumberOfCombinations(int n, int k) {
        return factorial(n).divide(factorial(k).multiply(factorial(n - k)));
    }

    /**
     * Points are cell indices (row, column), not coordinates, so clustering happens in grid space
     * and each centre is truncated to a cell before lat and lon convert it.
     */
    public List<Point> getHeatPoints() {
        ArrayList<ClusterablePoint> clusterablePoints = new ArrayList<>();
        double minValue = Double.MAX_VALUE;
        double maxValue = 0d;

        for (int i = 0; i < demandMap.length; i++) {
            for (int j = 0; j < demandMap[i].length; j++) {
                if (
                    0d < demandMap[i][j]
                            && demandMap[i][j] < minValue
                ) {
                    minValue = demandMap[i][j];
                }

                if (demandMap[i][j] > maxValue) {
                    maxValue = demandMap[i][j];
                }
            }
        }

        // Every cell is zero or below, so there is nothing to sample.
        if (0d == maxValue) {
            return Collections.emptyList();
        }

        double eps = 0.0001;
        double step;

        if (Math.abs(maxValue - minValue) > eps) {
            // Example: min 10, max 1010 gives step 1.01, so a cell of 10 yields 10 points and the
            // largest cell 1000. If all positive cells are equal, step = maxValue and each yields
            // one point.
            step = maxValue / demandDiscreteStepsCount;
        } else {
            step = maxValue;
        }

        // Each cell contributes a number of points proportional to its demand
        for (int i = 0; i < demandMap.length; i++) {
            for (int j = 0; j < demandMap[i].length; j++) {

                double value = demandMap[i][j];

                // Each pass adds one copy of the cell's index, so a cell yields value/step rounded
                // up, e.g. 10 with step 1.01 gives 10 points; cells at or below eps yield none.
                while (value > eps) {
                    clusterablePoints.add(new ClusterablePoint(new double[] {i, j}));
                    value -= step;
                }
            }
        }

        int clustersCount = calculateRequiredHeatPointsCount(existingSites.size(), nSitesConstr);

        DistanceMeasure distance = new EuclideanDistance();

        var randomGenerator = new JDKRandomGenerator();
        // The fixed seed makes the result repeatable for the same input; the ten runs below still
        // differ because they share the generator and its state advances.
        randomGenerator.setSeed(1337);

        KMeansPlusPlusClusterer<ClusterablePoint> clusterer = new KMeansPlusPlusClusterer<>(
                clustersCount, kMeansMaxIterations, distance, randomGenerator
        );

        double bestObjective = Double.MAX_VALUE;
        List<CentroidCluster<ClusterablePoint>> bestResults = null;

        // k-means++ picks random initial centres, so repeated runs can end in different
        // clusterings; the lowest objective wins.
        for (int i = 0; i < kMeansRunsCount; i++) {
            List<CentroidCluster<ClusterablePoint>> clusterResults = clusterer.cluster(clusterablePoints);

            double objective = getObjective(clusterResults, distance);

            if (objective < bestObjective) {
                bestObjective = objective;
                bestResults = clusterResults;
            }
        }

        // bestResults stays null only if no run's objective fell below Double.MAX_VALUE.
        if (null == bestResults) {
            return Collections.emptyList();
        }

        return
            bestResults
                .stream()
                .map(
                    c ->
                        new Point(
                            lat((int) c.getCenter().getPoint()[0]),
                            lon((int) c.getCenter().getPoint()[1])
                        )
                )
                .toList();
    }

    /**
     * Sums, over all points, the plain (not squared) Euclidean distance to their cluster centre,
     * in cell units.
     */
    private static double getObjective(
            List<CentroidCluster<ClusterablePoint>> clusterResults,
            DistanceMeasure distance
    ) {
        double objective = 0;

        for (CentroidCluster<ClusterablePoint> cluster : clusterResults) {
            for (ClusterablePoint point : cluster.getPoints()) {
                objective += distance.compute(cluster.getCenter().getPoint(), point.getPoint());
            }
        }

        return objective;
    }

    /**
     * Wraps a point array for the clusterer; getPoint returns the stored array itself.
     */
    static class ClusterablePoint implements Clusterable {
        private final double[] point;

        ClusterablePoint(double[] point) {
            this.point = point;
        }

        @Override
        public double[] getPoint() {
            return point;
        }
    }
}
