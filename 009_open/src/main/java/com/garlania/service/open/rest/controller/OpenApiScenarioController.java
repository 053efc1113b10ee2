/*
 * Exposes scenario deletion, listing and copying under /open/scenario, with each method mapped by
 * both Spring MVC and JAX-RS annotations. Each handler receives the calling User, hidden from the
 * API docs. Where a @PreAuthorize expression is present, it passes that user's username and the
 * project or scenario id to the securityService bean before the body runs. Work is delegated to
 * ScenarioService. Copying starts a job through convertOrCopyScenario; the asynchronous endpoint
 * returns that job response at once. The synchronous endpoint feeds the job id to
 * ImportScenarioService, polls until the job ends, then loads the new scenario to report its id,
 * name and type.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenario;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.open.api.ApiScenarioData;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.Constants;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.ScenarioService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.concurrent.Future;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Any origin may call these endpoints, and browsers may cache the preflight answer for 3600
 * seconds; the ApiKey security scheme is declared for the whole controller in the generated
 * OpenAPI description.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@SecurityRequirement(name = "ApiKey")
@Tag(name = "OpenApi")
@RestController
@RequestMapping("/open/scenario")
@Path("/open/scenario")
@Produces("application/json")
@AllArgsConstructor
@Slf4j
public class OpenApiScenarioController {

    /**
     * Used by every endpoint here, for removal, listing, the copy or conversion that starts a job,
     * and loading the copied scenario.
     */
    private final ScenarioService scenarioService;
    /**
     * Used only by the synchronous copy, to get the job's Future and its progress details from the
     * job id.
     */
    private final ImportScenarioService importScenarioService;

    /**
     * Runs only if the user may edit and delete the scenario; the Boolean from
     * ScenarioService.remove becomes the response body, and Path("") maps it to the controller
     * root for JAX-RS.
     */
    @SuppressWarnings("UnusedReturnValue")
    @UserApiKeyAuthorizedRequest
    @DeleteMapping
    @DELETE
    @PreAuthorize("@securityService.isAllowedToEditAndDeleteScenario(#scenarioId, #user.username)")
    @Path("")
    @Operation(summary = "Deletes a scenario.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(type = "boolean")))})
    public Boolean removeScenarioById(@Parameter(hidden = true) final User user,
                                      @RequestParam @NotNull @QueryParam("scenarioId")
                                      @Parameter(description = "Id of the scenario.") final Long scenarioId) {
        return scenarioService.remove(scenarioId, user.getUsername());
    }

    /**
     * Requires authorization on the project rather than on single scenarios, so every scenario the
     * service returns for that project is listed.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/list")
    @GET
    @PreAuthorize("@securityService.isAuthorizedOnProject(#projectId, #user.username)")
    @Path("/list")
    @Operation(summary = "Returns a list of scenarios for the project with identifier `var:projectId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            array = @ArraySchema(
                                    schema = @Schema(implementation = ApiScenarioData.class))))})
    public List<ApiScenarioData> getScenarios(@Parameter(hidden = true) final User user,
                                              @RequestParam @NotNull @QueryParam("projectId")
                                              @Parameter(description = "Id of the project.") final Long projectId) {
        // Only id, name and type are copied from each service record, so any other fields it holds
        // do not reach the caller; a project without scenarios yields an empty JSON array, and
        // Stream.toList gives an unmodifiable list.
        return scenarioService.getScenarioBasicWithStatusApi(projectId).stream()
                .map(s -> ApiScenarioData.builder()
                        .id(s.getId())
                        .name(s.getName())
                        .type(s.getType())
                        .build()
                )
                .toList();
    }

    /**
     * Requires permission to work with the source scenario; newType selects the type of the
     * result, so the same call serves a plain copy or a conversion.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(value = "/copy", consumes = "application/json")
    @POST
    @Consumes("application/json")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Path("/copy")
    @Operation(summary = "Asynchronously copies or clones the scenario with identifier `var:scenarioId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = ApiImportResponse.class)))})
    public ApiImportResponse copyScenario(
            @Parameter(hidden = true) final User user,
            @RequestParam @NotNull @QueryParam("scenarioId")
            @Parameter(description = "Id of the scenario.") final Long scenarioId,
            @RequestParam @NotNull @QueryParam("newType")
            @Parameter(description = "Type of the new scenario.") final ScenarioType newType,
            @RequestBody final ApiConvertAndCopyParameters parameters
    ) {
        // The service response carrying the job id is returned without waiting for the copy to
        // run.
        return scenarioService.convertOrCopyScenario(scenarioId, newType, parameters, user.getUsername());
    }

    /**
     * Same permission check and inputs as copyScenario, but the request thread is held for the
     * whole copy and returns the new scenario instead of a job response.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(value = "/copySynchronously", consumes = "application/json")
    @POST
    @Consumes("application/json")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Path("/copySynchronously")
    @Operation(summary = "Synchronously copies or clones the scenario with identifier `var:scenarioId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = ApiScenarioData.class)))})
    public ApiScenarioData copyScenarioSynchronously(
            @Parameter(hidden = true) final User user,
            @RequestParam @NotNull @QueryParam("scenarioId")
            @Parameter(description = "Id of the scenario.") final Long scenarioId,
            @RequestParam @NotNull @QueryParam("newType")
            @Parameter(description = "Type of the new scenario.") final ScenarioType newType,
            @RequestBody final ApiConvertAndCopyParameters parameters
    ) {
        // Starts the job exactly as the asynchronous endpoint does; only the job id is used from
        // the response afterwards.
        final ApiImportResponse copyResponse =
                scenarioService.convertOrCopyScenario(scenarioId, newType, parameters, user.getUsername());
        long jobId = copyResponse.getJobId();
        // The Future lets the loop stop once the job has ended, even if the details never reach
        // READY with a scenario id.
        final Future<?> copyJob = importScenarioService.getAsyncImportResultById(jobId);
        ImportExportResultsDetailsDTO importResultDetails;
        // poll the asynchronous copy job until the new scenario is ready or the job has ended
        do {
            // Polling stops when the details exist, the status is READY and a scenario id is
            // present, or when the job has ended. The sleep runs after every poll, including the
            // last one. So with MILLIS_IN_1_SEC per round, a job that is ready on the first poll
            // still takes one pause, and three polls take three.
            importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
            try {
                Thread.sleep(Constants.MILLIS_IN_1_SEC.intValue());
            } catch (InterruptedException e) {
                // An interrupt during the pause is logged and rethrown wrapped in
                // RuntimeException, so the request fails rather than reading the job state again.
                log.error("Got InterruptedException", e);
                throw new RuntimeException(e);
            }
            //noinspection ConstantConditions
        } while (!copyJob.isDone() && (null == importResultDetails ||
                ApiImportingExportingStatus.READY != importResultDetails.getImportingExportingStatus() ||
                null == importResultDetails.getScenarioId())
        );
        // Read again, as the job may have ended during the last pause; a job that ended without
        // a scenario failed.
        importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
        // Covers both missing details and details without a scenario id; the message names the
        // source scenario, not the job.
        ManagerException.throwInternal(null == importResultDetails || null == importResultDetails.getScenarioId(),
                "Copy of scenario %s failed", scenarioId);
        final Long newScenarioId = importResultDetails.getScenarioId();
        // The new scenario is loaded only for its type; the name in the response comes from the
        // job details instead.
        final ApiScenario scenario = scenarioService.getScenario(newScenarioId);
        //noinspection ConstantConditions
        return ApiScenarioData.builder()
                .id(newScenarioId)
                .name(importResultDetails.getScenarioName())
                .type(scenario.type)
                .build();
    }

}
