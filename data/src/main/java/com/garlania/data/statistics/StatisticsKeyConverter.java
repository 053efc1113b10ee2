/*
 * JPA converter that stores a key as its name. On reading, it first looks the name up among the
 * built-in enum constants and otherwise creates a new custom key; null maps to null in both
 * directions.
 */
package com.garlania.data.statistics;

import java.util.Arrays;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a statistic key by its name; names of built-in keys read back as {@link StatisticsKeys},
 * any other name as a {@link CustomStatisticsKey}.
 */
@Converter
public class StatisticsKeyConverter implements AttributeConverter<StatisticsKey, String> {

	@Override
	public String convertToDatabaseColumn(StatisticsKey key) {
		return key == null ? null : key.getName();
	}

	@Override
	public StatisticsKey convertToEntityAttribute(String name) {
		if (name == null) {
			return null;
		}
		// The match is on the exact constant name and is case-sensitive: "PRODUCT" reads back as
		// StatisticsKeys.PRODUCT, while "product" becomes a CustomStatisticsKey. The map step
		// widens the type to StatisticsKey so that orElseGet can return the custom key.
		return Arrays.stream(StatisticsKeys.values())
				.filter(k -> k.name().equals(name))
				.<StatisticsKey>map(k -> k)
				.findFirst()
				.orElseGet(() -> new CustomStatisticsKey(name));
	}
}
