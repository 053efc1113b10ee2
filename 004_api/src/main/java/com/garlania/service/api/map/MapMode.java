/*
 * Map display modes, with a membership test.
 */
package com.garlania.service.api.map;

import java.util.Arrays;

public enum MapMode {
  SCENARIO_DATA,
  MILK_RUNS,
  MILK_RUNS_ALL;

  /**
   * Returns true if this constant is among the arguments, and false when no modes are given.
   */
  public boolean isOneOf(MapMode... modes) {
    return Arrays.stream(modes).anyMatch(t -> t == this);
  }
}
