package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.service.business.experiment.DistanceTypes;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Cluster {
    /**
     * This is static and not final, so changing it affects every cluster.
     */
    static DistanceTypes DEFAULT_DIST_TYPE = DistanceTypes.GREAT_CIRCLE;
    private boolean fixed = false;
    private SiteData centerSite;
    private AProduct products;
    private final List<FacilityProductKey<IDestinationData>> fpKeys;
    /**
     * Each product in Cluster will have a source(supplier)
     * A supplier may have many products in cluster
     */
    private Map<Product, SupplierData> suppliersByProduct;
    private List<SupplierData> suppliers;
    KMeansIterative kMeans;
    /** The center of this cluster. */
    private Point center;
    Point prevCenter;
    /**
     * Extremes seen so far: 0 lowest latitude, 1 highest latitude, 2 lowest longitude, 3 highest
     * longitude, 4 smallest absolute longitude. They only widen as customers are added; clear() is
     * the only reset.
     */
    private IDestinationData[] ultimatePoints = new IDestinationData[5];
    private Point[] farthestPoints;
    private double cargoDistance; //Total cargo including in & out to site
    private boolean centerChanged;
    private Map<SupplierData, Double> suppliersWeights = null;
    //Initialized in +maxDistFromCenterToPoints()
    private IFacilityData farthestFacility;
    //Initialized in + minDistFromCenterToPoints()
    private IFacilityData closestFacility;
    private double farthestFacilityDistance;
    private double closestFacilityDistance;

    private Cluster() {
        fpKeys = new ArrayList<>();
        suppliersByProduct = new HashMap<>();
        suppliers = new ArrayList<>();
        // Calling setChanged in the shared constructor starts the distance caches at -1. Left at
        // the default 0, they would read as already computed.
        setChanged();
    }

    public Cluster(Point center, KMeansIterative KMeansIterative) {
        this();
        this.center = center;
        this.kMeans = KMeansIterative;
    }

    /**
     * Cluster for initial seeding
     */
    public Cluster(List<FacilityProductKey<IDestinationData>> facilityProductKeys, KMeansIterative KMeansIterative) {
        this();
        this.kMeans = KMeansIterative;
        for (FacilityProductKey<IDestinationData> kd: facilityProductKeys) {
            add(kd);
        }
    }

    /**
     * Add customer
     * @param fpKey Customer
     */
    void add(FacilityProductKey<IDestinationData> fpKey) {
        // A key already present is ignored, so caches and extremes stay as they were.
        if(getFpKeys().contains(fpKey)) {
            return;
        }
        setChanged();
        getFpKeys().add(fpKey);
        IDestinationData customer = fpKey.getFacility();
        if(ultimatePoints[0] == null || customer.getLocation().getLatitude() < ultimatePoints[0].getLocation().getLatitude()) {
            ultimatePoints[0] = customer;
        }
        if(ultimatePoints[1] == null || customer.getLocation().getLatitude() > ultimatePoints[1].getLocation().getLatitude()) {
            ultimatePoints[1] = customer;
        }
        if(ultimatePoints[2] == null || customer.getLocation().getLongitude() < ultimatePoints[2].getLocation().getLongitude() ) {
            ultimatePoints[2] = customer;
        }
        if(ultimatePoints[3] == null || customer.getLocation().getLongitude() > ultimatePoints[3].getLocation().getLongitude() ) {
            ultimatePoints[3] = customer;
        }

        if(ultimatePoints[4] == null || Math.abs(customer.getLocation().getLongitude())  < Math.abs(ultimatePoints[4].getLocation().getLongitude())) {
            ultimatePoints[4] = customer;
        }

    }

    /**
     *
     * @return Number of customers in this cluster.
     */
    int size() {
        return fpKeys.size();
    }

    /**
     * Remove all customers
     */
    void clear() {
        setChanged();
        getFpKeys().clear();
        //Clear maps
        suppliersByProduct = new HashMap<>();
        suppliers = new ArrayList<>();
        // Fresh extremes let later adds rebuild them from scratch.
        ultimatePoints = new IDestinationData[5];
    }

    /**
     * Finds the two ultimate points that are farthest apart, with distances weighted by facility weights.
     * The result is cached until the cluster changes.
     *
     * @return the two farthest ultimate points
     */
    Point[] farthestUltPoints() {
        if(farthestPoints == null) {
            farthestPoints = new Point[2];
            double maxDistance = 0;
            for (int i = 0; i < ultimatePoints.length; i++) {
                IFacilityData cd1 = ultimatePoints[i];
                for (int j = i+1; j < ultimatePoints.length; j++) {
                    IFacilityData cd2 = ultimatePoints[j];
                    double dist = DistanceUtils.distance(cd1, cd2, DEFAULT_DIST_TYPE);
                    // Each pair's distance is scaled by the product of both facility weights.
                    // Every ultimate point needs an entry in facilityWeights, or the unboxing
                    // throws. If no pair scores above 0, both slots stay null.
                    dist *= kMeans.facilityWeights.get(cd1) * kMeans.facilityWeights.get(cd2);
                    if(dist > maxDistance) {
                        farthestPoints[0] = new Point(cd1);
                        farthestPoints[1] = new Point(cd2);
                        maxDistance = dist;
                    }
                }
            }
        }
        return farthestPoints;
    }

    Point[] newCentersFoxMinMax() {
        if(size() == 0) {
            return null;
        }
        EuclideanCenter ec = new EuclideanCenter(false);
        List<FacilityProductKey<IDestinationData>> facilities1 = new ArrayList<>(), facilities2 =  new ArrayList<>();
        // The seeds are split along whichever axis, latitude or longitude, has the wider spread of
        // extremes.
        boolean ultLatPointsAreFarther = DistanceUtils.distance(ultimatePoints[0], ultimatePoints[1]) > DistanceUtils.distance(ultimatePoints[2], ultimatePoints[3]);
        IDestinationData facilities[] = new IDestinationData[]{ultimatePoints[0], ultimatePoints[1], ultimatePoints[2], ultimatePoints[3]};

        // The signum of the difference maps it to -1, 0 or 1, so small fractional gaps are not cut
        // to 0 by the int cast.
        Arrays.sort(facilities, (o1, o2) -> ultLatPointsAreFarther ?
                (int) Math.signum(o1.getLocation().getLatitude() - o2.getLocation().getLatitude()) :
                (int) Math.signum(o1.getLocation().getLongitude() - o2.getLocation().getLongitude())
        );
        facilities1.add(new FacilityProductKey<>(facilities[0], null, null));
        facilities1.add(new FacilityProductKey<>(facilities[1], null, null));
        facilities1.add(new FacilityProductKey<>(facilities[2], null, null));

        // The two seed groups share the two middle extremes. For sorted points a, b, c, d they are
        // {a, b, c} and {b, c, d}.
        facilities2.add(new FacilityProductKey<>(facilities[1], null, null));
        facilities2.add(new FacilityProductKey<>(facilities[2], null, null));
        facilities2.add(new FacilityProductKey<>(facilities[3], null, null));
        Cluster c1 = new Cluster(facilities1, kMeans);
        Cluster c2 = new Cluster(facilities2, kMeans);
        return new Point[] {ec.getCenter(c1), ec.getCenter(c2)};
    }

    /**
     *
     * @return the total cargo distance of customers and suppliers to the center.
     * The cargoDistance is cached
     */
    double totalCargoDistance() {
        if(center == null) {
            // With no center yet the cost is infinite, so a cluster without a center never looks
            // cheaper than one with a center.
            return Double.POSITIVE_INFINITY;
        }
        // Example: customers 10 and 20 away with demands 3 and 1 give 30 + 20 = 50, before the
        // supplier terms are added. Every key needs an entry in totalDemandByProduct.
        if(cargoDistance == -1) {
            cargoDistance = 0.0;
            int nPoints = getFpKeys().size();
            for (int i = 0; i < nPoints; i++) {
                IFacilityData cd = getFpKeys().get(i).getFacility();
                cargoDistance += DistanceUtils.distance(cd, center) * kMeans.totalDemandByProduct.get(getFpKeys().get(i));
            }

            //Every supplier adds its distance weighted by the demand it supplies
            cargoDistance += suppliers.stream().mapToDouble(s -> DistanceUtils.distance(s, center) * getSupplierWeight(s)).sum();

        }
        return cargoDistance;
    }

    /**
     * Find the central location for this cluster using a strategy
     * @return New center or null if size == 0
     */
    public Point findCenter(ICenterCalculator centerCalculator) {
        // A fixed center site pins the center, so it is never recomputed. Otherwise it is
        // recomputed only after setChanged, and the checks below run from the cheapest special
        // case to the general strategy.
        if(getCenterSite() == null && centerChanged) {
            centerChanged = false;
            if (getFpKeys().isEmpty()) {
                center = null;
            } else if(allFacilitiesAreInSamePoint() && suppliersByProduct.isEmpty()){
                center = new Point(getFpKeys().get(0).getFacility());
            } else if (twoPointsEqualDemand() || singlePointSupplierNoDiscount()) {
                EuclideanCenter ec = new EuclideanCenter(true);
                center = ec.getCenter(this);
            } else {
                center = centerCalculator.getCenter(this);
            }
        }
        return center;
    }

    private boolean singlePointSupplierNoDiscount() {
        // A coefficient above 0.99999 is taken as exactly 1, which leaves for tolerance.
        return size() == 1 && !suppliers.isEmpty() && kMeans.toSitesTranspCoeff > 0.99999;
    }

    /**
     * @param sd The supplier
     * @return The weight of the supplier in the cluster, i.e. the sum of the demands of products located in cluster and with supplier S as source supplier,
     * multiplied by the transport coefficient to sites
     */
    protected double getSupplierWeight(SupplierData sd) {
        // Weights are cached per supplier until setChanged drops the whole map.
        if(suppliersWeights == null || !suppliersWeights.containsKey(sd)) {
            if(suppliersWeights == null) {
                suppliersWeights = new HashMap<>();
            }
            double weight = 0.0;
            //Products whose sources - in cluster - is S
            Set<Product> products = suppliersByProduct.keySet().stream().filter(s -> suppliersByProduct.get(s).equals(sd)).collect(Collectors.toSet());
            List<FacilityProductKey<IDestinationData>> fpkWithProducts = getFpKeys().stream().filter(c -> products.contains(c.getProduct())).collect(Collectors.toList());
            weight += fpkWithProducts.stream().mapToDouble(f -> kMeans.totalDemandByProduct.getOrDefault(f, 0.0)).sum() * kMeans.toSitesTranspCoeff;
            suppliersWeights.put(sd, weight);
        }
        return suppliersWeights.get(sd);
    }


    /**
     * Farthest point in this cluster from a point
     * @param p The point
     * @return The farthest point
     */
    Point farthestPointFrom(Point p) {
        // An empty cluster throws NoSuchElementException, and so does maxDistToClusterPoints.
        return new Point(getFpKeys().stream().max(Comparator.comparing(cd -> DistanceUtils.distance(cd.getFacility(), p, DEFAULT_DIST_TYPE))).orElseThrow().getFacility());
    }

    /**
     * Next point in descending distance from a point that lies at least 100 away from the farthest point
     * @param p The point
     * @return The point found, or null if there is none
     */
    Point secondFarthestPointFrom(Point p) {
        // The distance is negated, so the sort runs in descending order.
        Iterator<FacilityProductKey<IDestinationData>> customersDataDescendDistIter = getFpKeys().stream().sorted(Comparator.comparing(cd -> -DistanceUtils.distance(cd.getFacility(), p, DEFAULT_DIST_TYPE))).iterator();
        try {
            Point farthest = new Point(customersDataDescendDistIter.next().getFacility()), second = new Point(customersDataDescendDistIter.next().getFacility());
            while(DistanceUtils.distance(farthest, second, DEFAULT_DIST_TYPE) < 100) {
                second = new Point(customersDataDescendDistIter.next().getFacility());
            }
            return second;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * @param p A  point
     * @return The the distance between the point and the farthest point in this cluster
     */
    double maxDistToClusterPoints(Point p) {
        return DistanceUtils.distance(p, farthestPointFrom(p), DEFAULT_DIST_TYPE);
    }

    /**
     * Farthest facility from the center in this cluster
     * @return farthestDest
     */
    IFacilityData farthestPointFromCenter() {
        if(farthestFacility == null) {
            FacilityProductKey<IDestinationData> ifd = getFpKeys().stream().max(Comparator.comparing(cd -> DistanceUtils.distance(cd.getFacility(), center, DEFAULT_DIST_TYPE))).orElse(null);
            if(ifd  == null) {
                return null;
            }
            farthestFacility = ifd.getFacility();
        }
        return farthestFacility;
    }

    /**
     * Distance between the center and the farthest point in this cluster
     * @return the cached distance
     */
    double maxDistFromCenterToPoints() {
        // An empty cluster returns 0 even with no center, while a missing center otherwise gives
        // infinity. Neither case is cached.
        if(size() == 0) {
            return 0;
        }
        if(farthestFacilityDistance == -1) {
            IFacilityData farDest = farthestPointFromCenter();
            if (center == null || farDest == null) {
                return Double.POSITIVE_INFINITY;
            }
            farthestFacilityDistance = DistanceUtils.distance(farDest, center, DEFAULT_DIST_TYPE);
        }
        return farthestFacilityDistance;
    }

    /**
     * Closest facility to the center in this cluster
     * @return the closest facility
     */
    IFacilityData closestPointToCenter() {
        if(closestFacility == null) {
            FacilityProductKey<IDestinationData> ifd = getFpKeys().stream().min(Comparator.comparing(cd -> DistanceUtils.distance(cd.getFacility(), center, DEFAULT_DIST_TYPE))).orElse(null);
            if(ifd  == null) {
                return null;
            }
            closestFacility = ifd.getFacility();
        }
        return closestFacility;
    }

    /**
     * Distance betwen the center and the closest points in this cluster
     * @return the cached distance
     */
    double minDistFromCenterToPoints() {
        // There is no size check here. An empty cluster reaches the null from closestPointToCenter
        // and returns infinity.
        if(closestFacilityDistance == -1) {
            IFacilityData closestDest = closestPointToCenter();
            if (center == null || closestDest == null) {
                return Double.POSITIVE_INFINITY;
            }
            closestFacilityDistance = DistanceUtils.distance(closestDest, center, DEFAULT_DIST_TYPE);
        }
        return closestFacilityDistance;
    }

    boolean allFacilitiesAreInSamePoint() {
        if (getFpKeys().size() <= 1) {
            return true;
        }
        Iterator<FacilityProductKey<IDestinationData>> it = getFpKeys().iterator();
        Point p1 = new Point(it.next().getFacility());
        while (it.hasNext()) {
            if (!p1.equals(new Point(it.next().getFacility()))) {
                return false;
            }
        }
        // With several keys, the points only count as one location if every supplier also sits
        // there.
        return suppliersByProduct.values().stream().allMatch(s->p1.equals(new Point(s)));
    }
    /**
     * @return True if It has two customers with equal demand and no suppliers
     */
    private boolean twoPointsEqualDemand(){
        if(getFpKeys().size() == 2 && suppliers.isEmpty()) {
            // A two-customer cluster counts as equal demand when the demands are within 0.00001 of
            // each other.
            double demand = kMeans.totalDemandByProduct.get(getFpKeys().get(0));
            for(FacilityProductKey<IDestinationData> destinationData: getFpKeys()) {
                if(Math.abs(demand - kMeans.totalDemandByProduct.get(destinationData)) > 0.00001) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
        clearCenterCaches();
    }

    @Override
    public String toString() {
        if (center == null) {
            return "n customers= " + getFpKeys().size();
        }
        // Calling closestPointToCenter and minDistFromCenterToPoints fills their caches as a side
        // effect.
        return "(" + this.center + ") - (" + closestPointToCenter() + ") = " + minDistFromCenterToPoints() + "; " +
                "n customers= " + getFpKeys().size();
    }

    /**
     * Set source of product
     */
    public void setSource(Product product, SupplierData supplier) {
        setChanged();
        suppliersByProduct.put(product, supplier);
        if(!suppliers.contains(supplier)) {
            suppliers.add(supplier);
        }
    }

    public void setSuppliersByProduct(Map<Product, SupplierData> suppliersByProduct) {
        setChanged();

        // The given map is kept by reference, and the supplier list is rebuilt from its values.
        this.suppliersByProduct = suppliersByProduct;
        suppliers.clear();
        suppliers.addAll(suppliersByProduct.values().stream().distinct().collect(Collectors.toList()));
    }

    public Map<Product, SupplierData> getSuppliersByProduct() {
        return suppliersByProduct;
    }

    public Map<IFacilityData, Double> getAggregatedDemand() {
        return kMeans.facilityWeights;
    }

    public Map<FacilityProductKey<IDestinationData>, Double> getAggregatedDemandByProduct() {return kMeans.totalDemandByProduct;}

    public double getMaxDistDCToCustomerRequire() {
        return kMeans.maxDistance;
    }

    /**
     *
     * @return a list containing suppliers of the products located in the center
     */
    public List<SupplierData> getSuppliers() {
        return suppliers;
    }

    /**
     * Clear all supplier references(products sources)
     */
    public void clearSources() {
        suppliers = new ArrayList<>();
        suppliersByProduct = new HashMap<>();
        setChanged();
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
        setChanged();
    }

    public SiteData getCenterSite() {
        return centerSite;
    }

    public void setCenterSite(SiteData centerSite) {
        this.centerSite = centerSite;
        //Si centerSite es dato y no cálculo
        center = new Point(centerSite);
        setChanged();
    }

    public AProduct getProducts() {
        return products;
    }

    public void setProducts(AProduct products) {
        this.products = products;
        setChanged();
    }

    /**
     * This returns the live list that add and clear change.
     */
    public List<FacilityProductKey<IDestinationData>> getFpKeys() {
        return fpKeys;
    }


    /**
     * Every cached value is reset here: the distances to -1, which their getters treat as "not
     * computed", and the lookups to null. Any mutator that skips this call leaves stale results
     * behind.
     */
    public void setChanged()   {
        farthestPoints = null;
        centerChanged = true;
        suppliersWeights = null;
        clearCenterCaches();
    }

    /** Resets the values computed from the center. */
    private void clearCenterCaches() {
        cargoDistance = -1;
        farthestFacility = null;
        closestFacility = null;
        farthestFacilityDistance = -1;
        closestFacilityDistance = -1;
    }
}
