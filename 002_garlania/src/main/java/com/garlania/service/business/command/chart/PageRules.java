/*
 * Finds the first dashboard page, in page order, whose name matches an earlier page's name and
 * returns that name, or null when all names differ; for pages A, B, A it returns A.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;

import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

class PageRules {

  @Nullable
  static String firstDuplicate(DashboardData dashboardData) {
    HashSet<String> names = new HashSet<>();
    for (DashboardPage page : dashboardData.getPages()) {
      if (names.contains(page.getPageName())) {
        return page.getPageName();
      } else {
        names.add(page.getPageName());
      }
    }
    return null;
  }

  private PageRules() {}
}
