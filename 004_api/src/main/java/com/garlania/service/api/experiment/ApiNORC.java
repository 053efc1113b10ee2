/*
 * Run configuration with search and demand variation choices and solver settings: number of best
 * solutions, time limit, MIP gap, big-M choice, thread count and a flag to ignore not-real routes.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiNORC extends ApiARunConfiguration {
  public ApiIdNameObject searchType;
  public ApiIdNameObject demandVariationType;
  public int nBest;
  public double timeLimit;
  public double mipGap;
  public ApiIdNameObject useBigM;
  public ApiIdNameObject parallelThreadsNumber;
  public boolean ignoreNotRealRoutes;
}
