/*
 * Run configuration that lists the scenario ids to compare, with a replications flag and count and
 * a thread-count selection.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

public class ApiComparisonRC extends ApiARunConfiguration {
   public List<Long> selectedScenarioIdList;
   public boolean enableReplications;
   public int replicationsNumber;
   public ApiIdNameObject parallelThreadsNumber;
}
