/*
 * Models a message argument as either a StringValue holding literal text or the shared Property
 * placeholder; asString gives the text, which for the placeholder is the word property.
 */
package com.garlania.service.business.validation;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An argument of a status message: a plain string, or a placeholder for the validated property,
 * which the validation run replaces with the property it checked.
 */
public abstract class StatusMessageArgument {

	/**
	 * The argument as plain text.
	 */
	public abstract String asString();

	/**
	 * The placeholder for the validated property.
	 */
	public static StatusMessageArgument property() {
		// property() always returns this same instance.
		return Property.INSTANCE;
	}

	@Getter
	@EqualsAndHashCode(callSuper = false)
	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	public static class StringValue extends StatusMessageArgument {
		/**
		 * Equality compares value, so two StringValues of the same text are equal.
		 */
		private final String value;

		public static StringValue of(String value) {
			return new StringValue(value);
		}

		@Override
		public String asString() {
			return value;
		}
	}

	public static class Property extends StatusMessageArgument {
		private static final Property INSTANCE = new Property();

		@Override
		public String asString() {
			return "property";
		}
	}
}
