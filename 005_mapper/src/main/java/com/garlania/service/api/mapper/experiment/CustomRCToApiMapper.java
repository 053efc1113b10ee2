/*
 * ModelMapper property map that fills the API custom run configuration's customType from the
 * experiment data, sending the value through the shared custom-type converter instead of copying
 * it directly.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.service.api.experiment.ApiCustomRC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class CustomRCToApiMapper extends PropertyMap<CustomExperimentData, ApiCustomRC> {

	@Override
	protected void configure() {
		using(ApiModelMapper.CUSTOM_TYPE_CONVERTER)
				.map(this.source.getCustomType(), destination.customType);
	}
}
