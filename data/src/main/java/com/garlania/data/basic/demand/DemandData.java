/*
 * JPA entity for one demand of a scenario: who orders what in which period, how each unit is
 * priced and penalised, and whether an order may be split or backordered. The custom type supplies
 * the order dates and quantities. getExpectedLeadTimeDays runs expectedLeadTime through the
 * scenario's unit converter, so the value is only meaningful together with timeUnit.
 */
package com.garlania.data.basic.demand;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Demand of a customer (or group) for a product (or group) in a time period; when and how much is
 * ordered is the custom type ({@link IDemandType}). Callers cast the instance to IDemandType, as
 * any demand type instance may be set.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class DemandData extends ASimulationCustomizedPersistable<Object> {

	/**
	 * Declared as the interface but mapped to the AFacilityData table, so the stored value must be
	 * an AFacilityData subclass.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData customerData;

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private ATimePeriod timePeriod;

	/** revenue per product unit, in costUnit; 0 to use the product's price */
	private double revenue;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private MeasurementUnit costUnit;

	/** time the customer accepts between order and delivery, in timeUnit */
	private double expectedLeadTime;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private MeasurementUnit timeUnit;

	/** smallest share of an order that may be delivered on its own (0..1] */
	@ValidationField(rule = ValidationFieldRuleEnum.MIN_SPLIT_RATIO_VALUE_RANGE_ERROR)
	private double minSplitRatio = 1;

	/**
	 * By default a late order waits and is delivered whole, rather than being dropped or split.
	 */
	private BackorderBehavior backorderBehavior = BackorderBehavior.AllowedTotal;

	/** penalty per product unit delivered below the demand, in costUnit */
	private double downPenalty;

	/** penalty per product unit delivered above the demand, in costUnit */
	private double upPenalty;

	/** A new demand covers all periods of the scenario. */
	public DemandData(Scenario scenario) {
		super(scenario);
		// A null scenario throws NullPointerException here, because getAllPeriodsGroup is called
		// on it without a check.
		this.timePeriod = scenario.getAllPeriodsGroup();
	}

	/** The expected lead time in days. */
	public double getExpectedLeadTimeDays() {
		return getScenario().getUnitConverter().convertToDays(expectedLeadTime, timeUnit);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<Object> getSingleCustomTypeClass() {
		// The raw cast presents IDemandType's class as Class<Object>, which matches the Object
		// type parameter, so any demand type instance can be stored.
		return (Class) IDemandType.class;
	}
}
