/*
 * Two settings, stored by GFAWithRoadsData under their names, for when cluster optimization runs
 * relative to defining sites.
 */
package com.garlania.data.experiment.gfa;

public enum ClusteringMode {
	OPTIMIZE_AFTER_DEFINING_SITES, OPTIMIZE_WHILE_DEFINING_SITES;
}
