/*
 * Persists a distribution as its toString text and reads it back with parse. autoApply makes JPA
 * use it for every DistributionValueGenerator attribute, and null, blank or unreadable text reads
 * as null.
 */
package com.garlania.data.distribution;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a distribution as its text, e.g. "uniform(1, 5)".
 */
@Converter(autoApply = true)
public class DistributionValueGeneratorConverter implements AttributeConverter<DistributionValueGenerator, String> {

	@Override
	public String convertToDatabaseColumn(DistributionValueGenerator attribute) {
		return attribute == null ? null : attribute.toString();
	}

	@Override
	public DistributionValueGenerator convertToEntityAttribute(String dbData) {
		return DistributionValueGenerator.parse(dbData);
	}
}
