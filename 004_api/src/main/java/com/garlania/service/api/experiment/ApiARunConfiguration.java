/*
 * Abstract base for run configurations that carry a time span and unit choices: start and end
 * kinds and periods, explicit start and stop timestamps, pre- and post-processor selections, and
 * units for finances, distance, time and product. Apart from the two timestamps, each choice is an
 * id-name object.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

import java.time.LocalDateTime;

public abstract class ApiARunConfiguration extends ApiBasicRunConfiguration {
  public ApiIdNameObject timeTypeStart;
  public ApiIdNameObject timeTypeEnd;
  public ApiIdNameObject startPeriod;
  public ApiIdNameObject endPeriod;
  public LocalDateTime startDate;
  public LocalDateTime stopDate;
  public ApiIdNameObject preProcessor;
  public ApiIdNameObject postProcessor;
  public ApiIdNameObject financesUnit;
  public ApiIdNameObject distanceUnit;
  public ApiIdNameObject timeUnit;
  public ApiIdNameObject productUnit;
}
