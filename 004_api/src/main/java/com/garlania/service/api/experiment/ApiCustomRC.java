/*
 * Run configuration whose only addition is a selected custom type.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;

public class ApiCustomRC extends ApiARunConfiguration {
  public ApiIdNameObject customType;
}
