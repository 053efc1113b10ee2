/*
 * Interface for a dimension of a statistic value. In JSON a key is written as its bare name
 * through getName. It is read back by FromName, which passes the name to StatisticsKeyConverter,
 * so JSON and the database map names to keys in the same way.
 */
package com.garlania.data.statistics;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;

/**
 * A dimension a statistic value is keyed by: one of the built-in {@link StatisticsKeys} or a
 * {@link CustomStatisticsKey}. In JSON a key is its name.
 */
@JsonDeserialize(converter = StatisticsKey.FromName.class)
public interface StatisticsKey {

	@JsonValue
	String getName();

	/** Message key used to show the key to the user. */
	String getI18nName();

	/** Reads a key from its name, as {@link StatisticsKeyConverter} does. */
	class FromName extends StdConverter<String, StatisticsKey> {

		/**
		 * The converter has no fields, so one shared instance serves every call.
		 */
		private static final StatisticsKeyConverter CONVERTER = new StatisticsKeyConverter();

		@Override
		public StatisticsKey convert(String name) {
			return CONVERTER.convertToEntityAttribute(name);
		}
	}
}
