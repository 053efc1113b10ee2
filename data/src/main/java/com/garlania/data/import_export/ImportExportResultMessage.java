/*
 * Accumulates the text of one import/export message; later lines are appended to the same string.
 */
package com.garlania.data.import_export;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message of an import/export result. Messages of several steps are collected into the one
 * scrollable text, one per line.
 */
@Getter
@Setter
@NoArgsConstructor
public class ImportExportResultMessage {

	private String scrollableMessage;

	public ImportExportResultMessage(String scrollableMessage) {
		this.scrollableMessage = scrollableMessage;
	}

	/**
	 * Adds the text as a new line; an empty message takes it as its first line.
	 */
	public void appendToScrollableMessage(String message) {
		// Null or empty text is ignored, so no blank lines appear.
		if (message == null || message.isEmpty()) {
			return;
		}
		if (scrollableMessage == null || scrollableMessage.isEmpty()) {
			scrollableMessage = message;
		} else {
			// For example, "a" followed by "b" gives "a\nb".
			scrollableMessage = scrollableMessage + "\n" + message;
		}
	}

	@Override
	public String toString() {
		// Returns null when nothing has been added.
		return scrollableMessage;
	}
}
