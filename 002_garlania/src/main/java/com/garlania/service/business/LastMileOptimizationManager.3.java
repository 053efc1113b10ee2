package com.garlania.service.business;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MissingConversionException;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataCO2;
import com.garlania.data.simulation.processing.ProcessingDataCost;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.processing.Type;
import com.garlania.service.business.milk_runs.Gate;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import kotlin.jvm.functions.Function3;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class LastMileOptimizationManager {
	
	private final ProjectUnitManager projectUnitManager;


	/**
	 * Collects conversion error messages; being a set, repeated messages are reported once. An
	 * empty set gives an ok status.
	 */
	private record ConversionErrorsContainer(Set<String> errors) {

		public Status getStatus() {
			return errors.size() > 0 ? Status.error(String.join("\n", errors)) : Status.ok();
		}
		
	}

	
	/**
	 * The value, and whether a conversion was actually applied.
	 */
	private record ConvertResult(double value, boolean didConvert) {}


	/**
	 * Builds, per facility and product, a function from (amount, vehicle type) to whole seconds. A
	 * new value is drawn from random on every call, not once when the map is built. For each
	 * facility and product pair, the first valid ProcessingDataTime wins because of
	 * computeIfAbsent, and later duplicates are ignored.
	 */
	private Map<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>> getFacilityToProcessingTime(
			@NotNull LastMileOptimizationData inputData,
			@NotNull Random random, @Nullable ConversionErrorsContainer conversionErrorsContainer) {

		var scenario = inputData.getScenario();

		var unitConverter = scenario.getUnitConverter();
		var timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second",
				scenario.getProjectId());

		var processingDataTimes = scenario.getPersistables(ProcessingDataTime.class);

		var result = new HashMap<IDestinationData, Map<AProduct, BiFunction<Double, VehicleType, Long>>>();

		var includedProductsIds = inputData.getIncludedProductIds();
		var defaultVolumeUnit = inputData.getStatisticsSettings().getProductUnit();

		processingDataTimes.forEach(pdt -> 
			getProcessingDataFacilities(pdt).forEach(f -> {
				var l = List.of(f);
				if(f instanceof SiteData) {
					if(isProcessingDataProductValidForSites(pdt, scenario, l) 
							&& isProcessingDataTypeValidForSites(pdt, l) && isProcessingDataUnitValidForSites(pdt, l)) {
						// For sites, the amount and vehicle type are ignored and the product is
						// not checked against the included product ids.
						var p = pdt.getProduct();
						result.computeIfAbsent(f, f1 -> new HashMap<>())
							.computeIfAbsent(p, p1 -> (a, vt) -> (long)convertUnits(
										pdt.getSingleValue(random), pdt.getValueUnit(), timeSecondUnit, unitConverter,
										conversionErrorsContainer));
					}
				} else if(f instanceof CustomerData) {
					if(isProcessingDataTypeValidForCustomers(pdt, l) && isProcessingDataUnitValidForCustomers(pdt, l)) {
						getProductList(pdt, ProcessingData::getProduct).stream()
							.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> 
								result.computeIfAbsent(f, f1 -> new HashMap<>())
									.computeIfAbsent(p, p1 -> (a, vt) -> {
									// a = amount of products in the default volume unit (defaultVolumeUnit)
									// vt = vehicle type
									var unitName = pdt.getUnit().getName();
									double v = switch(unitName) {
										// Example: 600 per vehicle, amount 5 and a capacity of 20
										// in the default volume unit gives 600 * 5 / 20 = 150,
										// still in the value unit.
										case "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment" -> 
											// time per vehicle, scaled by the share of the vehicle's capacity
											pdt.getSingleValue(random) * (a
													/ convertUnits(vt.getCapacity(), vt.getCapacityUnit(),
															defaultVolumeUnit, unitConverter, conversionErrorsContainer,
															false));
										// Per order the time is flat, whatever the amount.
										case "i18n-Project-Unit-Order" -> 
											pdt.getSingleValue(random);
										default -> 
											pdt.getValue(p, 
													convertUnits(a.doubleValue(), p, defaultVolumeUnit, p.getUnit(),
													unitConverter, conversionErrorsContainer),
													random);
									};

									// The cast truncates toward zero, so 2.9 seconds becomes 2.
									return (long)convertUnits(v, pdt.getValueUnit(), timeSecondUnit, unitConverter,
											conversionErrorsContainer);
								}));
					}
				}
			}));

		return result;
	}


	/**
	 * Keyed by facility id, product id and period id. Only sites with OutShipmProc data get an
	 * entry, and the first data for a key wins.
	 */
	private MultiKeyMap<Long, Function3<Double, Product, ScenarioUnitConverter, Double>> getGetFacilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator(
			@NotNull LastMileOptimizationData inputData) {

		var scenario = inputData.getScenario();

		var processingDataCO2s = scenario.getPersistables(ProcessingDataCO2.class);

		var result = new MultiKeyMap<Long, Function3<Double, Product, ScenarioUnitConverter, Double>>();
		
		var includedProductsIds = inputData.getIncludedProductIds();

		processingDataCO2s.forEach(pdc2 -> {
			Function3<Double, Product, ScenarioUnitConverter, Double> r = 
					(a, p, uc) -> _lambda$getGetFacilityIdAndProductIdAndPeriodIdToProcessingCO2Calculator$0(pdc2, a, p, uc);
			getProcessingDataFacilities(pdc2).forEach(f -> {
				if(f instanceof SiteData && pdc2.getType() == Type.OutShipmProc) {
					getProductList(pdc2, ProcessingData::getProduct).stream()
						.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> 
							pdc2.getTimePeriod().list().forEach(pe ->
								result.computeIfAbsent(new MultiKey<>(f.getId(), p.getId(), pe.getId()), k -> r)));
				}
			});
		});

		return result;
	}


	/**
	 * Keyed by facility id, product id and period id; both sites and customers are covered, and
	 * the first cost data for a key wins.
	 */
	private MultiKeyMap<Long, BiFunction<Double, VehicleType, Double>> getFacilityIdAndProductIdAndPeriodIdToProcessingCostCalculator(
			@NotNull LastMileOptimizationData inputData,
			@Nullable ConversionErrorsContainer conversionErrorsContainer,
			@NotNull MeasurementUnit volumeUnit,
			@NotNull MeasurementUnit financeUnit) {

		var scenario = inputData.getScenario();
		var unitConverter = scenario.getUnitConverter();

		var processingDataCosts = scenario.getPersistables(ProcessingDataCost.class);

		var result = new MultiKeyMap<Long, BiFunction<Double, VehicleType, Double>>();
		
		var includedProductsIds = inputData.getIncludedProductIds();

		processingDataCosts.forEach(
				pdc -> getProcessingDataFacilities(pdc)
						.forEach(f -> 
							getProductList(pdc, ProcessingData::getProduct).stream()
								.filter(p -> includedProductsIds.contains(p.getId())).forEach(p -> {
								BiFunction<Double, VehicleType, Double> r = (a, vt) -> {
									// a = amount of products in the product's unit, vt = vehicle type;
									// the result is the amount in the cost's unit times the cost in the finance unit
									double c = convertUnits(pdc.getValue(), pdc.getValueUnit(), financeUnit, unitConverter,
											conversionErrorsContainer);
									var costUnitName = pdc.getUnit().getName();
									double a2 = switch(costUnitName) {
										// Unlike the time calculation, Order is also scaled by the
										// share of vehicle capacity. Example: amount 10, capacity
										// 40 and cost 80 gives 10 / 40 * 80 = 20.
										case "i18n-Project-Unit-Vehicle", "i18n-Project-Unit-Shipment", "i18n-Project-Unit-Order" -> {
											double volumeInDefaultUnit = convertUnits(a.doubleValue(), p,
													p.getUnit(), volumeUnit, unitConverter, conversionErrorsContainer);
											double vehicleCapacityInDefaultUnit = convertUnits(vt.getCapacity(),
													vt.getCapacityUnit(), volumeUnit, unitConverter,
													conversionErrorsContainer, false);
											yield volumeInDefaultUnit / vehicleCapacityInDefaultUnit;
										}
										default ->
											convertUnits(a.doubleValue(), p, p.getUnit(), pdc.getUnit(),
													unitConverter, conversionErrorsContainer);
									};
									return a2 * c;
								};
							pdc.getTimePeriod().list().forEach(pe ->
							result.computeIfAbsent(new MultiKey<>(f.getId(), p.getId(), pe.getId()), k -> r));
					})));

		return result;
	}


	/**
	 * Modifies facilityToGates in place and touches only included sites and customers that have no
	 * entry yet. If no included vehicle type is restricted to a site, nothing is added and those
	 * facilities stay without gates.
	 */
	private void addUniversalGateToGateLessFacilities(@NotNull LastMileOptimizationData inputData,
			@NotNull HashMap<IDestinationData, List<Gate>> facilityToGates) {
		var includedDCsIds = inputData.getIncludedSitesIds();
		var scenario = inputData.getScenario();
		var gateLessFacilities = scenario.getPersistables(IDestinationData.class).stream()
				// only customers and included Sites
				.filter(f -> f instanceof CustomerData
						|| f instanceof SiteData
								&& includedDCsIds.contains(f.getId()))
				// only facilities without gates
				.filter(f -> !facilityToGates.containsKey(f))
				.toList();
		if(gateLessFacilities.size() > 0) {
			// add one universal gate for each included VehicleType that is restricted to a site
			var includedVehicleTypesIds = inputData.getIncludedVehicleTypesIds();
			var vehicleTypes = scenario.getPersistables(VehicleRestriction.class).stream()
					.filter(r -> null != r.getSite() && null != r.getVehicleType())
					.map(VehicleRestriction::getVehicleType)
					.filter(vt -> includedVehicleTypesIds.contains(vt.getId()))
					.distinct()
					.toList();
			if(vehicleTypes.size() > 0) {
				gateLessFacilities.forEach(f -> {
					facilityToGates.put(f, vehicleTypes.stream()
							.map(vt -> Gate.builder()
									.universal(true)
									.vehicleType(vt)
									.amountAndProductToTimeSecFunction(
											(a, p) -> // universal gates take no processing time
											0L)
									.build())
							.toList());
				});
			}
		}
	}


	private Map<IDestinationData, List<Gate>> getFacilityToGates(
			@NotNull LastMileOptimizationData inputData,
			@NotNull Random random, @NotNull MeasurementUnit volumeUnit,
			@Nullable ConversionErrorsContainer conversionErrorsContainer) {

		var result = new HashMap<IDestinationData, List<Gate>>();

		// With relaxed gates, all FacilityGateData is ignored and every included site and customer
		// gets only universal gates.
		if(inputData.isRelaxGates()) {

			addUniversalGateToGateLessFacilities(inputData, result);

			return result;
		}
		
		var scenario = inputData.getScenario();

		var unitConverter = scenario.getUnitConverter();
		var timeSecondUnit = projectUnitManager.getUnit(MeasurementUnitType.Time, "i18n-Project-Unit-second",
				scenario.getProjectId());
		var gateDataList = scenario.getPersistables(FacilityGateData.class);
		// Loaded at most once, and only when some gate data lists no vehicle types.
		List<VehicleType> allVehicleTypes = null;
		for(var gd : gateDataList) {
			// Gate data with zero or negative gates creates no gate.
			if(gd.getGatesAmount() <= 0) {
				continue;
			}
			var facilities = getFacilityGateDataFacilities(gd);
			// Reused across facilities and vehicle types. A gate is only built when gateType was
			// set in the same iteration, so it always gets the function assigned just before.
			BiFunction<Double, Product, Long> amountAndProductToTimeSecFunction = null;
			for(var f : facilities) {
				var l = List.of(f);
				// use the VehicleTypes of the FacilityGateData; if there are none, use all
				List<VehicleType> vehicleTypes;
				if(gd.getVehicleTypes().size() > 0) {
					vehicleTypes = gd.getVehicleTypes();
				} else {
					vehicleTypes = null == allVehicleTypes
							? (allVehicleTypes = scenario.getPersistables(VehicleType.class))
							: allVehicleTypes;
				}
				for(var vt : vehicleTypes) {
					Gate.Type gateType = null;
					if(f instanceof SiteData) {
						if(isFacilityGateDataUnitValidForSites(gd, l)
								&& isFacilityGateDataTypeValidForSites(gd, l)) {
							gateType = Gate.Type.Loading;
							// Loading time ignores the amount and product; a new time is drawn on
							// each call.
							amountAndProductToTimeSecFunction = (a, p1) -> 
								(long)unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
											gd.getTimeUnit(), timeSecondUnit);
						}
					} else if(f instanceof CustomerData) {
						if(isFacilityGateDataUnitValidForCustomers(gd, l)
								&& isFacilityGateDataTypeValidForCustomers(gd, l)) {
							gateType = Gate.Type.Unloading;
							amountAndProductToTimeSecFunction = (a, p1) -> {
								if("i18n-Project-Unit-Order".equals(gd.getUnit().getName())) {
									return 
										(long)unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
												gd.getTimeUnit(), timeSecondUnit);
								}
								// tempV becomes the number of gate units per volume unit. Example:
								// 0.5 gate units per volume unit, 60 s per gate unit and amount 4
								// gives 4 * 0.5 * 60 = 120 s.
								var tempV = 1d;
								var converted = false;
								// The direct conversion is tried first. A missing conversion is
								// not an error here, because the fallback below may still succeed.
								try {
									var r = convertUnits(tempV, p1, volumeUnit, gd.getUnit(), unitConverter,
											conversionErrorsContainer,
											false);
									converted = r.didConvert();
									if(converted) {
										tempV = r.value();
									}
								} catch(MissingConversionException e) {
									// no such conversion exists
								}
								// Without a product there is no fallback, so tempV stays 1 and the
								// amount is taken as already being in the gate unit.
								if(!converted && null != p1) {
									// if not converted: convert step by step through the product's unit
									var l2 = List.of(volumeUnit, p1.getUnit(), gd.getUnit());
									// Two steps: volume unit to product unit, then product unit to
									// gate unit.
									for(var i = 0; i < l2.size() - 1; i++) {
										tempV = convertUnits(tempV, p1, l2.get(i), l2.get(i + 1),
												unitConverter, conversionErrorsContainer);
									}
								}
								return
										(long)(a * tempV *
												unitConverter.convertUnits(gd.getProcessingTime().getValue(random), 
														gd.getTimeUnit(), timeSecondUnit));
							};
						}
					}
					// A facility whose data fails validation gets no gate here and may later
					// receive universal gates instead.
					if(null != gateType) {
						result.computeIfAbsent(f, f1 -> new ArrayList<>())
								.add(Gate.builder()
										.gateDataId(gd.getId())
										.vehicleType(vt)
										.amount(gd.getGatesAmount())
										.amountAndProductToTimeSecFunction(amountAndProductToTimeSecFunction)
										.type(gateType)
										.name(gd.getName())
										.build());
					}
				}
			}
		}

		// add a universal gate for the facilities with no defined gates
		addUniversalGateToGateLessFacilities(inputData, result);

		return result;
	}

	
}
