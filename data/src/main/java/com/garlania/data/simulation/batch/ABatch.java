/*
 * Holds the fields common to batch rules: the source, product and period a batch applies to, its
 * size, and the units it is measured and costed in.
 */
package com.garlania.data.simulation.batch;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A fixed quantity (batch) in which a source hands out a product in a time period. */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class ABatch extends ASimulationPersistable {

	/**
	 * Declared as the interface but mapped to the AFacilityData entity, because JPA needs a
	 * concrete entity for the relation.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	@ManyToOne
	private Product product;

	@ManyToOne
	private ATimePeriod period;

	/** quantity of one batch, in unit */
	private double size;

	/**
	 * Validation allows unit and costUnit to stay empty; size and subclass costs are read in these
	 * units.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit unit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	protected ABatch(Scenario scenario) {
		super(scenario);
	}
}
