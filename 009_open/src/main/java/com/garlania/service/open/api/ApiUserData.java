/*
 * Shows the signed-in user's identity fields and is built through the Lombok builder; it carries
 * no password or role.
 */
package com.garlania.service.open.api;

import lombok.Builder;
import lombok.Data;

/**
 * The current user as the Open API shows it: id, login name, names and email.
 */
@Data
@Builder
public class ApiUserData {

	private Long id;

	private String username;

	private String firstName;

	private String lastName;

	private String email;
}
