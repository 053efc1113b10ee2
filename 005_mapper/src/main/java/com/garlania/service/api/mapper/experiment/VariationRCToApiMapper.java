/*
 * ModelMapper property map that copies the replication switch and count onto the API variation run
 * configuration.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.service.api.experiment.ApiVariationRC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class VariationRCToApiMapper extends PropertyMap<VariationExperimentData, ApiVariationRC> {

	@Override
	protected void configure() {
		map(this.source.isEnableReplications(), destination.enableReplications);
		// The thread count uses the plain-object converter, while the replication fields around it
		// are copied directly.
		using(ApiModelMapper.PLAIN_OBJECT_CONVERTER)
				.map(this.source.getParallelThreadsNumber(), destination.parallelThreadsNumber);
		map(this.source.getReplicationsNumber(), destination.replicationsNumber);

		// The variation list goes through the dedicated variation converter, so its API shape
		// follows that converter rather than a field-by-field copy.
		using(ApiModelMapper.VARIATION_CONVERTER)
				.map(this.source.getVariations(), destination.variations);
	}
}
