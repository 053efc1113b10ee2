/*
 * Pairs the basic run configuration fields with the list of dashboard pages to display.
 */
package com.garlania.service.api.experiment;

import java.util.List;

public class ApiRCDashboard extends ApiBasicRunConfiguration {
  public List<ApiDashboardPage> dashboardPages;
}
