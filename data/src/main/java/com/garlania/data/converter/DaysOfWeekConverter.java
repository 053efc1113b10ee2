/*
 * JPA converter between an EnumSet of days and their comma-separated constant names.
 */
package com.garlania.data.converter;

import java.time.DayOfWeek;
import java.util.EnumSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a set of days as their names joined by commas ("MONDAY,FRIDAY"); the import sets such
 * fields as an EnumSet.
 */
@Converter
public class DaysOfWeekConverter implements AttributeConverter<EnumSet<DayOfWeek>, String> {

	@Override
	public String convertToDatabaseColumn(EnumSet<DayOfWeek> days) {
		// An empty set stores an empty string. EnumSet iteration keeps the days in
		// Monday-to-Sunday order.
		return days == null ? null : days.stream().map(DayOfWeek::name).collect(Collectors.joining(","));
	}

	@Override
	public EnumSet<DayOfWeek> convertToEntityAttribute(String names) {
		EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		if (names != null) {
			// Null or blank stored text reads as an empty set, never null. Names must match
			// exactly, so an unknown, padded or lower-case name throws IllegalArgumentException.
			Stream.of(names.split(",")).filter(n -> !n.isBlank()).map(DayOfWeek::valueOf).forEach(days::add);
		}
		return days;
	}
}
