/*
 * Converts chart types in both directions between the stored enum and the API enum, passing null
 * through as null and throwing UnimplementedException for any unmapped value.
 */
package com.garlania.service.services;

import com.garlania.data.statistics.ChartType;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.exception.ManagerException;

class ChartDataServiceMappings {
  

  static ApiChartType to(final ChartType chartType) {
    
    if (chartType == null) {
      return null;
    }
    
    switch (chartType) {
      // Both table kinds map to the API TABLE, and from maps TABLE back to TABLE only, so
      // CUSTOM_TABLE does not survive a round trip.
      case TABLE:
      case CUSTOM_TABLE:
        return ApiChartType.TABLE;
      case LINE:
        return ApiChartType.LINE;
      case BARCHART:
        return ApiChartType.BAR;
      case HISTORGAM_CHART:
        return ApiChartType.HISTOGRAM;
      case BMWLineChart:
        return ApiChartType.BMW_LINE;
      default:
        // AKA if new types arrive
        throw new ManagerException.UnimplementedException("Unknown chart type: " + chartType);
    }
  }

  static ChartType from(final ApiChartType chartType) {
    
    if (chartType == null) {
      return null;
    }
    
    switch (chartType) {
      case TABLE:
        return ChartType.TABLE;
      case LINE:
        return ChartType.LINE;
      case BAR:
        return ChartType.BARCHART;
      case HISTOGRAM:
        return ChartType.HISTORGAM_CHART;
      case BMW_LINE:
        return ChartType.BMWLineChart;
      default:
        throw new ManagerException.UnimplementedException("Unknown chart type: " + chartType);
    }
  }



  private ChartDataServiceMappings() {}
}
