/*
 * Carries a text value for the selected cells. getValueObject hands the String to the base type as
 * a plain Object, just as the list and number variants do.
 */
package com.garlania.service.open.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Sets a text value in the selected cells.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiStringIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {

	private String value;

	/**
	 * The value handed on to the table update; not a JSON property.
	 */
	@JsonIgnore
	@Override
	public Object getValueObject() {
		return value;
	}
}
