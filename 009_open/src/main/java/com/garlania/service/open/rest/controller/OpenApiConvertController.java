/*
 * Publishes REST endpoints under /open/convert that turn the result of a run into a new scenario,
 * one endpoint per result kind. Each endpoint is marked UserApiKeyAuthorizedRequest, so the
 * API-key aspect supplies the hidden User argument. A PreAuthorize check asks securityService
 * whether that user may work with the given run. Each method body forwards the query values, any
 * JSON body and, where used, a locale to ConversionService. It then passes the returned scenario
 * through OpenApiControllerHelper.toApiScenarioData to build the response.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.open.api.ApiScenarioData;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.OpenApiControllerHelper;
import com.garlania.service.services.ConversionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped for both Spring MVC and JAX-RS. The OpenAPI tag and the ApiKey security requirement
 * document every endpoint, and CORS allows any origin with a one-hour preflight cache.
 */
@Slf4j
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/open/convert")
@Path("/open/convert")
@RequiredArgsConstructor
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "OpenApi")
@SecurityRequirement(name = "ApiKey")
public class OpenApiConvertController {
	private final ConversionService conversionService;

	/**
	 * Maps every service result into the ApiScenarioData returned to clients.
	 */
	private final OpenApiControllerHelper openApiControllerHelper;

	/**
	 * The PreAuthorize expression reads #runId and #user.username by parameter name. The user
	 * argument is the one the API-key aspect fills by name, so renaming either parameter breaks
	 * the check.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(value = "/gfa", consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("/gfa")
	@Consumes({MediaType.APPLICATION_JSON})
	@PreAuthorize("@securityService.isAllowedToWorkWithRun(#runId, #user.username)")
	@Operation(summary  = "Converts the GFA result with identifier `var:runId` to a new scenario with type `var:scenarioType`.", responses = {
			@ApiResponse(responseCode = "200", description = "OK",
					content = { @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiScenarioData.class)) })
	})
	public ApiScenarioData convertGFAResultToScenario(@Parameter(hidden = true) User user,
													@Parameter(hidden = true) Locale locale,
													@RequestParam @NotNull @Parameter(description = "Id of the run.") @QueryParam("runId") final Long runId,
													@RequestParam @NotNull @Parameter(description = "Type of the new scenario.") @QueryParam("scenarioType") final ScenarioType scenarioType,
													@RequestBody ApiConvertAndCopyParameters parameters) {
		// Delegates with the injected locale and the resolved username, then maps the service
		// result to the response type.
		return openApiControllerHelper.toApiScenarioData(conversionService.convertGfaResultToScenario(runId, scenarioType, parameters, locale, user.getUsername()));
	}

	/**
	 * Same shape as the GFA endpoint, but without a scenario type or a locale.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(value = "/sse", consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("/sse")
	@Consumes({MediaType.APPLICATION_JSON})
	@PreAuthorize("@securityService.isAllowedToWorkWithRun(#runId, #user.username)")
	@Operation(summary  = "Converts the Safety stock estimation result with identifier `var:runId` to a new scenario.", responses = {
			@ApiResponse(responseCode = "200", description = "OK",
					content = { @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiScenarioData.class)) })
	})
	public ApiScenarioData convertSSEResultToScenario(@Parameter(hidden = true) User user,
													  @RequestParam @NotNull @Parameter(description = "Id of the run.") @QueryParam("runId") final Long runId,
													  @RequestBody ApiConvertAndCopyParameters parameters,
                                                      @RequestParam(defaultValue = "false") @Parameter(description = "Update parent scenario flag.") @DefaultValue("false") @QueryParam(value = "updateParentScenario") final Boolean updateParentScenario) {
		// updateParentScenario defaults to false in both the Spring and JAX-RS bindings, so an
		// omitted query parameter passes false.
		return openApiControllerHelper.toApiScenarioData(conversionService.convertSSEResultToScenario(runId, parameters, updateParentScenario, user.getUsername()));
	}

	/**
	 * resultOptionId selects which iteration of the NO result is converted. All three query values
	 * are marked required with NotNull.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(value = "/no", consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("/no")
	@Consumes({MediaType.APPLICATION_JSON})
	@PreAuthorize("@securityService.isAllowedToWorkWithRun(#runId, #user.username)")
	@Operation(summary  = "Converts `var:resultOptionId` iteration of the NO result with identifier `var:runId` to a new scenario with type `var:scenarioType`.", responses = {
			@ApiResponse(responseCode = "200", description = "OK",
					content = { @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiScenarioData.class)) })
	})
	public ApiScenarioData convertNOResultToScenario(@Parameter(hidden = true) User user,
													   @RequestParam @NotNull @Parameter(description = "Id of the run.") @QueryParam("runId") final Long runId,
													   @RequestParam @NotNull @Parameter(description = "Type of the new scenario.") @QueryParam("scenarioType") final ScenarioType scenarioType,
													   @RequestParam @NotNull @Parameter(description = "Identifier of the result option.") @QueryParam(value = "resultOptionId") final Integer resultOptionId,
													 @RequestBody ApiConvertAndCopyParameters parameters) {
		// Unlike the GFA and variation endpoints, the locale here comes from LocaleContextHolder
		// on the current thread rather than from an injected parameter.
		return openApiControllerHelper.toApiScenarioData(conversionService.convertNOResultToScenario(runId, resultOptionId, scenarioType, parameters, LocaleContextHolder.getLocale(), user.getUsername()));
	}

	/**
	 * A GET with no body: only the run and the result option index select what is converted.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/variation")
	@GET
	@Path("/variation")
	@PreAuthorize("@securityService.isAllowedToWorkWithRun(#runId, #user.username)")
	@Operation(summary  = "Converts `var:resultOptionId` iteration of the Variation result with identifier `var:runId` to a new scenario.", responses = {
			@ApiResponse(responseCode = "200", description = "OK",
					content = { @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiScenarioData.class)) })
	})
	public ApiScenarioData convertVariationResultToScenario(@Parameter(hidden = true) User user,
														 @Parameter(hidden = true) Locale locale,
														 @RequestParam @NotNull @Parameter(description = "Id of the run.") @QueryParam("runId") final Long runId,
														 @RequestParam @NotNull @Parameter(description = "Identifier of the result option.") @QueryParam(value = "resultOptionId") final Integer resultOptionId) {
		// No copy parameters are sent. The service gets only the run, the option, the locale and
		// the username.
		return openApiControllerHelper.toApiScenarioData(conversionService.convertVariationResultToScenario(runId, resultOptionId, locale, user.getUsername()));
	}

	/**
	 * Here the user parameter comes after runId and scenarioName. The aspect matches by name, so
	 * position does not matter.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/last-mile-optimization")
	@GET
	@Path("/last-mile-optimization")
	@PreAuthorize("@securityService.isAllowedToWorkWithRun(#runId, #user.username)")
	@Operation(summary  = "Converts the Last mile optimization result with the defined `var:runId` to a new scenario.", responses = {
			@ApiResponse(responseCode = "200", description = "OK",
					content = { @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ApiScenarioData.class)) })
	})
	public ApiScenarioData convertLastMileOptimizationResultToScenario(@RequestParam @NotNull @Parameter(description = "Id of the run.") @QueryParam("runId") final Long runId,
														 @RequestParam(required = false) @Parameter(description = "Name of the scenario.")@QueryParam(value = "scenarioName") final String scenarioName,
														 @Parameter(hidden = true) User user,
														 @Parameter(hidden = true) Locale locale) {
		// A fresh parameter object carries only the optional scenario name as resultName, and
		// other fields keep their defaults. A missing scenarioName leaves resultName null.
		final ApiConvertAndCopyParameters parameters = new ApiConvertAndCopyParameters();
		parameters.resultName = scenarioName;
		// The username is not passed to the service. The user argument serves only the
		// PreAuthorize check.
		return openApiControllerHelper.toApiScenarioData(conversionService.convertLastMileOptimizationResultToScenario(runId, parameters, locale));
	}
}
