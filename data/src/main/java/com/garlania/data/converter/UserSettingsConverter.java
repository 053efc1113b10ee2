/*
 * Stores UserSettings as JSON through the shared mapper of JsonAttributeConverter.
 */
package com.garlania.data.converter;

import com.garlania.data.auth.UserSettings;
import jakarta.persistence.Converter;

@Converter
public class UserSettingsConverter extends JsonAttributeConverter<UserSettings>
		implements jakarta.persistence.AttributeConverter<UserSettings, String> {

	public UserSettingsConverter() {
		super(UserSettings.class);
	}
}
