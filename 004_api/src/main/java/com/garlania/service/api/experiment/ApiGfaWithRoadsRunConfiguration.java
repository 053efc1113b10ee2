/*
 * Adds a minimum population, a flag to ignore not-real routes, a time limit, a clustering mode and
 * a clusterMaxPotentialNodes limit.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiGfaWithRoadsRunConfiguration extends ApiAGFARunConfiguration {
  public int minPopulation;
  public boolean ignoreNotRealRoutes;
  public double timeLimit;
  public ApiIdNameObject clusteringMode;
  public int clusterMaxPotentialNodes;
}
