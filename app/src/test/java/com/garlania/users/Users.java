/*
 * Spring component that creates test users with random unique names, registered through the
 * program's own UserService. Each user's email equals its name, and all share PASSWORD and the
 * same first and last name, which lets tests compare the Open API's user fields against fixed
 * values.
 */
package com.garlania.users;

import java.util.UUID;

import org.springframework.stereotype.Component;

import com.garlania.service.api.user.ApiUser;
import com.garlania.service.security.auth.UserService;

import lombok.RequiredArgsConstructor;

/**
 * Input of the user, settings, administration and product tests: users with unique names,
 * registered through the program's own UserService.
 */
@Component
@RequiredArgsConstructor
public class Users {

	/**
	 * Name of the administrator account that the tests assume already exists.
	 */
	public static final String ADMIN = "admin@localhost";
	public static final String PASSWORD = "first-password";

	private final UserService userService;

	public static String uniqueName() {
		return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
	}

	public static ApiUser newUser(String username) {
		return ApiUser.builder().username(username).email(username).password(PASSWORD)
				.firstName("Ann").lastName("Lee").build();
	}

	/** Registers a new user (as the user registration does) and returns its name. */
	public String register() {
		String username = uniqueName();
		userService.register(newUser(username));
		return username;
	}
}
