/*
 * Serializable value object for a user's licence, with Lombok accessors, equals and a builder;
 * toBuilder produces an edited copy.
 */
package com.garlania.data.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * The licence a user holds: its key and, for server licences, the server and proxy to lease it
 * from. An info without key means no licence. Stored as JSON in the user row.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LicenseKeyInfo implements Serializable {

	private LicenseKeyType type;
	/**
	 * Lombok's generated equals and hashCode compare this array by its contents.
	 */
	private byte[] key;
	private String serverPublicStore;
	private String serverAddress;
	/**
	 * This is a primitive int, so an unset port reads as 0.
	 */
	private int serverPort;
	private String user;
	private String computer;
	/** Milliseconds since the epoch of the last check, as text. */
	private String lastTime;
	/** Lease update period of a server licence, as text. */
	private String updateLeaseTime;
	private String orderId;
	private String company;
	private boolean useProxy;
	private String proxyAddress;
	private String proxyLogin;
	private String proxyPassword;
	/** Why the licence was taken away, when it was. */
	private String lackOfLicenseReason;
}
