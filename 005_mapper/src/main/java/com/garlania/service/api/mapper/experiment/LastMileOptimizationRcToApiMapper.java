/*
 * ModelMapper property map from last-mile optimization data to its API run configuration. Scalar
 * limits and flags are copied directly, while the enum, the included entity lists and the
 * time-limit units go through shared converters from ApiModelMapper, so their API form depends on
 * those converters.
 */
package com.garlania.service.api.mapper.experiment;

import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.service.api.experiment.ApiLastMileOptimizationRunConfiguration;
import com.garlania.service.api.mapper.ApiModelMapper;

import org.modelmapper.PropertyMap;

public class LastMileOptimizationRcToApiMapper
		extends PropertyMap<LastMileOptimizationData, ApiLastMileOptimizationRunConfiguration> {

	@Override
	protected void configure() {
		map(this.source.getSeed(), destination.seed);
		map(this.source.getMaxCalculationTimeLimit(), destination.maxCalculationTimeLimit);
		map(this.source.getMaxTravelTimeLimit(), destination.maxTravelTimeLimit);
		map(this.source.isReturnVehiclesToDepots(), destination.returnVehiclesToDepots);
		map(this.source.isAllowReload(), destination.allowReload);
		map(this.source.isShowPreviewOrders(), destination.showPreviewOrders);
		map(this.source.getMaxSlackTimeLimit(), destination.maxSlackTimeLimit);
		map(this.source.isRelaxGates(), destination.relaxGates);
		map(this.source.isRelaxTimeWindows(), destination.relaxTimeWindows);
		map(this.source.isUseDeepSearch(), destination.useDeepSearch);
		map(this.source.isMinimizeAllVehiclesSpan(), destination.minimizeAllVehiclesSpan);
		map(this.source.getOrderSplitSize(), destination.orderSplitSize);
		map(this.source.getAllowOrdersDropPercent(), destination.allowOrdersDropPercent);

		// The first-solution strategy is the only enum here and uses the shared enum converter.
		using(ApiModelMapper.ENUM_CONVERTER)
				.map(this.source.getFirstSolutionStrategy(), destination.firstSolutionStrategy);

		// The getters' Included suffix is dropped on the API side: sites, vehicle types and
		// products land in sites, vehicleTypes and products, each converted by the persistable
		// list converter.
		using(ApiModelMapper.PERSISTABLE_LIST_CONVERTER).map(this.source.getSitesIncluded(), destination.sites);
		using(ApiModelMapper.PERSISTABLE_LIST_CONVERTER)
				.map(this.source.getVehicleTypesIncluded(), destination.vehicleTypes);
		using(ApiModelMapper.PERSISTABLE_LIST_CONVERTER)
				.map(this.source.getProductsIncluded(), destination.products);

		// Each unit is turned into a string by the persistable-to-string converter, while its
		// matching limit above is copied as is, so a limit and its unit reach the API as two
		// separate fields.
		using(ApiModelMapper.PERSISTABLE_CONVERTER_TO_STRING)
				.map(this.source.getMaxCalculationTimeLimitUnit(), destination.maxCalculationTimeLimitUnit);
		using(ApiModelMapper.PERSISTABLE_CONVERTER_TO_STRING)
				.map(this.source.getMaxTravelTimeLimitUnit(), destination.maxTravelTimeLimitUnit);
		using(ApiModelMapper.PERSISTABLE_CONVERTER_TO_STRING)
				.map(this.source.getMaxSlackTimeLimitUnit(), destination.maxSlackTimeLimitUnit);

	}
}
