/*
 * Adds shared numeric, flag and icon settings to the common run configuration, and is the base
 * that ApiGfaRunConfiguration and ApiGfaWithRoadsRunConfiguration extend.
 */
package com.garlania.service.api.experiment;

public class ApiAGFARunConfiguration extends ApiARunConfiguration {
  public int nSitesConstr;
  public boolean sourcingPriority;
  public double toSiteTranspCoeff;
  public int statsDistanceStep;
  public double latLonOffset;
  public String newSiteIcon;
  public int maxIterations;
  public int maxHeatLength;
  public double divider;
}
