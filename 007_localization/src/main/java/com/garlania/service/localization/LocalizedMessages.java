package com.garlania.service.localization;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Binds one locale to a message source so callers pass only codes. Equality and hash include the
 * mutable map, so replacing it changes both.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public class LocalizedMessages {

	/** The locale. */
	private final Locale locale;

	/** The message source. */
	private final IAlxMessageSource messageSource;

	@Deprecated(forRemoval = true)
	@Setter
	private Map<String, String> keysByValue = new HashMap<>( );

	/**
	 * Gets the message.
	 *
	 * @param code the code
	 *
	 * @return the message
	 */
	public String getMessage( final String code ) {
		return this.messageSource.getMessage( code, this.locale );
	}

	/**
	 * Gets the message.
	 *
	 * @param parameterContent the parameter content
	 * @param code             the code
	 *
	 * @return the message
	 */
	public String getMessage( final String code, final Object... parameterContent ) {
		return this.messageSource.getMessage( code, parameterContent, this.locale );
	}

	/**
	 * Replaces every code token in the given text with its localized message.
	 */
	public String getComplexMessage( final String complexCode ) {
		var localizedValue = complexCode;
		// Tokens are runs of letters, digits, underscores and hyphens, so "a-b c" yields "a-b" and
		// "c".
		final var constants = complexCode.split( "[^a-zA-Z0-9_-]" );

		for ( final var code : constants ) {
			if ( code.isEmpty( ) ) {
				continue;
			}
			// Replaces every occurrence in the text built so far, so later tokens also rewrite
			// earlier messages.
			localizedValue = localizedValue.replace( code, getMessage( code ) );
		}
		return localizedValue;
	}

}
