/*
 * Declares a ModelMapper property map from GFA run to basic API run whose configure adds no
 * explicit mappings.
 */
package com.garlania.service.api.mapper.run;

import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.service.api.run.ApiBasicRun;

import org.modelmapper.PropertyMap;

public class GfaRunToApiMapper extends PropertyMap<GFARun, ApiBasicRun> {
    @Override
    protected void configure() {
    }
}
