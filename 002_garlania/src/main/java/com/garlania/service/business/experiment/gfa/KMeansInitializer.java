/*
 * Derives starting cluster points from a demand heat map. The constructor builds a DemandMap from
 * aggregated demand, suppliers and existing sites. getHeatPoints asks that map for its heat points
 * on the first call and caches the list. modifyHeatMap reduces the grid to isolated local maxima
 * using checkClosest and processExtremum, and appends them to heatPoints.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.service.business.experiment.Point;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class KMeansInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(KMeansInitializer.class);

    /**
     * Null until getHeatPoints first fills it.
     */
    private List<Point> heatPoints;
    private final DemandMap demandMap;

    public KMeansInitializer(Map<? extends IFacilityData, Double> aggrDemand,
                             List<SupplierData> suppliers, List<SiteData> existingSites, double divider, int maxHeatLength, int nSitesConstr) {
        demandMap = new DemandMap(aggrDemand, suppliers, existingSites, false, divider, maxHeatLength, nSitesConstr);
    }

    private void modifyHeatMap() {
        double[][] heatMap = demandMap.getDemandMap();
        // Each pass picks the hottest cell that still has a nonzero neighbour and collapses its
        // region to a single maximum. The loop ends once every nonzero cell is isolated, because
        // processExtremum leaves the surviving cell with no nonzero neighbours.
        while (true) {
            double maxHit = 0.0;
            int maxX = -1, maxY = -1;
            for (int x = 0; x < heatMap.length; x++) {
                for (int y = 0; y < heatMap[x].length; y++) {
                    if (heatMap[x][y] > maxHit && checkClosest(heatMap, x, y)) {
                        maxHit = heatMap[x][y];
                        maxX = x;
                        maxY = y;
                    }
                }
            }
            if (maxX == -1 || maxY == -1)
                break;
            processExtremum(heatMap, maxX, maxY);
        }

        // Each remaining nonzero cell becomes one point, at the latitude of its row index and the
        // longitude of its column index.
        int nExtremes = 0;
        for (int x = 0; x < heatMap.length; x++) {
            for (int y = 0; y < heatMap[x].length; y++) {
                if (heatMap[x][y] > 0) {
                    heatPoints.add(new Point(demandMap.lat(x), demandMap.lon(y)));
                    nExtremes++;
                }
            }
        }
        LOGGER.debug("N extremes: {}", nExtremes);
    }

    /**
     * Returns true if any of the up to eight surrounding cells is nonzero. Both axes are bounded
     * by getMapSize, so the grid is treated as square.
     */
    private boolean checkClosest(double[][] hitMap, int x, int y) {
        for (int i = x - 1; i <= x + 1; i++) {
            for (int j = y - 1; j <= y + 1; j++) {
                if ((j != y || i != x) && i >= 0 && i <= demandMap.getMapSize() - 1 && j >= 0 && j <= demandMap.getMapSize() - 1) {
                    if (hitMap[i][j] != 0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Flood-fills the 8-connected region of nonzero cells around (i, j), zeroes all of it and
     * writes the region's largest heat back at that cell's position. For example, a row of 1, 3, 2
     * surrounded by zeros becomes 0, 3, 0.
     */
    private void processExtremum(double[][] heatMap, int i, int j) {
        double maxH = heatMap[i][j];
        Set<java.awt.Point> toNull = new HashSet<>();

        Set<java.awt.Point> toCheck = new HashSet<>();
        toCheck.add(new java.awt.Point(i, j));

        int maxX = i, maxY = j;
        while (toCheck.size() > 0) {
            Iterator<java.awt.Point> it = toCheck.iterator();
            java.awt.Point p = it.next();
            it.remove();
            for (int x = p.x - 1; x <= p.x + 1; x++) {
                for (int y = p.y - 1; y <= p.y + 1; y++) {
                    if (x >= 0 && x <= demandMap.getMapSize()-1 && y >= 0 && y <= demandMap.getMapSize()-1) {
                        java.awt.Point newP = new java.awt.Point(x, y);
                        double heat = heatMap[x][y];
                        // toNull also acts as the visited set, so each cell is queued only once.
                        // The start cell itself is added when its own position is scanned.
                        if (!toNull.contains(newP) && heat != 0) {
                            if (heat > maxH) {
                                maxH = heat;
                                maxX = x;
                                maxY = y;
                            }
                            toCheck.add(newP);
                            toNull.add(newP);
                        }
                    }
                }
            }
        }

        for (java.awt.Point p : toNull) {
            heatMap[p.x][p.y] = 0.0;
        }

        heatMap[maxX][maxY] = maxH;
    }

    public List<Point> getHeatPoints() {
        if (heatPoints == null) {
        	heatPoints = demandMap.getHeatPoints();
        }
        
        return heatPoints;
    }
}
