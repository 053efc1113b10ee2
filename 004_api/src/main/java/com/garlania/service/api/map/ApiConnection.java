/*
 * Serializes a connection as only its bare nested float array, through @JsonValue.
 */
package com.garlania.service.api.map;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ApiConnection {
  @JsonValue
  public float[][] points;
}
