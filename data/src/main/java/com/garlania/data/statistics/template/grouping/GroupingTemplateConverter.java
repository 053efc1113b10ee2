/*
 * JPA attribute converter that keeps a GroupingTemplate in one string column as JSON through a
 * single shared Jackson ObjectMapper. Null maps to null both ways, and Jackson errors become
 * IllegalArgumentException.
 */
package com.garlania.data.statistics.template.grouping;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a {@link GroupingTemplate} as JSON text.
 */
@Converter
public class GroupingTemplateConverter implements AttributeConverter<GroupingTemplate, String> {

	/**
	 * One mapper serves every conversion and is not reconfigured after this line. Unknown JSON
	 * properties are ignored on read, so stored text holding a property GroupingTemplate does not
	 * declare still loads instead of failing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	@Override
	public String convertToDatabaseColumn(GroupingTemplate template) {
		// A null attribute is stored as SQL NULL, not as the JSON text null, and
		// convertToEntityAttribute reads NULL back as null.
		if (template == null) {
			return null;
		}
		try {
			return MAPPER.writeValueAsString(template);
		} catch (JsonProcessingException e) {
			// AttributeConverter methods cannot declare checked exceptions, so Jackson's error is
			// wrapped unchecked and kept as the cause.
			throw new IllegalArgumentException("Cannot write grouping template", e);
		}
	}

	@Override
	public GroupingTemplate convertToEntityAttribute(String json) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, GroupingTemplate.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot read grouping template", e);
		}
	}
}
