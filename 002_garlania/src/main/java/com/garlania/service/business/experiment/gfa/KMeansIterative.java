package com.garlania.service.business.experiment.gfa;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.service.business.experiment.DistanceTypes;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garlania.service.business.util.ThreadUtilities.isCanceled;
import static java.lang.Math.abs;
import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;

/**
 * KMeansIterative is a clustering algorithm to group facility points into
 * clusters based on geographical proximity. It supports both fixed center and
 * dynamically determined centroids, and applies iterative clustering logic with
 * support for heat point initialization and geographic routing services.
 * <p>
 * Features:
 * - Iterative clustering with optional custom heat points
 * - Supports integration with online routing (ALX) services
 * - Handles cluster center calculation and maximum distance constraints
 * - Terminates based on iteration convergence or max iteration count
 */
@Slf4j
public class KMeansIterative {

    /**
     * Logger instance for KMeansIterative class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KMeansIterative.class);

    /**
     * Default distance type for centroid calculations. Currently set to
     * great-circle distance for spatial calculations.
     */
    private static final DistanceTypes SELECTED_TYPE = DistanceTypes.GREAT_CIRCLE;
    private final List<SupplierData> sources;
    /**
     * Mapping of facility entities to their corresponding weights representing
     * relative demand or importance.
     */
    protected Map<IFacilityData, Double> facilityWeights;
    /**
     * This counter is shared by both rounds of run() and counted against maxIterations.
     */
    private int iteration;
    /**
     * Target number of clusters for clustering process.
     */
    private final int nClusters;
    /**
     * Maximum allowed distance from a cluster center to its points.
     */
    protected double maxDistance;
    /**
     * List of resulting clusters containing grouped facility points.
     */
    private final List<Cluster> clusters;
    /**
     * Reset on every completeness check. It is never true when there is no distance limit.
     */
    private boolean maxDistanceRequirementIsMet;
    /**
     * Calculator used during intermediate cluster center computation.
     */
    private final ICenterCalculator intermCenterCalculator;
    /**
     * Calculator used to determine final optimized cluster centers.
     */
    private ICenterCalculator finalCenterCalculator;
    /**
     * Coefficient representing transportation cost toward sites.
     */
    protected double toSitesTranspCoeff;

    /**
     * Input facility points for clustering.
     */
    List<FacilityProductKey<IDestinationData>> demandPointsSet;
    /**
     * Total demand for each facility-product pair.
     * <p>
     * This map associates each {@link FacilityProductKey} with its
     * corresponding demand value.
     * </p>
     */
    protected Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct;

    /**
     * List of all unique {@link Product} objects available to suppliers in the
     * system.
     * <p>
     * This list aggregates all distinct products offered by the
     * {@link SupplierData} objects.
     * </p>
     */
    private List<Product> products;

    /**
     * Pre-existing sites that clusters are tied to.
     */
    private final List<SiteData> existingSites;
    /**
     * Optional. When null, tying a site to a cluster sets no product list.
     */
    private List<InventoryPolicy> inventories;

    /**
     * List i holds the suppliers of products.get(i).
     */
    private List<List<SupplierData>> productSuppliersCombinations;
    private double divider;
    private int maxHeatLength;
    private int maxIterations;
    /**
     * Provider for online route calculations. Optional.
     */
    @Setter
    private ALXOnlineRouteProvider alxOnlineRouteProvider;
    /**
     * Flag indicating whether to ignore non-real routes.
     */
    @Setter
    private boolean ignoreNotRealRoutes;

    /**
     * Shared setup for both public constructors. A value of -1 for nClusters or maxDistance means
     * that constraint is not used.
     */
    private KMeansIterative(List<FacilityProductKey<IDestinationData>> demandPointsList,
            Map<? extends IFacilityData, Double> aggregatedDemand,
            Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct,
            int nClusters, double maxDistance,
            List<SupplierData> sources, double toSitesTranspCoeff,
            List<SiteData> existingSites, double divider, int maxHeatLength,
            int maxIterations) {
        this.divider = divider;
        this.maxHeatLength = maxHeatLength;
        this.maxIterations = maxIterations;
        this.demandPointsSet = demandPointsList;
        this.sources = sources;
        this.existingSites = existingSites;
        // This must follow the assignment of sources, which it reads.
        initSuppliersByProducts();
        this.toSitesTranspCoeff = toSitesTranspCoeff;
        facilityWeights = new HashMap<>();
        // facilityWeights is a new map, so later changes never reach the caller's map.
        for (IFacilityData dd : aggregatedDemand.keySet()) {
            facilityWeights.put(dd, aggregatedDemand.get(dd));
        }
        this.totalDemandByProduct = totalDemandByProduct;
        // add the existing sites as initial clusters
        this.nClusters = nClusters + existingSites.size();
        // The stored limit is 100 below the input, and the completeness check adds the 100 back.
        // An input of 5000 is stored as 4900 and compared against 5000. An input of -1, meaning no
        // limit, is stored as -101, which keeps every "maxDistance <= -1" and "< 0" test true.
        this.maxDistance = maxDistance - 100; // subtract the rounding error of
        // 100 m
        this.clusters = new LinkedList<>();
        // This tests the parameter, not the stored field. An input of -1 selects the min-cost
        // calculator, and any larger value selects the minimax-distance one.
        if (maxDistance > -1) {
            intermCenterCalculator = new MiniMaxDistCenter();
        } else {
            intermCenterCalculator = new MinCostCenter();
        }
    }

    /**
     * Constructor without max distance constraint
     *
     * @param demandPointsSet Input points to cluster
     * @param aggregatedDemand Demand quantity for each destination point
     * @param totalDemandByProduct
     * @param nClusters Number of clusters to create
     * @param heatPoints Starting cluster centers
     * @param sources
     * @param toSitesTranspCoeff
     * @param existingSites
     * @param divider
     * @param maxHeatLength
     * @param maxIterations
     */
    public KMeansIterative(List<FacilityProductKey<IDestinationData>> demandPointsSet,
            Map<? extends IFacilityData, Double> aggregatedDemand,
            Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct,
            int nClusters, List<Point> heatPoints, List<SupplierData> sources,
            double toSitesTranspCoeff, List<SiteData> existingSites,
            double divider, int maxHeatLength, int maxIterations) {
        // Passing -1 selects the min-cost calculator and stores no distance limit (-101).
        this(demandPointsSet, aggregatedDemand, totalDemandByProduct, nClusters,
                -1, sources, toSitesTranspCoeff, existingSites, divider, maxHeatLength, maxIterations);
        // add the existing sites as initial clusters
        int newClusters = nClusters + existingSites.size();
        // choose cluster centers:
        List<Point> selectedHP = new ArrayList<>();
        // With no heat points, one cluster holds every point and gets a computed center.
        // selectedHP stays empty, so the loop below adds nothing.
        if (heatPoints.size() == 0) {
            //~ if there is no starting points then we need to create centroid 
            Cluster cluster = new Cluster(demandPointsSet, this);
            findCenter(cluster, true);
            clusters.add(cluster);
        } else if (heatPoints.size() <= newClusters) {
            selectedHP.addAll(heatPoints);
        } else {
            // Picks are taken from a copy so the caller's list is left intact.
            List<Point> hpCopy = new ArrayList<Point>() {
                {
                    addAll(heatPoints);
                }
            };

            // select random heat points
            Random random = new Random(1337);
            for (int i = 0; i < newClusters; i++) {
                int r = Utilities.getRandomInt(0, hpCopy.size() - 1, random);
                // Removing the chosen point keeps it from being picked twice. The copy holds more
                // points than there are picks, so it never runs empty.
                Point hp = hpCopy.remove(r);
                selectedHP.add(hp);
            }

        }
        for (Point hp : selectedHP) {
            Cluster cluster = new Cluster(hp, this);
            clusters.add(cluster);
        }
    }

    /**
     * Constructor with max distance. Accepts a map of demand where
     * IDestinationData keys are used directly.
     */
    public KMeansIterative(List<FacilityProductKey<IDestinationData>> demandPointsSet,
            Map<IDestinationData, Double> aggregatedDemand,
            Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct,
            double maxDistance, List<SupplierData> sources,
            double toSitesTranspCoeff, List<SiteData> existingSites,
            double divider, int maxHeatLength, int maxIterations) {
        this(demandPointsSet, aggregatedDemand, totalDemandByProduct, -1, maxDistance, sources, toSitesTranspCoeff,
                existingSites, divider, maxHeatLength, maxIterations);
        // Every existing site starts as a fixed cluster holding all demand points. The next
        // clustering pass clears these clusters and reassigns the points.
        if (!existingSites.isEmpty()) {
            for (SiteData sd : existingSites) {
                Cluster cluster = new Cluster(demandPointsSet, this);
                cluster.setFixed(true);
                cluster.setCenterSite(sd);
                clusters.add(cluster);
            }
        } else {
            // initially there is only one cluster, center of gravity will be
            // found without the details about particular sources
            Cluster cluster = new Cluster(demandPointsSet, this);
            findCenter(cluster, true);
            clusters.add(cluster);
        }
    }

    /**
     * Assign clusters to points based on distance - splits points when
     * multiple clusters have equal distances
     */
    private void assignClustersToFacilities() {
        Map<Cluster, Set<Cluster>> groups = new HashMap<>();
        Map<Cluster, Set<FacilityProductKey<IDestinationData>>> demandPointsToCluster = new HashMap<>();
        for (FacilityProductKey<IDestinationData> key : demandPointsSet) {
            IFacilityData customer = key.getFacility();
            Product p = key.getProduct().list().get(0);
            double minDistance = Double.POSITIVE_INFINITY;
            Cluster closestCluster = null;

            for (Cluster cluster : clusters) {
                double d = Double.POSITIVE_INFINITY;
                // A cluster restricted to a product list is skipped unless it carries the key's
                // first product. If every cluster is skipped, requireNonNull below throws.
                if (cluster.getProducts() != null && !cluster.getProducts().contains(p)) {
                    continue;
                }
                try {
                    // Road distances are queried only for clusters tied to a site, starting from
                    // the site's location. All other clusters use great-circle distance to their
                    // center.
                    if (null != alxOnlineRouteProvider && null != cluster.getCenterSite()) {
                        double fromLat = cluster.getCenterSite().getLocation().getLatitude();
                        double fromLon = cluster.getCenterSite().getLocation().getLongitude();
                        //                todo: put the corresponding center selection and use the function getRealDistance
                        double toLat = customer.getLocation().getLatitude();
                        double toLon = customer.getLocation().getLongitude();
                        // Only routes whose distance type is exactly 0.0 count. Other routes get
                        // Double.MAX_VALUE, which ranks behind every real route but ahead of a
                        // cluster left at infinity.
                        if (ignoreNotRealRoutes) {
                            double distanceType = alxOnlineRouteProvider.getDistanceType(fromLat, fromLon, toLat, toLon, false);
                            if (0.0d == distanceType) {
                                d = alxOnlineRouteProvider.getRealDistance(fromLat, fromLon, toLat, toLon);
                            } else {
                                d = Double.MAX_VALUE;
                            }
                        } else {
                            d = alxOnlineRouteProvider.getRealDistance(fromLat, fromLon, toLat, toLon);
                        }
                    } else {
                        d = distance(customer, cluster.getCenter());
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
                // Keep track of ties between clusters with the same center
                if (Math.abs(minDistance - d) < 1E-5
                        && DistanceUtils.distance(cluster.getCenter(), requireNonNull(closestCluster).getCenter()) < 1E-5
                        && closestCluster.getCenterSite() == null
                        && cluster.getCenterSite() == null) {
                    // Create a tie group if this is the first tie
                    Set<Cluster> group = groups.get(closestCluster);
                    if (group == null) {
                        group = new HashSet<>();
                        group.add(closestCluster);
                        groups.put(closestCluster, group);
                    }
                    group.add(cluster);
                    // The tied point is recorded under the first cluster of its tie group. It is
                    // still added to that cluster below, and the nested split later replaces the
                    // group's contents.
                    Set<FacilityProductKey<IDestinationData>> groupsCustomers = demandPointsToCluster
                            .computeIfAbsent(closestCluster, k -> new HashSet<>());
                    groupsCustomers.add(key);
                } else if (d < minDistance) {
                    minDistance = d;
                    closestCluster = cluster;
                } else if (d == minDistance) {
                    // Another cluster with same virtual distance
                    if (requireNonNull(closestCluster).getCenterSite() == null && cluster.getCenterSite() != null) {
                        closestCluster = cluster;
                    }
                }
            }
            // Add point to the minimum cluster
            requireNonNull(closestCluster).add(key);
        }
        if (groups.size() > 0) {
            // split the points of tied clusters among them with a nested k-means
            Map<Cluster, Integer> clusterToIndex = IntStream.range(0, clusters.size())
                    .mapToObj(i -> Map.entry(clusters.get(i), i))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            for (Cluster cluster : groups.keySet()) {
                List<FacilityProductKey<IDestinationData>> facilities = new ArrayList<>(demandPointsToCluster.get(cluster));
                Map<IFacilityData, Double> destinations = new HashMap<>();
                for (FacilityProductKey<IDestinationData> fpk : facilities) {
                    destinations.put(fpk.getFacility(), facilityWeights.get(fpk.getFacility()));
                }
                ArrayList<Cluster> group = new ArrayList<>(groups.get(cluster));
                group.sort(Comparator.comparingInt(clusterToIndex::get));

                // This local count shadows the field and equals the size of the tie group.
                int nClusters = group.size();
                KMeansInitializer initializer = new KMeansInitializer(destinations, new ArrayList<>(), new ArrayList<>(),
                        this.divider, this.maxHeatLength, nClusters);

                // The nested run has no sources, no existing sites and no route provider, so it
                // clusters by great-circle distance only. The destinations map built above only
                // feeds the heat-point initializer.
                KMeansIterative kmeans = new KMeansIterative(facilities, facilityWeights, totalDemandByProduct,
                        nClusters, initializer.getHeatPoints(), new ArrayList<>(), 0, emptyList(), this.divider,
                        this.maxHeatLength, this.maxIterations);
                kmeans.run();
                // The points of each nested cluster replace the contents of the next tied cluster,
                // in list order.
                for (int dcIndex = 0; dcIndex < kmeans.getClusters().size(); dcIndex++) {
                    Cluster actual = group.iterator().next();
                    group.remove(actual);
                    actual.clear();
                    Cluster auxCluster = kmeans.getClusters().get(dcIndex);
                    for (FacilityProductKey<IDestinationData> key : auxCluster.getFpKeys()) {
                        actual.add(key);
                    }
                }
            }
        }
    }

    private void cluster(boolean intermediate) {
        boolean centroidsChanged = true;
        // break the infinite loop if all clusters from the last iteration existed without changes
        int nClustersWithNoChange = 0;
        Map<Cluster, Map<Integer, List<Integer>>> clstSizeByIter = new HashMap<>();
        int clusterIter = 0;
        // The loop ends when no centroid moved, or when every cluster counted as unchanged in the
        // last pass. The second case also covers clusters swinging back and forth.
        while (centroidsChanged && nClustersWithNoChange < clusters.size()) {

            if (isCanceled()) {
                return;
            }

            nClustersWithNoChange = 0;

            int nClusters = clusters.size();
            // Add all points to their nearest cluster
            // Clear all existing clusters
            for (Cluster cluster : clusters) {
                cluster.clear();
            }
            // This runs before assignment so that any site still untied receives a cluster before
            // distances are computed.
            tieClustersToExistingSites();

            assignClustersToFacilities();
            for (Cluster cl : clusters) {
                // This records, per cluster, the passes at which it had each size. cyclingCluster
                // reads this history, which starts empty on every call.
                Map<Integer, List<Integer>> sizeByIter = clstSizeByIter.computeIfAbsent(cl, k -> new HashMap<>());
                int size = cl.size();
                List<Integer> iters = sizeByIter.computeIfAbsent(size, k -> new ArrayList<>());
                iters.add(clusterIter);
            }
            LOGGER.debug("Cluster iteration: " + (clusterIter++));
            // Recalculate the center of each cluster
            centroidsChanged = false;
            for (Cluster cluster : clusters) {

                if (isCanceled()) {
                    return;
                }

                if (cluster.size() > 0) { //If size of the 'cluster' is greater than 0
                    Point oldCentroid = cluster.getCenter(); //get 'centroid' of 'cluster'

                    Point newCentroid = findCenter(cluster, intermediate);  //find the new centroid of the cluster
                    if (newCentroid == null) {
                        // A null center means the run was canceled. The cluster is skipped and not
                        // counted as unchanged.
                        continue;
                    }
                    // A move of less than 100 (meters, per the 100 m rounding comment) counts as
                    // no change.
                    if (distance(newCentroid, oldCentroid) < 100) {
                        nClustersWithNoChange += 1;
                        continue;
                    }

                    // If the new centroid is about as far from the old one as the previous
                    // centroid was, the cluster is treated as oscillating between two places. It
                    // is counted as unchanged, although centroidsChanged is still set.
                    if (cluster.prevCenter != null && abs(distance(newCentroid, oldCentroid) - distance(cluster.prevCenter, oldCentroid)) < 100) {
                        nClustersWithNoChange += 1;
                    }
                    cluster.prevCenter = oldCentroid;
                    centroidsChanged = true; //centroid of the current cluster does not equal to the new centroid last iteration change the centroids
                } else {
                    // Empty clusters count as unchanged so they cannot keep the loop alive.
                    nClustersWithNoChange += 1;
                }
            }
            // A cycle in any cluster ends this call, even if centroids are still moving.
            Cluster cyclingCluster = cyclingCluster(clstSizeByIter);
            if (cyclingCluster != null) {
                // there is a cycling cluster, stop clustering
                LOGGER.debug("cycle detected, stop clustering. Cycling: " + cyclingCluster);
                break;
            }

            LOGGER.debug(centroidsChanged
                    ? nClustersWithNoChange < nClusters ? "centroids changed" : "centroids changed, cycle detected, keep current clusters"
                    : "same centroids");
        }
    }

    //todo: check if the cycling clustering can be resolved by moving points to another cluster
    private Cluster cyclingCluster(Map<Cluster, Map<Integer, List<Integer>>> clstSizeByIter) {
        int minNIters = 5;
        for (Cluster cl : clstSizeByIter.keySet()) {
            Map<Integer, List<Integer>> sizeByIter = clstSizeByIter.get(cl);
            for (Integer size : sizeByIter.keySet()) {
                List<Integer> iters = sizeByIter.get(size);
                int nIters = iters.size();
                if (nIters >= minNIters) {
                    // A cycle is a size seen in at least 5 passes whose last four gaps are equal
                    // and larger than 1, for example size 12 at passes 1, 3, 5, 7 and 9. A gap of
                    // 1 means the size simply held steady, which is not a cycle.
                    int period = iters.get(nIters - 1) - iters.get(nIters - 2);
                    if (period > 1) {
                        nextIter:
                        {
                            // This compares the gaps ending at positions nIters-2, nIters-3 and
                            // nIters-4 with the last gap.
                            for (int iter = nIters - 2; iter > nIters - minNIters; iter--) {
                                if (iters.get(iter) - iters.get(iter - 1) != period) {
                                    break nextIter;
                                }
                            }
                            return cl;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if the clustering is complete
     */
    private boolean checkCompletenessAndUpdateCentroids() {

        if (isCanceled()) {
            return true;
        }

        // Find cluster with the farthest point from its center
        int clusterToSplitIndex = -1;
        double maxDistanceToDestination = 0;
        maxDistanceRequirementIsMet = true;
        // The iterator removes empty clusters without a site during traversal. Site-tied clusters
        // stay even when empty.
        for (Iterator<Cluster> clustersIter = this.clusters.iterator(); clustersIter.hasNext();) {
            Cluster cluster = clustersIter.next();
            if (cluster.getCenterSite() == null && cluster.size() == 0) {
                clustersIter.remove();
                LOGGER.debug("Empty cluster was removed");
            }
        }
        for (int i = 0; i < clusters.size(); i++) {
            Cluster cluster = clusters.get(i);
            double curMaxDist = cluster.maxDistFromCenterToPoints();
            if (curMaxDist > maxDistanceToDestination) {
                maxDistanceToDestination = curMaxDist;
                clusterToSplitIndex = i;
            }
        }
        //Add 100 m for the Error of coordinates and distance calculations
        if (maxDistanceToDestination > maxDistance + 100) {
            maxDistanceRequirementIsMet = false;
        }
        if (clusterToSplitIndex == -1) {
            LOGGER.debug("No cluster to split found"); // No cluster with more than one point found
        }

        // Print result of this iteration
        StringBuilder str = new StringBuilder();
        str.append(format("result iteration %d: N clusters=%d, max distance km=%s",
                iteration, clusters.size(), maxDistanceToDestination / 1000));
        str.append(clustersToString());
        LOGGER.debug(str.toString());

        if (completedSuccessfully()) {
            return true;
        }

        if (isCanceled()) {
            return true;
        }

        // The index stays -1 when no cluster has a point away from its center. If the run is not
        // complete by then, this exception stops it.
        if (clusterToSplitIndex == -1) {
            throw new RuntimeException(Messages.Error_No_cluster_was_found);
        }
        Point[] farthestPointsFromClusterToSplit = null;
        // Split current cluster to two
        Cluster clusterToSplit = clusters.get(clusterToSplitIndex);
        // A site-tied cluster keeps its site and gains a new cluster seeded at its farthest point.
        // Any other cluster is replaced by two clusters seeded at the chosen pair of points.
        // Either way, the cluster count grows by one.
        if (maxDistance > -1) {
            if (clusterToSplit.getCenterSite() != null) {
                Point p = new Point(clusterToSplit.farthestPointFromCenter());
                clusters.add(new Cluster(p, this));
            } else {
                farthestPointsFromClusterToSplit = clusterToSplit.newCentersFoxMinMax();
            }
        } else {
            if (clusterToSplit.getCenterSite() != null) {
                Point p = new Point(clusterToSplit.farthestPointFromCenter());
                clusters.add(new Cluster(p, this));
            } else {
                farthestPointsFromClusterToSplit = clusterToSplit.farthestUltPoints();
            }
        }
        if (farthestPointsFromClusterToSplit != null) {
            // The split cluster is removed only after its index was used, and the new clusters go
            // to the end of the list.
            clusters.remove(clusterToSplitIndex);
            for (int i = 0; i < 2; i++) {
                clusters.add(new Cluster(farthestPointsFromClusterToSplit[i], this));
            }
            LOGGER.debug("Cluster to split: " + clusterToSplitIndex
                    + ";new centroids:" + farthestPointsFromClusterToSplit[0] + ";" + farthestPointsFromClusterToSplit[1]);
        }
        return false;
    }

    private String clustersToString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < clusters.size(); i++) {
            str.append("\n");
            Cluster cluster = clusters.get(i);
            str.append(format("%d;n points;%d;closest to center point;%s;dist to closest point;%s;center;%s; max dist; %s;data;",
                    i, cluster.getFpKeys().size(), cluster.closestPointToCenter(), cluster.minDistFromCenterToPoints(),
                    cluster.getCenter(), cluster.maxDistFromCenterToPoints()));
        }
        return str.toString();
    }

    /**
     * A true result ends the current round of run().
     */
    private boolean completedSuccessfully() {
        // If we have found the specified number of clusters, return true
        // "-1" value of nClusters means that this parameter is not used in algorithm
        // cluster.size()==facilityPoints.size() means all points are in separate cluster, it cannot be more...
        if (maxDistance <= -1 && nClusters != -1 && (clusters.size() == nClusters
                || clusters.size() == demandPointsSet.size() || maxDistanceRequirementIsMet)) {
            LOGGER.debug("result iteration {}: required number of clusters is found, total cargo-distance= {}",
                    iteration, overallCargoDistance());
            return true;
        }
        if (this.maxDistance > -1 && maxDistanceRequirementIsMet) {
            LOGGER.debug("result iteration {}: max distance requirement is met, total cargo-distance= {}",
                    iteration, overallCargoDistance());
            return true;
        }
        return false;
    }

    /**
     * Returns the total cargo distance of all clusters.
     */
    public double overallCargoDistance() {
        double dist = 0;
        for (Cluster cluster : clusters) {
            dist += cluster.totalCargoDistance();
        }
        return dist;
    }

    /**
     * Returns the maximum distance between the center of a cluster and a
     * customer point in any cluster.
     */
    public double maxDistanceBetweenDCAndCustomer() {
        double maxDist = 0;
        for (Cluster cluster : clusters) {
            maxDist = Math.max(maxDist, cluster.maxDistFromCenterToPoints());
        }
        return maxDist;
    }

    /**
     * Re-run the clustering with the final center finder (for constraint
     * clustering).
     */
    private void findFinalCentroids() {
        finalCenterCalculator = new MinCostWithMaxDistConstrCenter();
        // Without a limit, the stored value is -101, so this returns and no final reclustering
        // happens. finalCenterCalculator is read only by cluster(false).
        if (this.maxDistance < 0) {
            return;
        }
        cluster(false);
    }

    /**
     * Runs clustering process until convergence.
     */
    public void run() {
        cluster(true);
        // Both rounds share one iteration budget. With the post-increment test and maxIterations
        // 3, the first round runs up to four checks. If it uses all of them, the counter reaches 5
        // and the second round runs only the single cluster(true) before its loop.
        while (this.iteration++ <= this.maxIterations) {
            if (checkCompletenessAndUpdateCentroids()) {
                break;
            }
            cluster(true);
        }

        // Sites left untied after splits are attached to their nearest free cluster, then
        // clustering and splitting resume.
        tieClustersToExistingSites();

        cluster(true);
        while (this.iteration++ <= this.maxIterations) {
            if (checkCompletenessAndUpdateCentroids()) {
                break;
            }
            cluster(true);
        }
        if (!isCanceled()) {
            LOGGER.debug("find final centroids");
            findFinalCentroids();
        }
        if (!completedSuccessfully()) {
            LOGGER.debug("Best configuration is not found!");
        }
    }

    /**
     * Ties each existing site that has no cluster yet to the nearest cluster
     * without a site.
     */
    private void tieClustersToExistingSites() {
        if (this.existingSites.size() == 0) {
            return;
        }

        // collect the sites already tied to clusters
        Set<SiteData> tiedSites = new HashSet<>();
        for (Cluster c : this.clusters) {
            if (c.getCenterSite() != null) {
                tiedSites.add(c.getCenterSite());
            }
        }
        // Sites are handled in list order, and each claimed cluster is marked with its site at
        // once, so a later site cannot take the same cluster. Sites beyond the number of free
        // clusters stay untied.
        for (SiteData sd : this.existingSites) {
            if (tiedSites.contains(sd)) {
                continue;
            }
            Cluster closestCl = null;
            Point sdPoint = new Point(sd.getLocation().getLatitude(), sd.getLocation().getLongitude());
            double distance = Double.POSITIVE_INFINITY;
            for (Cluster cl : this.clusters) {
                if (cl.getCenterSite() != null) {
                    continue;
                }
                double d = DistanceUtils.distance(sdPoint, cl.getCenter(), Cluster.DEFAULT_DIST_TYPE);
                if (d < distance) {
                    closestCl = cl;
                    distance = d;
                }
            }
            if (closestCl != null) {
                closestCl.setCenter(sdPoint);
                // Only sites with the Include inclusion type make their cluster fixed.
                closestCl.setFixed(sd.getInclusionType() == InclusionType.Include);
                closestCl.setCenterSite(sd);
                if (this.inventories != null) {
                    for (InventoryPolicy ip : this.inventories) {
                        // Policies match by site reference. If several match, the last one's
                        // products apply.
                        if (ip.getSite() != sd) {
                            continue;
                        }
                        closestCl.setProducts(ip.getProducts());
                    }
                }
            }
        }
    }

    /**
     * This returns the live list, which later passes keep changing.
     */
    public List<Cluster> getClusters() {
        return this.clusters;
    }

    /**
     * Finds the center of the given cluster using the provided calculation
     * strategy.
     * <p>
     * Depending on the {@code intermediate} flag, the method selects either the
     * intermediate or final center calculator. It then attempts to identify the
     * most optimal supplier configuration (if applicable) for the cluster using
     * either exhaustive or genetic search based on the total combinations.
     * </p>
     * If the intermediate phase has a defined max distance, the center is
     * computed once and no supplier optimization is performed.
     *
     * @param cluster the cluster for which the center needs to be computed;
     * must not be null
     * @param intermediate indicates whether to use the intermediate center
     * calculator
     * @return the best center point found for the cluster; may be null if the
     * computation is canceled
     */
    private Point findCenter(Cluster cluster, boolean intermediate) {
        ICenterCalculator centerCalculator = intermediate ? intermCenterCalculator : finalCenterCalculator;
        // Sources are cleared so the base center ignores any earlier supplier choice.
        cluster.clearSources();
        Point bestCenter = cluster.findCenter(centerCalculator);

        // With a distance limit, intermediate passes keep the base center and leave supplier
        // choice to the final pass. Without a limit, the supplier search runs on every pass.
        if (intermediate && this.maxDistance > -1) {
            // if there is max distance, we do not optimize for the covers quantity
            // in the intermediate runs, but do it only in the final one
            cluster.setCenter(bestCenter);
            return bestCenter;
        }

        // Example: suppliers per product of 10, 20 and 30 give 200, then 6000, which exceeds 5000,
        // so the genetic search is used. Stopping at the first excess keeps the product from
        // overflowing a long. With no products, the count stays 1 and the exhaustive path is
        // taken.
        final int MAX_EXHAUSTIVE_COMBINATIONS_LIMIT = 5000;
        // Calculate approximate total combinations
        long totalCombinations = 1;
        for (List<SupplierData> suppliers : productSuppliersCombinations) {
            totalCombinations *= suppliers.size();
            if (totalCombinations > MAX_EXHAUSTIVE_COMBINATIONS_LIMIT) {
                break;
            }
        }

        if (totalCombinations <= MAX_EXHAUSTIVE_COMBINATIONS_LIMIT) {
            return this.findCenterExhaustive(cluster, centerCalculator, bestCenter);
        } else {
            return this.findCenterGenetic(cluster, centerCalculator, bestCenter);
        }

    }

    /**
     * Exhaustive search for the optimal center of a cluster, considering all
     * possible combinations of suppliers for each product.
     * <p>
     * This method evaluates all combinations of suppliers (one per product) to
     * determine the configuration that minimizes the total cargo distance. For
     * each combination, it calculates the center location and the associated
     * cargo distance. The configuration with the lowest objective cost is
     * selected.
     * </p>
     *
     * @param cluster the cluster for which to determine the best center.
     * @param centerCalculator the calculator used to determine the center for a
     * given set of suppliers.
     * @param initBestCenter the initial estimate of the best center (used if no
     * better option is found).
     * @return the best center found based on the total cargo distance, or
     * {@code null} if the computation is interrupted.
     */
    private Point findCenterExhaustive(Cluster cluster, ICenterCalculator centerCalculator, Point initBestCenter) {
        int[] indexes;
        boolean stopCondition;
        Map<Product, SupplierData> bestSuppliers = new HashMap<>();
        double bestObjective = Double.POSITIVE_INFINITY;
        Point bestCenter = initBestCenter;
        indexes = new int[this.products.size()];
        // With no products the loop is skipped, and the cluster gets initBestCenter and an empty
        // supplier map.
        stopCondition = productSuppliersCombinations.isEmpty();
        while (!stopCondition) {
            // calculate for this combination
            for (int i = 0; i < this.products.size(); i++) {
                SupplierData sd = productSuppliersCombinations
                        .get(i).get(indexes[i]);
                cluster.setSource(this.products.get(i), sd);
                if (isCanceled()) {
                    return null;
                }
            }
            Point center = cluster.findCenter(centerCalculator);
            double objective = cluster.totalCargoDistance();
            // With <=, the last of several equally good combinations wins.
            if (objective <= bestObjective) {
                bestSuppliers = cluster.getSuppliersByProduct();
                bestCenter = center;
                bestObjective = objective;
            }
            // This advances the indexes like an odometer, with the last product changing fastest.
            // Sizes 2 and 3 visit [0,0], [0,1], [0,2], [1,0], [1,1], [1,2] and then stop, six
            // combinations in all.
            for (int i = indexes.length - 1; i >= 0; i--) {
                if (indexes[i] < this.productSuppliersCombinations.get(i).size() - 1) {
                    indexes[i]++;
                    break;
                } else {
                    if (i == 0) {
                        stopCondition = true;
                    } else {
                        indexes[i] = 0;
                        if (indexes[i - 1] < this.productSuppliersCombinations.get(i - 1).size() - 1) {
                            indexes[i - 1]++;
                            break;
                        }
                    }
                }
            }
        }
        // The cluster was left at the last combination tried, so the best center and suppliers are
        // written back.
        cluster.setCenter(bestCenter);
        cluster.setSuppliersByProduct(bestSuppliers);
        return bestCenter;
    }

    /**
     * Genetic algorithm to find the best center for a cluster by optimizing
     * supplier selection for each product.
     * <p>
     * This method uses a genetic algorithm approach to search for the
     * combination of suppliers (one per product) that minimizes the total cargo
     * distance for the given cluster. A population of chromosomes (arrays of
     * supplier indexes for each product) is generated and evolved over several
     * generations using selection, crossover, and mutation. The fitness of each
     * chromosome is evaluated based on the resulting cluster center and its
     * associated cargo distance.
     * </p>
     *
     * @param cluster the cluster for which the best center is being searched
     * @param centerCalculator the calculator used to compute the center for the
     * cluster
     * @param initBestCenter the initial best center to use as a fallback
     * @return the best center found by the genetic algorithm
     */
    private Point findCenterGenetic(Cluster cluster, ICenterCalculator centerCalculator, Point initBestCenter) {
        final int POPULATION_SIZE = 50;
        final int GENERATIONS = 150;
        final double MUTATION_RATE = 0.08;
        final double ELITISM_RATE = 0.2;
        final int STAGNATION_LIMIT = 30;

        // The seed is fixed. The Random is used only in the sequential steps, never inside the
        // parallel evaluation.
        Random random = new Random(1337);
        ConcurrentHashMap<String, Double> fitnessCache = new ConcurrentHashMap<>();

        // Initial population: each chromosome is an array of supplier indexes for each product
        List<int[]> population = IntStream.range(0, POPULATION_SIZE)
                .mapToObj(i -> {
                    // Gene j is an index into the supplier list of products.get(j), so it is drawn
                    // within that list's size.
                    int[] chromosome = new int[this.products.size()];
                    for (int j = 0; j < this.products.size(); j++) {
                        chromosome[j] = random.nextInt(this.productSuppliersCombinations.get(j).size());
                    }
                    return chromosome;
                }).toList();

        Map<Product, SupplierData> bestSuppliers = new HashMap<>();
        double bestObjective = Double.POSITIVE_INFINITY;
        Point bestCenter = initBestCenter;
        int noImprovement = 0;
        for (int gen = 0; gen < GENERATIONS; gen++) {
            // Evaluate fitness for each chromosome
            Map<int[], Double> fitnessMap = population.parallelStream()
                    .collect(Collectors.toMap(
                            Function.identity(),
                            chromosome -> evaluateChromosome(cluster, centerCalculator, chromosome, fitnessCache)
                            )
                    );

            double generationBest = fitnessMap.values().stream()
                    .mapToDouble(Double::doubleValue)
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);

            double generationAvg = fitnessMap.values().stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(Double.POSITIVE_INFINITY);

            int[] bestChromosome = fitnessMap.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);

            // An improvement must beat the best by more than 1e-9 to reset the stagnation count.
            // The chromosome is applied again because the shared cluster still holds whichever
            // chromosome was evaluated last.
            if (bestChromosome != null && generationBest < bestObjective - 1e-9) {
                this.applyChromosome(cluster, bestChromosome);
                bestCenter = cluster.findCenter(centerCalculator);
                bestObjective = generationBest;
                bestSuppliers = cluster.getSuppliersByProduct();
                noImprovement = 0;
            } else {
                noImprovement++;
            }
            // The search stops after 31 generations in a row without improvement.
            if (noImprovement > STAGNATION_LIMIT) {
                break;
            }
            // Selection (tournament)
            // Create the next generation
            int eliteCount = (int) (ELITISM_RATE * POPULATION_SIZE);
            List<int[]> elites = fitnessMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .limit(eliteCount)
                    .map(Map.Entry::getKey) 
                    .toList();
            ArrayList<int[]> newPopulation = new ArrayList<>(elites);
            while (newPopulation.size() < POPULATION_SIZE) {
                int[] parent1 = tournamentSelection(population, fitnessMap, random);
                int[] parent2 = tournamentSelection(population, fitnessMap, random);
                // Crossover (one point)
                int[] child = crossover(parent1, parent2, random);
                // Mutation
                if (random.nextDouble() < MUTATION_RATE) {
                    mutate(child, random);
                }
                newPopulation.add(child);
            }
            // The elites are the same array objects as before, so their cached fitness is reused.
            population = newPopulation;
        }

        // The cluster ends on the last chromosome evaluated, so the best result is written back.
        cluster.setCenter(bestCenter);
        cluster.setSuppliersByProduct(bestSuppliers);
        return bestCenter;
    }

    /**
     * Calculates the fitness of the given chromosome by simulating the
     * allocation of products to suppliers within the cluster and determining
     * the total cargo distance as the fitness metric.
     * <p>
     * The method uses a cache to avoid redundant computations for previously
     * evaluated chromosomes, improving performance during genetic algorithm
     * iterations.
     * </p>
     *
     * @param cluster the cluster whose center points are being calculated.
     * @param centerCalculator the algorithm used to compute the cluster center.
     * @param chromosome an array representing supplier allocations for each
     * product.
     * @param cache a thread-safe cache storing fitness values for previously
     * evaluated chromosomes.
     * @return the total cargo distance of the given chromosome allocation.
     */
    private double evaluateChromosome(Cluster cluster, ICenterCalculator centerCalculator, int[] chromosome, Map<String, Double> cache) {
        // Int arrays compare by identity, so the cache keys on their text form.
        String key = Arrays.toString(chromosome);
        Double cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        double objective;
        // Chromosomes are evaluated on parallel threads, but all of them write to the one cluster.
        // Setting sources, finding the center and reading the cost must therefore happen under one
        // lock. Because the cache lookup happens outside the lock, two threads may compute the
        // same key.
        synchronized (cluster) {
            this.applyChromosome(cluster, chromosome);
            cluster.findCenter(centerCalculator);
            objective = cluster.totalCargoDistance();
            cache.put(key, objective);
        }
        return objective;
    }

    /**
     * Selects a chromosome from the population using a tournament selection
     * approach. A subset of chromosomes is randomly chosen, and the one with
     * the lowest fitness (best objective value) is selected as the parent for
     * the next generation.
     * <p>
     * Tournament selection helps to maintain selection pressure while promoting
     * diversity in the population.
     * </p>
     *
     * @param population the list of chromosomes representing the current
     * population.
     * @param fitnessMap a map of chromosomes and their corresponding fitness
     * values.
     * @param random a random number generator for selecting tournament
     * candidates.
     * @return a copy of the selected parent chromosome.
     */
    private int[] tournamentSelection(List<int[]> population, Map<int[], Double> fitnessMap, Random random) {
        int tournamentSize = 3;
        int[] best = null;
        double bestFitness = Double.POSITIVE_INFINITY;
        for (int i = 0; i < tournamentSize; i++) {
            // Three candidates are drawn with replacement, and the lowest cost wins. If all three
            // are infinite, best stays null and requireNonNull throws.
            int[] candidate = population.get(random.nextInt(population.size()));
            double fitness = fitnessMap.getOrDefault(candidate, Double.POSITIVE_INFINITY);
            if (fitness < bestFitness) {
                best = candidate;
                bestFitness = fitness;
            }
        }
        // A copy is returned, so the caller never holds an array that is also a key in fitnessMap.
        return requireNonNull(best).clone();
    }

    /**
     * Applies the given chromosome to the cluster by assigning suppliers to
     * products based on the chromosome's index values. Each index in the
     * chromosome corresponds to a specific supplier for the respective product
     * in {@code this.products}.
     *
     * @param cluster the cluster to which suppliers are assigned
     * @param chromosome an array representing indices into the supplier
     * combinations for each product
     */
    private void applyChromosome(Cluster cluster, int[] chromosome) {
        for (int i = 0; i < this.products.size(); i++) {
            SupplierData sd = this.productSuppliersCombinations.get(i).get(chromosome[i]);
            cluster.setSource(this.products.get(i), sd);
        }
    }

    /**
     * Performs single-point crossover between two parent chromosomes to produce
     * a child chromosome.
     *
     * A crossover point is randomly selected; genes from the first parent are
     * copied up to (but not including) the crossover point, and genes from the
     * second parent are copied from that point onward.
     *
     * @param parent1 the first parent chromosome
     * @param parent2 the second parent chromosome
     * @param random a Random instance used to select the crossover point
     * @return a newly created child chromosome as an int array
     */
    private int[] crossover(int[] parent1, int[] parent2, Random random) {
        // The crossover point lies in 0..length-1. Point 0 copies parent2 whole, so the last gene
        // always comes from parent2. The genetic search runs only with more than 5000
        // combinations, so the length is at least 1.
        int point = random.nextInt(parent1.length);
        int[] child = new int[parent1.length];
        for (int i = 0; i < parent1.length; i++) {
            child[i] = (i < point) ? parent1[i] : parent2[i];
        }
        return child;
    }

    /**
     * Mutates a randomly selected gene in the given chromosome by replacing it
     * with a random index from the valid range of product suppliers.
     *
     * @param chromosome the array representing a potential solution
     * @param random a random number generator
     */
    private void mutate(int[] chromosome, Random random) {
        int idx = random.nextInt(chromosome.length);
        // The new value is bounded by that gene's own supplier count, which keeps it a valid
        // index.
        chromosome[idx] = random.nextInt(this.productSuppliersCombinations.get(idx).size());
    }

    /**
     * Initializes the list of suppliers grouped by the products they offer.
     * <p>
     * This method extracts all unique {@link Product} instances from the input
     * list of {@link SupplierData} objects and organizes suppliers into
     * sublists by the products they provide. The resulting combinations are
     * stored in {@code productSuppliersCombinations}.
     * </p>
     * If the {@code sources} list is empty, the product and combination lists
     * are left empty.
     */
    private void initSuppliersByProducts() {
        this.products = new ArrayList<>();
        this.productSuppliersCombinations = new ArrayList<>();
        if (sources.isEmpty()) {
            return;
        }
        // distinct keeps first-seen order. This fixes the product index used by chromosomes and by
        // the odometer.
        this.products = this.sources.stream()
                .flatMap(s -> s.getFlatProducts().stream())
                .distinct()
                .collect(Collectors.toList());
        Map<Product, Integer> indexes = new HashMap<>();
        List<List<SupplierData>> suppliersByProducts = new ArrayList<>();
        // select suppliers with the products
        IntStream.range(0, products.size()).forEach(i -> {
            indexes.put(products.get(i), i);
            suppliersByProducts.add(new ArrayList<>());
        });
        // create combinations of sources for the clusters
        for (SupplierData sd : this.sources) {
            for (Product prd : sd.getFlatProducts()) {
                // Each supplier joins the list of every product it offers, so no list is empty.
                // The index lookup always hits because the products came from these same
                // suppliers.
                suppliersByProducts.get(indexes.get(prd)).add(sd);
            }
        }
        productSuppliersCombinations = suppliersByProducts;
    }

    private double distance(IFacilityData fd, Point point) {
        return DistanceUtils.distance(fd, point, SELECTED_TYPE);
    }

    private double distance(Point p1, Point p2) {
        return DistanceUtils.distance(p1, p2, SELECTED_TYPE);
    }

    /**
     * Sets inventory policies used to restrict the products of clusters tied
     * to existing sites.
     *
     * @param inventories list of InventoryPolicy objects
     */
    public void setInventories(List<InventoryPolicy> inventories) {
        this.inventories = inventories;
    }
}
