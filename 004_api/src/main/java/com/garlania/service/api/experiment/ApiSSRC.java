/*
 * Run configuration with a replication count, a thread-count selection and an integer service
 * level.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiSSRC extends ApiARunConfiguration {
  public int replicationsNumber;
  public ApiIdNameObject parallelThreadsNumber;
  public int serviceLevel;
}
