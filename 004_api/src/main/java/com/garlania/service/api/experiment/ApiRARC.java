/*
 * Run configuration with a replication count, a thread-count selection, failure and recovery
 * service levels and a selected target statistic.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiRARC extends ApiARunConfiguration {
  public int replicationsNumber;
  public ApiIdNameObject parallelThreadsNumber;
  public double failureServiceLevel;
  public double recoveryServiceLevel;
  public ApiIdNameObject targetStatName;
}
