/*
 * Describes one dashboard page by id, page type and name, with the list of charts shown on it.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.statistics.dashboard.PageType;

import java.util.List;

public class ApiDashboardPage {
  public long id;
  public PageType type;
  public String name;
  public List<ApiChart> charts;
}
