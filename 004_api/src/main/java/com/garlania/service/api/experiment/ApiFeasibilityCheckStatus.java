/*
 * Outcomes of a feasibility check, including not yet conducted, interrupted and no solution.
 */
package com.garlania.service.api.experiment;

public enum ApiFeasibilityCheckStatus {
  NOT_CONDUCTED, OK, INFEASIBLE, ERROR, INTERRUPTED, NO_SOLUTION
}
