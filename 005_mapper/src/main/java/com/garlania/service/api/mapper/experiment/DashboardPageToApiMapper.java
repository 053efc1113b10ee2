/*
 * ModelMapper property map that copies a dashboard page's id, type and charts onto the API page,
 * and maps pageName onto the differently named name field.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.service.api.experiment.ApiDashboardPage;

import org.modelmapper.PropertyMap;

public class DashboardPageToApiMapper extends PropertyMap<DashboardPage, ApiDashboardPage> {

    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        map(source.getType(), destination.type);
        map(source.getPageName(), destination.name);
        map(source.getCharts(), destination.charts);
    }

}
