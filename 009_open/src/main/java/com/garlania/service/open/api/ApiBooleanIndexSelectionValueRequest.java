/*
 * Carries a Boolean for the selected cells and hands it on as text through getValueObject, which
 * overrides the base selection request; a null value stays null.
 */
package com.garlania.service.open.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Sets a switch value in the selected cells.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiBooleanIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {

	/**
	 * Boxed, so a request without a value deserialises to null rather than false.
	 */
	private Boolean value;

	/**
	 * The value handed on to the table update; not a JSON property.
	 */
	@JsonIgnore
	@Override
	public Object getValueObject() {
		// The tables read a switch value as its text, "true" or "false".
		return null == value ? null : value.toString();
	}
}
