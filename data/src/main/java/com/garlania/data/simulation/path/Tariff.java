/*
 * Persists one customs tariff for a scenario: the origin and destination locations, product and
 * time period it covers, and the two rate parts that TariffCalculator reads. The ad valorem share
 * is a percent that validation keeps between 0 and 100. The specific rate is an amount per product
 * unit, and either unit reference may be left empty.
 */
package com.garlania.data.simulation.path;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A customs tariff on products moved between locations: a share of the product value plus an
 * amount per product unit (see {@link TariffCalculator}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Tariff extends ASimulationPersistable {

	/**
	 * Origin location of the movement the tariff applies to; to below is the destination.
	 */
	@ManyToOne
	private ALocation from;

	@ManyToOne
	private ALocation to;

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private ATimePeriod timePeriod;

	/** percent of the product value */
	@ValidationField(rule = ValidationFieldRuleEnum.VALUE_BETWEEN_ZERO_AND_100_ERROR)
	private double adValorem;

	/** amount in costUnit per productUnit */
	private double specificRate;

	/**
	 * Unit of TariffCalculator's result; the product value is converted into it before the ad
	 * valorem share is taken.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	/**
	 * When empty, TariffCalculator applies specificRate to the moved quantity as given, with no
	 * unit conversion.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit productUnit;

	/**
	 * Ties the new tariff to its scenario through the superclass.
	 */
	public Tariff(Scenario scenario) {
		super(scenario);
	}
}
