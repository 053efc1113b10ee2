/*
 * ModelMapper property map that copies the maximum distance and the minimize-sites flag from GFA
 * experiment data onto the API run configuration.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.service.api.experiment.ApiGfaRunConfiguration;

import org.modelmapper.PropertyMap;

public class GFARCToApiMapper extends PropertyMap<GFAData, ApiGfaRunConfiguration> {
	
	@Override
	protected void configure() {
		map(this.source.getMaxDist(), destination.maxDist);
		map(this.source.isMinimizeSitesNumber(), destination.minimizeSitesNumber);
	}
}
