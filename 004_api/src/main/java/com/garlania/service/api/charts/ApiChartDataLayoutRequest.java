/*
 * Request body that maps Long keys to chart layout rectangles.
 */
package com.garlania.service.api.charts;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class ApiChartDataLayoutRequest {

    public Map<Long, ApiChartLayoutData> layout;
}
