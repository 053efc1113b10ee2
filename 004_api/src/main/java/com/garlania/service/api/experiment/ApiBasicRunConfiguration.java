/*
 * Fields shared by the run configuration classes in this package: identity, experiment type, name,
 * state and validation status, progress reporting through step, speed, progress, model time and
 * route progress, the owning scenario and project, and feasibility check results. The boxed speed,
 * progress and animationModelId fields can be null, unlike the primitive ids.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.service.api.map.ApiRoutesProgressEntry;
import com.garlania.service.api.run.ApiGenericState;

public class ApiBasicRunConfiguration {
  public long id;
  public ExperimentType type;
  public String name;
  public ApiGenericState status;
  public ApiValidationStatus validationStatus;
  public String runStatus;
  public long scenarioId;
  public String step;
  public Double speed;
  public Double progress;
  public String modelTime;
  public ApiRoutesProgressEntry routesProgress;
  public long projectId;
  public ApiFeasibilityCheckStatus feasibleCheckStatus;
  public boolean isFeasibleCheckDataAvailable;
  public Long animationModelId;
}
