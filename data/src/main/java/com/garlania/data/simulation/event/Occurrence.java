/*
 * Three occurrence shapes share one abstract type: a fixed date-time, a random delay drawn from a
 * distribution, and a random moment between two dates. Each subclass reports its OccurrenceType
 * and exposes its data as one Serializable time value. The factory method goes the other way,
 * building a subclass from a type and such a value, which Event uses for its type and time
 * accessors.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.distribution.DistributionValueGenerator;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * When an event happens. Stored as a JSON value whose "type" key holds the
 * {@link OccurrenceType} name (see {@link OccurrenceConverter}).
 */
public abstract class Occurrence implements Serializable {

	public abstract OccurrenceType getType();

	/**
	 * @return the value shown as the event's occurrence time: a date-time, a distribution or a
	 * date pair
	 */
	public abstract Serializable getTime();

	/**
	 * Builds the occurrence of the given type from an occurrence time value; a value of another
	 * shape gives the type's default.
	 */
	public static Occurrence of(OccurrenceType type, Serializable time) {
		// A null type yields no occurrence at all.
		if (type == null) {
			return null;
		}
		// The switch covers every OccurrenceType constant, so a new constant needs a case here and
		// in OccurrenceConverter.
		return switch (type) {
			// Anything other than a LocalDateTime, including a plain LocalDate, gives a Date with
			// a null date-time.
			case Date -> new Date(time instanceof LocalDateTime dt ? dt : null);
			case Delay -> new RandomDelayInDays(time instanceof DistributionValueGenerator d ? d : null);
			// The pair is unpacked into a separate start and end. Anything other than a DatePair
			// gives both ends null.
			case Random -> time instanceof DatePair p ? new BetweenDates(p.getStart(), p.getEnd()) : new BetweenDates(null, null);
		};
	}

	/** At a fixed date and time. */
	@Getter
	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode(callSuper = false)
	public static class Date extends Occurrence {
		/**
		 * Null when the occurrence was built from a time value of another shape.
		 */
		private LocalDateTime dateTime;

		@Override
		public OccurrenceType getType() {
			return OccurrenceType.Date;
		}

		@Override
		public Serializable getTime() {
			return dateTime;
		}
	}

	/** After a random number of days drawn from the distribution. */
	@Getter
	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode(callSuper = false)
	public static class RandomDelayInDays extends Occurrence {
		private DistributionValueGenerator distribution;

		@Override
		public OccurrenceType getType() {
			return OccurrenceType.Delay;
		}

		@Override
		public Serializable getTime() {
			// Returns the distribution itself, cast to Serializable.
			return (Serializable) distribution;
		}
	}

	/** At a uniformly drawn moment from the start of the first day to the end of the last. */
	@Getter
	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode(callSuper = false)
	public static class BetweenDates extends Occurrence {
		private LocalDate start;
		private LocalDate end;

		@Override
		public OccurrenceType getType() {
			return OccurrenceType.Random;
		}

		@Override
		public Serializable getTime() {
			// Builds a new DatePair on each call, so results compare equal by value but not by
			// identity.
			return new DatePair(start, end);
		}
	}
}
