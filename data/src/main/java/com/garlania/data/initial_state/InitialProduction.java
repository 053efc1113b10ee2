/*
 * Stores, as a JPA entity, a production of a product quantity at a factory within an initial
 * state. When productionStarted is true, dateTime and dateType place the start or end of that run,
 * and a validation rule checks the date. It implements IInitialObject directly, without the source
 * and destination fields of AInitialObject.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Production of a product at a factory in an initial state: waiting, or started, in which case its
 * start (START) or end (END) is at {@link #dateTime}.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialProduction extends ASimulationPersistable implements IInitialObject {

	@ManyToOne
	private InitialState initialState;

	/**
	 * The field type is an interface, so targetEntity tells JPA which entity class the foreign key
	 * refers to.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData factory;

	@ManyToOne
	private Product product;

	/** quantity in product units */
	private double quantity;

	private boolean productionStarted;

	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_PRODUCTION_START_END_DATE_ERROR)
	private LocalDateTime dateTime;

	@Enumerated(EnumType.STRING)
	private InitialStateDateType dateType = InitialStateDateType.START;

	public InitialProduction(Scenario scenario) {
		super(scenario);
	}
}
