/*
 * Holds the outcome of a license drop and is built through the Lombok builder.
 */
package com.garlania.service.open.api;

import lombok.Builder;
import lombok.Data;

/**
 * Result of dropping the user's license: whether it succeeded and the translated message.
 */
@Data
@Builder
public class ApiLicenseDropData {

	private Boolean success;

	private String message;
}
