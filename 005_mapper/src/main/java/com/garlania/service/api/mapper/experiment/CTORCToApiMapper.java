/*
 * ModelMapper property map that copies the capacitated transport optimization settings (minimum
 * load ratio, shipments per period and the time-window flag) onto the API run configuration.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.service.api.experiment.ApiCTORC;

import org.modelmapper.PropertyMap;

public class CTORCToApiMapper extends PropertyMap<CapacitatedTransportOptimizationExperimentData, ApiCTORC> {
    @Override
    protected void configure() {
        map(source.getMinLoadRatio(), destination.minLoadRatio);
        map(source.getShipmentsPerPeriod(), destination.shipmentsPerPeriod);
        map(source.isUseTimeWindows(), destination.useTimeWindows);

    }
}
