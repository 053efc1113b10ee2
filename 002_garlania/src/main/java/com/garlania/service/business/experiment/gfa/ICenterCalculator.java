/*
 * Strategy for computing a single center point of a cluster.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.service.business.experiment.Point;

public interface ICenterCalculator {
	public Point getCenter(Cluster cluster);
}
