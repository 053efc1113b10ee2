/*
 * Reports map progress as a current count out of a total, with a status.
 */
package com.garlania.service.api.map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ApiMapStatusResponse {
  private int current;
  private int total;
  private MapStatusType status;
}
