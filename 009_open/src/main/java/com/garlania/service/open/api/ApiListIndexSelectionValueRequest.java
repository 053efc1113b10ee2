/*
 * Carries a list value for the selected cells. The JSON property value fills the field, and
 * getValueObject hands it to the shared base type as a plain Object. Equality and toString include
 * the base class's fields.
 */
package com.garlania.service.open.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Sets a list value in the selected cells.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiListIndexSelectionValueRequest extends ApiBaseIndexSelectionValueRequest {

	private List<Object> value;

	/**
	 * The value handed on to the table update; not a JSON property.
	 */
	@JsonIgnore
	@Override
	public Object getValueObject() {
		return value;
	}
}
