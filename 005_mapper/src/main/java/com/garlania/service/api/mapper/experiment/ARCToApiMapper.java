/*
 * ModelMapper property map from experiment data to the API run configuration. Enums, persistable
 * units, periods and processors each go through a converter from ApiModelMapper, while the start
 * and stop dates are copied as they are.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class ARCToApiMapper extends PropertyMap<IExperimentData, ApiARunConfiguration> {
    @Override
    protected void configure() {
        using(ApiModelMapper.ENUM_CONVERTER).map(source.getTimeTypeStart(), destination.timeTypeStart);
        using(ApiModelMapper.ENUM_CONVERTER).map(source.getTimeTypeEnd(), destination.timeTypeEnd);
        map(source.getStartDate(), destination.startDate);
        map(source.getStopDate(), destination.stopDate);

        // The four units are read through the statistics settings, so each needs its chained path,
        // and all four use the same persistable converter.
        using(ApiModelMapper.PERSISTABLE_CONVERTER).map(source.getStatisticsSettings().getFinancesUnit(), destination.financesUnit);
        using(ApiModelMapper.PERSISTABLE_CONVERTER).map(source.getStatisticsSettings().getTimeUnit(), destination.timeUnit);
        using(ApiModelMapper.PERSISTABLE_CONVERTER).map(source.getStatisticsSettings().getDistanceUnit(), destination.distanceUnit);
        using(ApiModelMapper.PERSISTABLE_CONVERTER).map(source.getStatisticsSettings().getProductUnit(), destination.productUnit);

        // Periods use PERSISTABLE_CONVERTER_TO_STRING rather than the converter used for the units
        // above.
        using(ApiModelMapper.PERSISTABLE_CONVERTER_TO_STRING).map(source.getStartPeriod(), destination.startPeriod);
        using(ApiModelMapper.PERSISTABLE_CONVERTER_TO_STRING).map(source.getEndPeriod(), destination.endPeriod);

        using(ApiModelMapper.PROCESSOR_CONVERTER).map(source.getPreProcessor(), destination.preProcessor);
        using(ApiModelMapper.PROCESSOR_CONVERTER).map(source.getPostProcessor(), destination.postProcessor);

    }
}
