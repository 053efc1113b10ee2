package com.garlania.service.open.api;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A validation error: the scenario cannot be run until it is fixed.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiValidationError extends ApiValidationIssue {
}
