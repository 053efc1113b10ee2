/*
 * Entity tying a facility or group to a daily window of receiving or shipping, given as start and
 * end times of day. The times carry no date, so the same window holds every day.
 */
package com.garlania.data.operating_hours;

import java.time.LocalTime;

import com.garlania.data.basic.facility.AFacilityData;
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
 * The daily hours in which a facility (or each facility of a group) receives or ships.
 */
@Entity(name = "OperatingHours")
@Getter
@Setter
@NoArgsConstructor
public class OperatingHours extends ASimulationPersistable {

	@ManyToOne(targetEntity = AFacilityData.class)
	private AFacilityData facility;

	/**
	 * Stored by constant name; Receiving unless set otherwise.
	 */
	@Enumerated(EnumType.STRING)
	@ValidationField(rule = ValidationFieldRuleEnum.TO_OPERATING_HOURS_TYPE_VALIDATION)
	private OperatingType operatingType = OperatingType.Receiving;

	/**
	 * Null until set; a LocalTime holds neither a date nor a zone.
	 */
	private LocalTime startTime;

	@ValidationField(rule = ValidationFieldRuleEnum.START_END_DATES_VALIDATION_OPERATING_HOURS)
	private LocalTime endTime;

	public OperatingHours(Scenario scenario) {
		super(scenario);
	}
}
