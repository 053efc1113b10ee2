/*
 * Holds an error message as header, body and tail strings.
 */
package com.garlania.service.execution.state;

public class ErrorMessage {

	private final String header;
	private final String body;
	private final String tail;

	public ErrorMessage(String header, String body, String tail) {
		this.header = header;
		this.body = body;
		this.tail = tail;
	}
}
