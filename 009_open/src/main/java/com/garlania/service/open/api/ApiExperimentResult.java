/*
 * Experiment result, created with the builder, holding its id, validation status and the
 * validation errors and warnings for it.
 */
package com.garlania.service.open.api;

import com.garlania.service.business.validation.ValidationStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiExperimentResult {

	private Long experimentResultId;

	private ValidationStatus validationStatus;

	private List<ApiValidationError> validationErrors;

	private List<ApiValidationWarning> validationWarnings;
}
