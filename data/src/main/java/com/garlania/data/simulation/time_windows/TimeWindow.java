/*
 * A persisted rule that limits when a facility, or every member of a facility group, may do a kind
 * of operation: on certain weekdays, between a start and an end time, within a time period.
 * isApplicable answers two separate questions: does the window concern a given facility, and does
 * it concern a given operation type. intersects tests whether two windows overlap in both day and
 * time, so overlapping rules can be detected. The validation annotations tie the type and the
 * times to rules checked elsewhere.
 */
package com.garlania.data.simulation.time_windows;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import com.garlania.data.converter.DaysOfWeekConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Hours of the given days of the week, in a time period, during which a facility (or each facility
 * of a group) performs operations of a type.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class TimeWindow extends ASimulationPersistable {

	/**
	 * May hold a single facility or an IFacilityGroup. isApplicable expands a group to its
	 * flattened members.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private IFacilityData facility;

	/**
	 * The default ALL_OPERATIONS makes a new window apply to every operation type.
	 */
	@Enumerated(EnumType.STRING)
	@ValidationField(rule = ValidationFieldRuleEnum.CORRECT_FACILITY_WINDOW_TYPE_TIME_WINDOWS_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_TIME_WINDOW_SITES_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_TIME_WINDOW_CUSTOMERS_TYPE_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private TimeWindowType type = TimeWindowType.ALL_OPERATIONS;

	/**
	 * The period the window is in force. It plays no part in isApplicable or intersects.
	 */
	@ManyToOne
	private ATimePeriod timePeriod;

	/** days the window is open; empty for every day */
	@Convert(converter = DaysOfWeekConverter.class)
	private EnumSet<DayOfWeek> daysOfWeek = EnumSet.allOf(DayOfWeek.class);

	/**
	 * Defaults to midnight, so together with the default end time a new window spans the whole
	 * day.
	 */
	private LocalTime startTime = LocalTime.MIN;

	@ValidationField(rule = ValidationFieldRuleEnum.START_END_TIME_VALIDATION_TIME_WINDOWS_VALIDATION)
	// the last instant a time column keeps (LocalTime.MAX is stored as the next midnight)
	private LocalTime endTime = ShippingPolicy.END_OF_DAY;

	public TimeWindow(Scenario scenario) {
		super(scenario);
	}

	/** @return true when the window is set for the facility, directly or through its group */
	public boolean isApplicable(IFacilityData data) {
		// A window without a facility never applies, and a null facility never matches.
		if (facility == null || data == null) {
			return false;
		}
		// A direct match compares references. For a group, membership is tested with contains on
		// its flattened facilities.
		return facility == data || facility instanceof IFacilityGroup group && group.getFlatFacilities().contains(data);
	}

	/** @return true when the window constrains operations of the other type too */
	public boolean isApplicable(TimeWindowType other) {
		// ALL_OPERATIONS on either side matches everything. PRODUCTION against
		// LOADING_AND_DISPATCHING gives false, and PRODUCTION against ALL_OPERATIONS gives true.
		return type == other || type == TimeWindowType.ALL_OPERATIONS || other == TimeWindowType.ALL_OPERATIONS;
	}

	/** @return true when both windows are open on a common day at a common time */
	public boolean intersects(TimeWindow other) {
		// An empty set counts as every day, so it shares a day with any window. Otherwise at least
		// one weekday must be in both sets.
		boolean commonDay = daysOfWeek.isEmpty() || other.daysOfWeek.isEmpty()
				|| daysOfWeek.stream().anyMatch(other.daysOfWeek::contains);
		// The comparisons are strict, so windows that only touch do not intersect. For 08:00–12:00
		// against 12:00–16:00, 12:00 is not before 12:00, and the result is false.
		return commonDay && startTime.isBefore(other.endTime) && other.startTime.isBefore(endTime);
	}
}
