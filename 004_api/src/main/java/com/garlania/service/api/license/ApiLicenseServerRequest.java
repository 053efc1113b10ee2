/*
 * Mutable holder of license server connection settings, with optional proxy host, credentials and
 * port, filled through the builder, setters or public fields.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class ApiLicenseServerRequest {

	public String server;

	/**
	 * A primitive int, so an unset port reads as 0.
	 */
	public int port;

	public boolean useProxy;

	public String httpProxy;

	public String proxyLogin;

	public String proxyPassword;

	public String proxyPort;
}
