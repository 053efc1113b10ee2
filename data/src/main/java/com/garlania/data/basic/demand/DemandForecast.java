/*
 * JPA entity tying a facility, a product and a period to a demand-type custom type. It mirrors
 * DemandData but has no pricing, lead-time or backorder fields.
 */
package com.garlania.data.basic.demand;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Expected demand for a product at a facility (or group) in a time period, used by MRP inventory
 * policies; its shape is a demand type ({@link IDemandType}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class DemandForecast extends ASimulationCustomizedPersistable<Object> {

	/**
	 * Mapped to the AFacilityData table, so only AFacilityData subclasses can be stored here.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IFacilityData facilityData;

	@ManyToOne
	private Product product;

	@ManyToOne
	private ATimePeriod timePeriod;

	/**
	 * Unlike DemandData, timePeriod stays null here instead of being set to the scenario's
	 * all-periods group.
	 */
	public DemandForecast(Scenario scenario) {
		super(scenario);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<Object> getSingleCustomTypeClass() {
		return (Class) IDemandType.class;
	}
}
