/*
 * Carries one named run configuration value together with the entity property it maps to. Lombok
 * adds accessors, toString and a no-argument constructor beside the two explicit constructors.
 */
package com.garlania.service.business;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One parameter of a run configuration: the name the API uses, the name of the entity property it
 * is written to, and its value.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class RunConfigurationParameterDTO {

	private String parameterName;

	private String entityPropertyName;

	private Object parameter;

	/**
	 * The entity property has the same name as the parameter.
	 */
	public RunConfigurationParameterDTO(String parameterName, Object parameter) {
		// For example, ("demand", 5) gives parameterName and entityPropertyName both "demand" and
		// parameter 5.
		this(parameterName, parameterName, parameter);
	}

	public RunConfigurationParameterDTO(String parameterName, String entityPropertyName, Object parameter) {
		this.parameterName = parameterName;
		this.entityPropertyName = entityPropertyName;
		this.parameter = parameter;
	}
}
