/*
 * Holds the fields shared by ApiValidationError and ApiValidationWarning. Since both subclasses
 * add nothing, the subclass alone tells the severity.
 */
package com.garlania.service.open.api;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A validation message of a scenario with the translated descriptions of the places it refers to.
 */
@Data
@NoArgsConstructor
public abstract class ApiValidationIssue {

	private String message;

	private List<String> source;
}
