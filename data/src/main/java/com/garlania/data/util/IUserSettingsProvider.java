package com.garlania.data.util;

import com.garlania.data.auth.UserSettings;

/**
 * Gives the settings of a user.
 */
public interface IUserSettingsProvider {

	/**
	 * @return the settings of the user with the name given
	 */
	UserSettings getUserSettings(String username);
}
