/*
 * Shared keys for the statistics, value and unit columns, each paired with its display name from
 * Messages. The private constructor keeps the class to constants only.
 */
package com.garlania.service.services;

import com.garlania.data.resource.Messages;

public class ChartServiceColumnKeys {

  public static final String KEY_STATISTICS = "statistics";
  public static final String KEY_STATISTICS_DISPLAY_NAME = Messages.ChartService_Statistics;
  public static final String KEY_VALUE = "value";
  public static final String KEY_VALUE_DISPLAY_NAME = Messages.ChartService_Value;
  public static final String KEY_UNIT = "unit";
  public static final String KEY_UNIT_DISPLAY_NAME = Messages.ChartService_Unit;

  private ChartServiceColumnKeys() {
  }
}
