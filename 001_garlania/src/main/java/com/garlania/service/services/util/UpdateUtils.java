/*
 * Fetches a text resource with an HTTP GET and returns its body as one string. Non-HTTP URLs end
 * in a RuntimeException, an unknown host is rethrown as a RuntimeException, and other IO failures
 * propagate as IOException. The connection is disconnected whatever the outcome.
 */
package com.garlania.service.services.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateUtils {
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Connect timeout in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;

	public static String readTextFile(String urlString, final String encoding) throws IOException {
		if (urlString == null) {
			throw new IllegalArgumentException("URL must be not null");
		}
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
			StringBuilder builder = new StringBuilder();
			try {
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setDoInput(true);
				httpURLConnection.connect();
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(httpURLConnection.getInputStream(), encoding))) {
					String s;
					while ((s = in.readLine()) != null) {
						// readLine drops the original terminators, so "a\r\nb" becomes "a",
						// separator, "b", separator, always with a trailing separator.
						builder.append(s).append(LINE_SEPARATOR);
					}
				}
			} catch (UnknownHostException e) {
				
				throw new RuntimeException(e.getMessage(), e);
			}finally
			{
				if(httpURLConnection != null)
				{
					try {
						httpURLConnection.disconnect();
					} catch (Throwable e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			return builder.toString();
		}
		
		// Reached for URLs whose connection is not an HttpURLConnection, such as file URLs.
		throw new RuntimeException("Invalid connection type. HTTP expected.");
		
	}
}
