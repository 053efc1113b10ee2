/*
 * Holds the fields that initial orders and shipments share as JPA mapped-superclass columns: the
 * initial state they belong to, source and destination facilities, and a date marking the start or
 * end of their current stage. Subclasses supply the stage through getStatus; validation rules
 * check path existence, distinct source and destination, and the date.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An order or shipment under way in an initial state: it goes from source to destination and its
 * current stage started (START) or ends (END) at {@link #dateTime}.
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class AInitialObject extends ASimulationPersistable implements IInitialObject {

	@ManyToOne
	private InitialState initialState;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_SHIPMENT_PATH_EXISTANCE_VALIDATION)
	private FacilityData<?> source;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_ORDER_EQUAL_SOURCE_DESTINATION_ERROR)
	private FacilityData<?> destination;

	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_OBJECT_START_END_DATE_ERROR)
	private LocalDateTime dateTime;

	/**
	 * Stored by enum name; a new object defaults to START, so its date is read as the start of its
	 * stage until set otherwise.
	 */
	@Enumerated(EnumType.STRING)
	private InitialStateDateType dateType = InitialStateDateType.START;

	/**
	 * Passes the scenario to ASimulationPersistable; the no-argument constructor is the one JPA
	 * uses.
	 */
	protected AInitialObject(Scenario scenario) {
		super(scenario);
	}

	/** The current stage: an order status or a shipment status. */
	public abstract Enum<?> getStatus();
}
