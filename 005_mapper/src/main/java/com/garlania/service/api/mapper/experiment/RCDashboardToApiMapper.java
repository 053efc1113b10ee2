/*
 * ModelMapper property map that exposes an experiment's dashboard pages on the API dashboard,
 * reaching them through the data's dashboard data object.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.api.experiment.ApiRCDashboard;

import org.modelmapper.PropertyMap;

public class RCDashboardToApiMapper extends PropertyMap<IExperimentData, ApiRCDashboard> {

    @Override
    protected void configure() {
        map(source.getDashboardData().getPages(), destination.dashboardPages);
    }
}
