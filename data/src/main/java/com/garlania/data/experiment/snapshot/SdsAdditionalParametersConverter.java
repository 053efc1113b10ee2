/*
 * JPA converter for SdsAdditionalParameters columns. The JSON conversion lives in
 * JsonAttributeConverter, which is given the class token so the text is read back as this type.
 */
package com.garlania.data.experiment.snapshot;

import com.garlania.data.converter.JsonAttributeConverter;

import jakarta.persistence.Converter;

/** Stores {@link SdsAdditionalParameters} as JSON text. */
@Converter
public class SdsAdditionalParametersConverter extends JsonAttributeConverter<SdsAdditionalParameters>
		implements jakarta.persistence.AttributeConverter<SdsAdditionalParameters, String> {

	public SdsAdditionalParametersConverter() {
		super(SdsAdditionalParameters.class);
	}
}
