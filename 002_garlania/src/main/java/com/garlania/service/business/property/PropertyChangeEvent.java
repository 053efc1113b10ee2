/*
 * Immutable change record with Lombok getters and a constructor that takes all four fields in
 * declared order.
 */
package com.garlania.service.business.property;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A change of one property of an object: the owner, the property name and the values before and
 * after. Either value may be null when it is unknown.
 */
@Getter
@ToString
@AllArgsConstructor
public class PropertyChangeEvent {
	private final Object source;

	private final String propertyName;

	private final Object oldValue;

	private final Object newValue;
}
