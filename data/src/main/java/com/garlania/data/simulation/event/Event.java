/*
 * A persisted scenario event whose action comes from its IEventType custom type, with its timing
 * held in a single Occurrence stored as JSON through OccurrenceConverter. The type and time
 * accessors read that object and rebuild it through Occurrence.of instead of keeping separate
 * fields, so each setter replaces the whole occurrence. When both change, set the type before the
 * time, because the time setter keeps the current type. The trigger links events into chains, and
 * probability gives the chance of firing.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A scenario event: at its occurrence, and with its probability, the action of its custom type
 * ({@link IEventType}) runs. An event with a trigger is planned only when the trigger fires.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Event extends ASimulationCustomizedPersistable<IEventType> {

	/** facility the event is about, if any */
	@ManyToOne
	private AFacilityData object;

	/** event whose firing plans this one; null for events planned at the start */
	@ValidationField(rule = ValidationFieldRuleEnum.EVENT_TRIGGER_BOUNDS_VALIDATION)
	@ManyToOne
	private Event trigger;

	/** chance in [0, 1] that the event fires when planned */
	private double probability = 1.0;

	/**
	 * Validated so the start and end dates fit, and stored in a json column by
	 * OccurrenceConverter.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EVENT_START_END_DATES_VALIDATION)
	@Convert(converter = OccurrenceConverter.class)
	@Column(columnDefinition = "json")
	private Occurrence occurrence;

	public Event(Scenario scenario) {
		super(scenario);
	}

	/**
	 * Returns null when no occurrence is set.
	 */
	public OccurrenceType getOccurrenceType() {
		return occurrence == null ? null : occurrence.getType();
	}

	/**
	 * Switches the occurrence to the given type, keeping the time value when it fits the new type.
	 */
	public void setOccurrenceType(OccurrenceType type) {
		// Rebuilds the occurrence from the current time value. A value of the wrong shape gives
		// null fields: a date-time kept when switching to Random gives a range with two null ends.
		// A null type clears the occurrence.
		this.occurrence = Occurrence.of(type, getOccurrenceTime());
	}

	/**
	 * @return the time value of the occurrence: a date-time, a delay distribution or a date pair
	 */
	public Serializable getOccurrenceTime() {
		return occurrence == null ? null : occurrence.getTime();
	}

	/**
	 * Sets the time value for the current occurrence type; the type defaults to
	 * {@link OccurrenceType#Date}.
	 */
	public void setOccurrenceTime(Serializable time) {
		// With no occurrence yet, a DatePair given here becomes a Date occurrence with no
		// date-time, since Date accepts only a LocalDateTime.
		OccurrenceType type = getOccurrenceType();
		this.occurrence = Occurrence.of(type == null ? OccurrenceType.Date : type, time);
	}

	@Override
	public Class<IEventType> getSingleCustomTypeClass() {
		return IEventType.class;
	}
}
