/*
 * A persisted payment term keyed by seller, buyer, product and period, holding the down-payment
 * share and the delay of the remainder in a time unit. By the meaning given on the class, a ratio
 * of 0.3 on an order costing 1000 means 300 paid on arrival and 700 paid after
 * turnoverPeriodValue.
 */
package com.garlania.data.simulation.cash;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Payment terms between a seller and a buyer for a product in a period: the share paid when the
 * order arrives and the delay after which the rest is paid.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class CashFlow extends ASimulationPersistable {

	/**
	 * This end is typed by interface and mapped to AFacilityData. Validation checks that the
	 * seller and buyer pair includes a site.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	@ValidationField(rule = ValidationFieldRuleEnum.PAYMENT_TERMS_SELLER_BUYER_CONTAINS_SITE_VALIDATION)
	private ISourceData seller;

	/**
	 * Uses the same mapping as the seller but has no validation rule of its own.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData buyer;

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private ATimePeriod period;

	/** share of the order cost paid at once, 0..1 */
	@ValidationField(rule = ValidationFieldRuleEnum.VALUE_BETWEEN_ZERO_AND_ONE_ERROR)
	private double downPaymentRatio;

	/** delay of the remaining payment, in timeUnit */
	private double turnoverPeriodValue;

	/**
	 * Time unit of turnoverPeriodValue; validation allows it to be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/**
	 * Creates the term inside a scenario with a zero down payment and zero delay until set.
	 */
	public CashFlow(Scenario scenario) {
		super(scenario);
	}
}
