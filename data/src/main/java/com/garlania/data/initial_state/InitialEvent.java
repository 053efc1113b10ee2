/*
 * Stores, as a JPA entity, one occurrence of an Event at a date within an initial state; the date
 * is checked by the INITIAL_EVENT_DATETIME_ERROR rule.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An event that occurred at {@link #dateTime} before an initial state was saved; replayed when a
 * simulation starts from that state.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialEvent extends ASimulationPersistable implements IInitialObject {

	@ManyToOne
	private InitialState initialState;

	/**
	 * Refers to the event definition; this entity only adds when it occurred and which state it
	 * belongs to.
	 */
	@ManyToOne
	private Event event;

	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_EVENT_DATETIME_ERROR)
	private LocalDateTime dateTime;

	/**
	 * The no-argument constructor is the one JPA uses; this one sets the scenario.
	 */
	public InitialEvent(Scenario scenario) {
		super(scenario);
	}
}
