package com.garlania.service.open.api;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A validation warning: the scenario can be run, but the result may not be what is meant.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ApiValidationWarning extends ApiValidationIssue {
}
