/*
 * Names the three ways an event's time can be given and supplies a starting time value for each.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.distribution.Value;

import java.io.Serializable;
import java.time.LocalDateTime;

/** How the time of an event is given. */
public enum OccurrenceType {
	/** at a fixed date and time */
	Date,
	/** after a random delay in days, counted from the start or from the triggering event */
	Delay,
	/** at a random moment between two dates */
	Random;

	/**
	 * @return the occurrence time an event gets when its occurrence type is switched to this one:
	 * the scenario start, a zero delay, or the pair of scenario start dates
	 */
	public Serializable defaultValue(Event event) {
		// Falls back to today at midnight when the event has no scenario or the scenario has no
		// start date-time.
		LocalDateTime start = event.getScenario() != null && event.getScenario().getStartDateTime() != null
				? event.getScenario().getStartDateTime()
				: LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0);
		return switch (this) {
			case Date -> start;
			// A Value of 0.0, used as a zero delay.
			case Delay -> new Value(0.0);
			// Both ends are the start day, giving a one-day range.
			case Random -> new DatePair(start.toLocalDate(), start.toLocalDate());
		};
	}
}
