/*
 * Simulation run configuration with a seed string and a routes precision value together with its
 * unit.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiSimulationRunConfiguration extends ApiARunConfiguration {
  public String seed;
  public double routesPrecision;
  public ApiIdNameObject routesPrecisionUnit;
}
