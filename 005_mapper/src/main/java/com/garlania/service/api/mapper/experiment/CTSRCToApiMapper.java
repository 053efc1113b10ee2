/*
 * ModelMapper property map from cost-to-serve data to its API run configuration. Most settings go
 * through converters from ApiModelMapper chosen by kind: enums, calculation mode, plain objects
 * and result settings. Numbers and the route flag are copied directly.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.service.api.experiment.ApiCostToServeRc;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class CTSRCToApiMapper extends PropertyMap<CostToServeData, ApiCostToServeRc> {
    @Override
    protected void configure() {

        using(ApiModelMapper.ENUM_CONVERTER).map(source.getDemandVariationType(), destination.demandVariationType);

        map(source.getMipGap(), destination.mipGap);
        map(source.getNBest(), destination.nBest);

        using(ApiModelMapper.CALC_MODE_CONVERTER).map(source.getCalculationMode(), destination.calculationMode);

        using(ApiModelMapper.PLAIN_OBJECT_CONVERTER).map(source.getParallelThreadsNumber(), destination.parallelThreadsNumber);
        using(ApiModelMapper.PLAIN_OBJECT_CONVERTER).map(source.getResultPeriod(), destination.resultPeriod);

        using(ApiModelMapper.ENUM_CONVERTER).map(source.getSearchType(), destination.searchType);

        // The whole result-for-calc object is converted here, and its distance, finances and
        // product units are also mapped into separate fields below.
        using(ApiModelMapper.RESULT_FOR_CALC_CONVERTER).map(source.getResultForCalc(), destination.resultForCalc);

        map(source.getTimeLimit(), destination.timeLimit);

        using(ApiModelMapper.ENUM_CONVERTER).map(source.getUseBigM(), destination.useBigM);
        map(source.isIgnoreNotRealRoutes(), destination.ignoreNotRealRoutes);

        // These three units are read through getResultForCalc, so their paths depend on that
        // object, and each uses the unit converter rather than the persistable one.
        using(ApiModelMapper.RESULT_FOR_CALC_UNIT_CONVERTER).map(source.getResultForCalc().getDistanceUnit(), destination.distanceUnitForCtsNoResult);
        using(ApiModelMapper.RESULT_FOR_CALC_UNIT_CONVERTER).map(source.getResultForCalc().getFinancesUnit(), destination.financesUnitForCtsNoResult);
        using(ApiModelMapper.RESULT_FOR_CALC_UNIT_CONVERTER).map(source.getResultForCalc().getProductUnit(), destination.productUnitForCtsNoResult);


    }
}
