/*
 * Identifies one chart by id, chart type and display name for a dashboard page.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.statistics.ChartType;

public class ApiChart {
  public long id;
  public ChartType type;
  public String name;
}
