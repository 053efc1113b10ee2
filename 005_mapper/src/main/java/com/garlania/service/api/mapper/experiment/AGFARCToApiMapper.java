/*
 * ModelMapper property map that copies run settings from AGFA data onto the public fields of the
 * API run configuration, one explicit pair per setting.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.service.api.experiment.ApiAGFARunConfiguration;

import org.modelmapper.PropertyMap;

public class AGFARCToApiMapper extends PropertyMap<AGFAData, ApiAGFARunConfiguration> {
    @Override
    protected void configure() {
        map(source.isSourcingPriority(), destination.sourcingPriority);
        map(source.getToSiteTranspCoeff(), destination.toSiteTranspCoeff);
        map(source.getStatsDistanceStep(), destination.statsDistanceStep);
        map(source.getLatLonOffset(), destination.latLonOffset);
        // The icon is sent as its id only; ModelMapper records this chained getter as a source
        // path when the map is configured.
        map(source.getNewSiteIcon().getId(), destination.newSiteIcon);
        map(source.getNSitesConstr(), destination.nSitesConstr);
        map(source.getMaxIterations(), destination.maxIterations);
        map(source.getMaxHeatLength(), destination.maxHeatLength);
        map(source.getDivider(), destination.divider);


    }
}
