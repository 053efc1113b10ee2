/*
 * Adds a maximum distance and a flag to minimize the number of sites.
 */
package com.garlania.service.api.experiment;

public class ApiGfaRunConfiguration extends ApiAGFARunConfiguration {
  public double maxDist;
  public boolean minimizeSitesNumber;
}
