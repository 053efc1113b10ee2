/*
 * Declares lookups that turn a message code into text for a given locale, with or without
 * parameter values.
 */
package com.garlania.service.localization;

import java.util.Locale;
import java.util.Map;

public interface IAlxMessageSource {

	String getMessage(String code, Object[] parameterContent, Locale locale);

	String getMessage(String code, Locale locale);

	@Deprecated(forRemoval = true)
	Map<String, String> getMessages(Locale locale);

	String getMessageCodeCachedIgnoreCase(String code, Locale locale);

}
