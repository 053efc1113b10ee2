/*
 * ModelMapper property map for comparison experiment settings. The replication flag and count are
 * copied directly, and the thread count goes through the plain object converter.
 * COMPARISON_CONVERTER turns the variation into the list of selected scenario ids.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.service.api.experiment.ApiComparisonRC;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class ComparisonRCToApiMapper extends PropertyMap<ComparisonExperimentData, ApiComparisonRC> {
    @Override
    protected void configure() {

        map(source.isEnableReplications(), destination.enableReplications);
        using(ApiModelMapper.PLAIN_OBJECT_CONVERTER).map(source.getParallelThreadsNumber(), destination.parallelThreadsNumber);

        map(source.getReplicationsNumber(), destination.replicationsNumber);
        using(ApiModelMapper.COMPARISON_CONVERTER).map(source.getVariation(), destination.selectedScenarioIdList);

    }
}
