/*
 * Entity for a single dated period. It lists only itself, tests moments against its days, and
 * sorts by its dates before falling back to the ordering shared with other persistables.
 */
package com.garlania.data.no.period;

import com.garlania.data.experiment.ExperimentType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.garlania.data.DateUtils;
import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A period of whole days, from the start date to the end date, both included. Demand in the period
 * is scaled by the demand coefficient.
 */
@Entity(name = "TimePeriod")
@Getter
@Setter
@NoArgsConstructor
public class TimePeriod extends ATimePeriod {

	@ValidationField(rule = ValidationFieldRuleEnum.TIME_PERIOD_START_END_ERROR)
	private LocalDate startDate;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ORDER_DELIVERY_END_TIME_AFTER_SCENARIO_END_TIME_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ValidationField(rule = ValidationFieldRuleEnum.TIME_PERIOD_START_END_ERROR)
	private LocalDate endDate;

	/**
	 * Multiplier applied to demand; the default of 1 leaves demand unchanged.
	 */
	private double demandCoefficient = 1;

	public TimePeriod(Scenario scenario) {
		super(scenario);
	}

	/** The day after the end date, i.e. the exclusive end of the period. */
	public LocalDate getNextToEndDay() {
		// Null when no end date is set. For example, an end date on the last day of a month gives
		// the first day of the next month.
		return endDate == null ? null : endDate.plusDays(1);
	}

	@Override
	public List<TimePeriod> list() {
		// An immutable one-element list, so callers of list() cannot add to a single period.
		return List.of(this);
	}

	/** Whether the moment lies from the start of the start date up to (not including) the day after the end date. */
	@Override
	public boolean contains(LocalDateTime dateTime) {
		// A period missing either date contains no moment.
		if (dateTime == null || startDate == null || endDate == null) {
			return false;
		}
		// Half-open check: a period that starts and ends on the same day contains that day's
		// midnight and 23:59:59, but not the following midnight.
		return !dateTime.isBefore(startDate.atStartOfDay()) && dateTime.isBefore(getNextToEndDay().atStartOfDay());
	}

	/** Same as {@link #contains(LocalDateTime)} for a java.util.Date. */
	public boolean contains(Date date) {
		return contains(DateUtils.DateToLocalDateTime(date));
	}

	/** Periods order by start date, then end date, then as other objects (name, id). */
	@Override
	public int compareTo(IPersistable other) {
		if (other instanceof TimePeriod t) {
			// nullsLast puts periods without a start date after dated ones, and then periods
			// without an end date after those with one.
			int result = Comparator.comparing(TimePeriod::getStartDate, Comparator.nullsLast(Comparator.naturalOrder()))
					.thenComparing(TimePeriod::getEndDate, Comparator.nullsLast(Comparator.naturalOrder()))
					.compare(this, t);
			if (result != 0) {
				return result;
			}
		}
		// Also reached when both dates tie or when the other object is not a TimePeriod.
		return super.compareTo(other);
	}
}
