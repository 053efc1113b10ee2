/*
 * ModelMapper property map from chart data to the API chart that copies id and name and sends the
 * chart type as the type field.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.statistics.ChartData;
import com.garlania.service.api.experiment.ApiChart;

import org.modelmapper.PropertyMap;

public class ChartToApiMapper extends PropertyMap<ChartData, ApiChart> {
    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        map(source.getChartType(), destination.type);
        map(source.getName(), destination.name);
    }
}
