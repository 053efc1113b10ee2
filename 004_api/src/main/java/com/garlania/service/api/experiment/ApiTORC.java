/*
 * Run configuration with segment and returning distance caps, which may be null, a route customer
 * limit, a time limit in seconds, vehicle types and MIP gap; ApiCTORC extends it.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

public class ApiTORC extends ApiARunConfiguration {
  public Double maxSegmentDistance;
  public int maxRouteCustomers;
  public Double maxReturningDistance;
  public int timeLimitSec;
  public List<ApiIdNameObject> vehicleTypes;
  public double mipGap;
}
