/*
 * Run configuration with a calculation mode, result selection and period, search and demand
 * variation choices, a second set of finance, distance and product units named for the no-result
 * case, and solver settings: number of best solutions, time limit, MIP gap, big-M choice, thread
 * count and a flag to ignore not-real routes.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameDataObject;
import com.garlania.service.api.ApiIdNameObject;

public class ApiCostToServeRc extends ApiARunConfiguration {
  public ApiIdNameDataObject calculationMode;
  public ApiIdNameObject resultForCalc;
  public ApiIdNameObject resultPeriod;
  public ApiIdNameObject searchType;
  public ApiIdNameObject demandVariationType;
  public ApiIdNameObject financesUnitForCtsNoResult;
  public ApiIdNameObject distanceUnitForCtsNoResult;
  public ApiIdNameObject productUnitForCtsNoResult;
  public int nBest;
  public double timeLimit;
  public double mipGap;
  public ApiIdNameObject useBigM;
  public ApiIdNameObject parallelThreadsNumber;
  public boolean ignoreNotRealRoutes;
}
