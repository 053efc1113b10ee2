/*
 * Lets JPA store a ScenarioVersion as text and read it back through ScenarioVersion.get.
 */
package com.garlania.data.scenario;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a {@link ScenarioVersion} as its text form.
 */
@Converter
public class ScenarioVersionConverter implements AttributeConverter<ScenarioVersion, String> {

	@Override
	public String convertToDatabaseColumn(ScenarioVersion attribute) {
		// Writes the full form, such as "3.4.4", which get matches exactly on reading.
		return attribute == null ? null : attribute.toString();
	}

	@Override
	public ScenarioVersion convertToEntityAttribute(String dbData) {
		// Both null and text that is no known version read back as a null attribute.
		return ScenarioVersion.get(dbData);
	}
}
