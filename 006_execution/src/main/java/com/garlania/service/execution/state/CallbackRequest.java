/*
 * Holds a text together with any number of callback strings.
 */
package com.garlania.service.execution.state;

public class CallbackRequest {

	private final String text;
	private final String[] callbacks;

	public CallbackRequest(String text, String... callbacks) {
		this.text = text;
		this.callbacks = callbacks;
	}

}
