package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.charts.ApiChartMetadataShort;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.charts.ApiPage;
import com.garlania.service.api.charts.ApiResultOptionsRequest;
import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiBasicRunConfiguration;
import com.garlania.service.api.experiment.ApiRunExperiment;
import com.garlania.service.api.run.ApiBasicRun;
import com.garlania.service.api.statistics.ApiStatisticsConfiguration;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.import_export.excel.ExcelUtil;
import com.garlania.service.business.validation.ValidationStatus;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.open.api.ApiDashboardChartData;
import com.garlania.service.open.api.ApiDashboardPage;
import com.garlania.service.open.api.ApiExperimentResult;
import com.garlania.service.open.api.ApiExperimentResultData;
import com.garlania.service.open.api.ApiExperimentResultOption;
import com.garlania.service.open.api.ApiOptionRequest;
import com.garlania.service.open.api.ApiStrictTableChartData;
import com.garlania.service.open.api.ApiValidationError;
import com.garlania.service.open.api.ApiValidationWarning;
import com.garlania.service.open.api.rc.ApiARunConfigurationWrapper;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.OpenApiControllerHelper;
import com.garlania.service.services.ChartDataService;
import com.garlania.service.services.ChartPageExportService;
import com.garlania.service.services.ChartPageService;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.ExperimentService;
import com.garlania.service.services.ResultOptionsService;
import com.garlania.service.services.StatisticsConfigurationService;
import com.garlania.service.services.ValidationService;
import com.garlania.service.services.variation.VariationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for managing experiments in the open API.
 */
@Slf4j
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/open/experiments")
@Path("/open/experiments")
@Produces(MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "OpenApi")
@SecurityRequirement(name = "ApiKey")
@RequiredArgsConstructor
public class OpenApiExperimentsController {
    /**
     * This is the fixed paging window for endpoints that expose no skip/take: rows 0 to 999. A
     * scenario or result with more than 1000 rows yields only the first 1000 through those
     * endpoints. Both values are shared by every call in this class.
     */
    private static Integer defaultSkip = 0;
    private static Integer defaultTake = 1000;

    private final OpenApiControllerHelper openApiControllerHelper;
    private final ExperimentService experimentService;
    private final ExecutionService executionService;
    private final ChartPageService chartPageService;
    private final ChartDataService chartDataService;
    private final ResultOptionsService resultOptionsService;
    private final ValidationService validationService;
    private final ChartPageExportService chartPageExportService;
    private final VariationService variationService;
    private final StatisticsConfigurationService statisticsConfigurationService;

    private final Integer MILLIS_IN_1_SEC = 1000;

    /**
     * Returns a list of experiments available for a given scenario.
     *
     * @param projectId the ID of the project
     * @param scenarioId the ID of the scenario
     * @return the list of experiments
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/list")
    @GET
    @Path("/list")
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user)")
    @Operation(summary = "Returns a list of experiments available for a given scenario.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            array = @ArraySchema(schema = @Schema(implementation = ApiBasicRunConfiguration.class))))})
    public List<ApiBasicRunConfiguration> getExperiments(@Parameter(hidden = true) User user,
                                                         @RequestParam @NotNull @Parameter(description = "Id of the project.") @QueryParam("projectId") Long projectId,
                                                         @RequestParam @NotNull @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId) {
        // Run configurations of type CUSTOM are dropped, so this list never contains them. The
        // authorization check is project membership for projectId, and the service receives
        // scenarioId first, then projectId.
        return experimentService.listRcWithState(scenarioId, projectId).stream().filter(rc -> ExperimentType.CUSTOM != rc.type).collect(Collectors.toList());
    }

    /**
     * Returns an experiment of a given type available for a given scenario.
     *
     * @param user the current user
     * @param scenarioId the ID of the scenario
     * @param experimentType the type of the experiment
     * @return the experiment
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/experiment")
    @GET
    @Path("/experiment")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Operation(summary = "Returns an experiment of a given type available for a given scenario.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiARunConfigurationWrapper.class)))})
    public ApiARunConfigurationWrapper getExperiment(@Parameter(hidden = true) User user,
                                              @RequestParam @NotNull @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId,
                                              @RequestParam @NotNull @Parameter(description = "Type of the experiment.") @QueryParam("experimentType") ExperimentType experimentType) {
        // The configuration is looked up by scenario and type. The wrapper picks the concrete API
        // shape for it.
        ApiARunConfiguration runConfiguration = experimentService.getRunConfiguration(scenarioId, experimentType);
        return ApiARunConfigurationWrapper.createApiRunConfiguration(runConfiguration);
    }

    /**
     * Starts the experiment asynchronously.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @param skipScenarioWarnings whether to skip scenario warnings
     * @param locale the locale for i18n
     * @return the response with the experiment result ID
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/run")
    @GET
    @Path("/run")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Starts the experiment asynchronously.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiRunExperiment.class)))})
    public ApiRunExperiment runExperiment(@Parameter(hidden = true) User user,
                                                @RequestParam @NotNull @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                @RequestParam(required = false, defaultValue = "false") @Parameter(description = "Whether to skip scenario warnings.") @QueryParam("skipScenarioWarnings") Boolean skipScenarioWarnings,
                                                @Parameter(hidden = true) Locale locale) {
        // The experiment data is loaded for rcId before the start, only to decide which executor
        // runs it.
        IExperimentData experimentData = openApiControllerHelper.getExperimentData(rcId);
        // The experiment type decides the executor: SIMULATION goes to runFast, and every other
        // type goes to run. The type is read from the stored experiment data for rcId, so a run of
        // the wrong kind cannot be picked by the caller.
        if (experimentData.getType() == ExperimentType.SIMULATION) {
            return executionService.runFast(rcId, user.getUsername(), skipScenarioWarnings, locale);
        } else {
            return executionService.run(rcId, user.getUsername(), skipScenarioWarnings, locale);
        }
    }

    /**
     * Starts the experiment synchronously.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @param locale the locale for i18n
     * @return the response with the experiment result
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/run-synchronously")
    @GET
    @Path("/run-synchronously")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Starts the experiment synchronously.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiExperimentResult.class)))})
    public ApiExperimentResult runExperimentSynchronously(@Parameter(hidden = true) User user,
                                                         @RequestParam @NotNull @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                         @Parameter(hidden = true) Locale locale) {
        IExperimentData experimentData = openApiControllerHelper.getExperimentData(rcId);
        final IExperimentRun<?> run;
        // This uses the same dispatch by type as the asynchronous start, but calls the overloads
        // that take no skipScenarioWarnings flag.
        if (experimentData.getType() == ExperimentType.SIMULATION) {
            run = executionService.runFast(rcId, user.getUsername(), locale);
        } else {
            run = executionService.run(rcId, user.getUsername(), locale);
        }
        // There is no timeout of its own in this wait. The request thread stays here until the
        // polled state reports finished or failed, however long the run takes.
        ExecutionState executionState;
        // The status is read before the sleep, so an already finished run still costs one full
        // second before the loop exits. The result is reported at most about one poll interval
        // after the state changes.
        do {
            executionState = executionService.getStatus(rcId);
            try {
                // The poll interval is one second (MILLIS_IN_1_SEC = 1000 ms). Lowering it raises
                // the number of getStatus calls per running request proportionally.
                Thread.sleep(MILLIS_IN_1_SEC);
            } catch (InterruptedException e) {
                log.error("Got InterruptedException", e);
                throw new RuntimeException(e);
            }
        } while (!executionState.isFinished() && !executionState.isFailed());

        // The scenario id comes from the experiment data read before the run. All validation data
        // below is fetched for that scenario.
        Long scenarioId = experimentData.getScenario().getId();
        // The result id comes from the run object returned when the run was started, not from the
        // polled state. The validation status is read only after the wait, so it reflects the
        // scenario as it is when the run ends.
        final ApiExperimentResult.ApiExperimentResultBuilder responseBuilder = ApiExperimentResult.builder()
                .experimentResultId(run.getExperimentData().getId())
                .validationStatus(validationService.getScenarioValidationStatus(scenarioId));

        // Errors are read with the fixed 0..1000 window and the "validation-panel-error" key. This
        // matches the /validation-errors endpoint, so both return the same first 1000 errors.
        List<ApiValidationError> validationErrors =
                openApiControllerHelper.toValidationIssues(
                        ApiValidationError.class,
                        locale,
                        validationService.getValidationIndicatorsInformation(
                                scenarioId, defaultSkip, defaultTake, "validation-panel-error", true, locale
                        )
                );
        // An empty list is left unset on the builder rather than set to an empty list. The
        // response then carries whatever the builder default is for that field.
        if (validationErrors.size() > 0) {
            responseBuilder.validationErrors(validationErrors);
        }

        // Warnings follow the same rules as errors, with the "validation-panel-warning" key and
        // the same 0..1000 window.
        List<ApiValidationWarning> validationWarnings = openApiControllerHelper.toValidationIssues(
                ApiValidationWarning.class,
                locale,
                validationService.getValidationIndicatorsInformation(
                        scenarioId, defaultSkip, defaultTake, "validation-panel-warning", true, locale
                )
        );
        // As with errors, the warnings field is set only when at least one warning exists.
        if (validationWarnings.size() > 0) {
            responseBuilder.validationWarnings(validationWarnings);
        }

        return responseBuilder.build();
    }

    /**
     * Returns the validation status of the scenario.
     *
     * @param user       the current user
     * @param scenarioId the ID of the scenario
     * @return the response with the validation status
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/validation-status")
    @GET
    @Path("/validation-status")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Operation(summary = "Returns the validation status of the scenario.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ValidationStatus.class)))})
    public ValidationStatus getScenarioValidationStatus(@Parameter(hidden = true) User user,
                                                        @RequestParam @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId) {
        // The status is computed for the scenario as it is now, independent of any run.
        return validationService.getScenarioValidationStatus(scenarioId);
    }

    /**
     * Returns validation errors.
     *
     * @param user       the current user
     * @param scenarioId the ID of the scenario
     * @return the response with the list of validation errors
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/validation-errors")
    @GET
    @Path("/validation-errors")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Operation(summary = "Returns validation errors.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiValidationError.class))))})
    public List<ApiValidationError> getValidationErrors(@Parameter(hidden = true) User user,
                                                        @RequestParam @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId,
                                                        @Parameter(hidden = true) Locale locale) {
        // This uses the same key and fixed 0..1000 window as the synchronous run, so more than
        // 1000 errors are cut to the first 1000.
        ApiTableData result = validationService.getValidationIndicatorsInformation(
                scenarioId, defaultSkip, defaultTake, "validation-panel-error", true, locale
        );
        return openApiControllerHelper.toValidationIssues(ApiValidationError.class, locale, result);
    }

    /**
     * Returns validation warnings.
     *
     * @param user       the current user
     * @param scenarioId the ID of the scenario
     * @return the response with the list of validation warnings
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/validation-warnings")
    @GET
    @Path("/validation-warnings")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Operation(summary = "Returns validation warnings.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiValidationWarning.class))))})
    public List<ApiValidationWarning> getValidationWarnings(@Parameter(hidden = true) User user,
                                                            @RequestParam @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId,
                                                            @Parameter(hidden = true) Locale locale) {
        // This uses the same key and window as the warnings built in the synchronous run.
        ApiTableData result = validationService.getValidationIndicatorsInformation(
                scenarioId, defaultSkip, defaultTake, "validation-panel-warning", true, locale
        );
        return openApiControllerHelper.toValidationIssues(ApiValidationWarning.class, locale, result);
    }

    /**
     * Stops the experiment.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @return the response of the stop request
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/stop")
    @GET
    @Path("/stop")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Stops the experiment.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(type = "string")))})
    public String stopExperiment(@Parameter(hidden = true) User user,
                                             @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId) {
        // The stop targets the run of this configuration; the returned string is passed back
        // unchanged.
        return executionService.stop(rcId);
    }

    /**
     * Returns the experiment status.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @return the response with the status of the experiment run
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/status")
    @GET
    @Path("/status")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns the experiment status.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ExecutionState.class)))})
    public ExecutionState getExperimentStatus(@Parameter(hidden = true) User user,
                                                                   @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId) {
        // This is the same status source that the synchronous run polls until it reports finished
        // or failed.
        return executionService.getStatus(rcId);
    }

    /**
     * Returns the results of experiment runs for scenario.
     *
     * @param user       the current user
     * @param scenarioId the ID of the scenario
     * @return the response with the list of experiment runs
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/results")
    @GET
    @Path("/results")
    @PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
    @Operation(summary = "Returns the results of experiment runs for scenario.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiBasicRun.class))))})
    public List<ApiBasicRun> getExperimentRunsForScenario(@Parameter(hidden = true) User user,
                                                          @RequestParam @Parameter(description = "Id of the scenario.") @QueryParam("scenarioId") Long scenarioId
    ) {
        // All runs recorded for the scenario are returned, with no paging in this method.
        return experimentService.runsForScenario(scenarioId);
    }

    /**
     * Returns statistics pages for the result of experiment run.
     *
     * @param user              the current user
     * @param experimentResultId the ID of the experiment result
     * @return the response with the list of statistics pages
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/dashboard-pages")
    @GET
    @Path("/dashboard-pages")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#experimentResultId, #user.username)")
    @Operation(summary = "Returns statistics pages for the result of experiment run.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiDashboardPage.class))))})
    public List<ApiDashboardPage> getExperimentDashboardPages(@Parameter(hidden = true) User user,
                                                              @RequestParam @Parameter(description = "Id of the experiment result.") @QueryParam("experimentResultId") Long experimentResultId
    ) {
        // The ids of ApiPage are strings and are parsed as long here. A page id that is not a
        // plain number fails the whole request with NumberFormatException. getAlxApiPage makes one
        // charts lookup per page, so a result with N pages costs N + 1 service calls.
        return chartPageService.pages(experimentResultId).stream()
                .map(p -> getAlxApiPage(Long.parseLong(p.id), p.name, experimentResultId))
                .collect(Collectors.toList());
    }

    /**
     * Returns statistic page with the given pageName for the result of experiment run.
     *
     * @param user              the current user
     * @param experimentResultId the ID of the experiment result
     * @param pageName          the name of the page
     * @param fullMatch         whether to match page name by complete match
     * @return the response with the statistics page
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/dashboard-page")
    @GET
    @Path("/dashboard-page")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#experimentResultId, #user.username)")
    @Operation(summary = "Returns statistic page with the given `var:pageName` for the result of experiment run.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiDashboardPage.class)))})
    public ApiDashboardPage getExperimentDashboardPage(@Parameter(hidden = true) User user,
                                                       @RequestParam @Parameter(description = "Id of the experiment result.") @QueryParam("experimentResultId") Long experimentResultId,
                                                       @RequestParam @Parameter(description = "Page name") @QueryParam("pageName") String pageName,
                                                       @RequestParam @Parameter(description = "Whether to match page name by complete match.", schema = @Schema(defaultValue = "true")) @QueryParam("fullMatch") boolean fullMatch
    ) {
        ApiPage apiPage = chartPageService.page(experimentResultId, pageName, fullMatch);
        // A page that cannot be found by name becomes a not-found ManagerException naming the
        // requested pageName, instead of a null body. fullMatch is passed through unchanged and
        // decides in the service whether the name must match completely.
        ManagerException.throwNotFoundIf(null == apiPage, "ApiPage by name", pageName);
        // The id of the found page is parsed as long. A non-numeric id fails with
        // NumberFormatException after the page was found.
        return getAlxApiPage(Long.parseLong(apiPage.id), apiPage.name, experimentResultId);
    }

    /**
     * Returns an Excel representation of the dashboard page with id pageId.
     *
     * @param user              the current user
     * @param experimentResultId the ID of the experiment result
     * @param pageId            the ID of the dashboard page
     * @return an Excel representation of the dashboard page with id pageId
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/export-page")
    @GET
    @Path("/export-page")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#experimentResultId, #user.username)")
    @Operation(summary = "Returns an Excel representation of the dashboard page with id `var:pageId`.",
            responses = {@ApiResponse(responseCode = "200", description = "Excel file with dashboard page with id `var:pageId`.", content =
                    @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM_VALUE, schema = @Schema(type = "string", format = "byte")))})
    public ResponseEntity<byte[]> exportDashboardPage(@Parameter(hidden = true) User user,
                                                      @RequestParam @Parameter(description = "Id of the experiment result.") @QueryParam("experimentResultId") Long experimentResultId,
                                                      @RequestParam @Parameter(description = "Id of the page with experiment run statistics.") @QueryParam("pageId") Long pageId
    ) {
        // The export always uses Locale.ENGLISH and passes false, whatever locale the request
        // carries. The file name and the bytes both come from the returned pair.
        Pair<String, byte[]> result = chartPageExportService.exportPage(experimentResultId, pageId, false, Locale.ENGLISH);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // ExcelUtil only adds the Excel extension when the name lacks it, so a name that already
        // ends in it is not doubled. The name is inserted into the header as returned.
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + ExcelUtil.addExtensionIfNeeded(result.getFirst()));
        return new ResponseEntity<>(result.getSecond(), headers, HttpStatus.OK);
    }

    /**
     * Returns statistics pages for the result of experiment run.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @return the response with the list of statistics pages
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/pages")
    @GET
    @Path("/pages")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns statistics pages for the result of experiment run.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiPage.class))))})
    public List<ApiPage> getExperimentRunResultPages(@Parameter(hidden = true) User user,
                                                         @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId
    ) {
        // The pages are looked up by rcId with the same call that the dashboard pages make with an
        // experiment result id.
        return chartPageService.pages(rcId);
    }

    /**
     * Returns charts on the statistics page with the identifier pageId.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @param pageId            the ID of the statistics page
     * @return the response with the list of charts
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/charts")
    @GET
    @Path("/charts")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns charts on the statistics page with the identifier `var:pageId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiChartMetadataShort.class))))})
    public List<ApiChartMetadataShort> getExperimentRunResultPageCharts(@Parameter(hidden = true) User user,
                                                             @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                             @RequestParam @Parameter(description = "Id of the page with experiment run statistics.") @QueryParam("pageId") Long pageId
    ) {
        // The charts are looked up for the given page of this configuration; the page id is used
        // as given.
        return chartPageService.charts(rcId, pageId);
    }

    /**
     * Returns table data for the chart with identifier chartId.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @param chartId           the ID of the chart
     * @param skip              number of records to skip
     * @param take              number of records to be retrieved
     * @return the response with the table data for the chart
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/chart-table-data")
    @GET
    @Path("/chart-table-data")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns table data for the chart with identifier `var:chartId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiStrictTableChartData.class)))})
    public ApiStrictTableChartData getExperimentRunResultChartTableData(@Parameter(hidden = true) User user,
                                                                  @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                                  @RequestParam @Parameter(description = "Id of the chart with experiment run statistics.") @QueryParam("chartId") Long chartId,
                                                                  @RequestParam @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") Integer skip,
                                                                  @RequestParam @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") Integer take
    ) {
        // The locale comes from LocaleContextHolder, not from a method parameter. The table is
        // requested with empty table properties. The 0 and 1000 defaults for skip and take appear
        // only in the OpenAPI schema; this method applies no default of its own and passes both
        // values through as received.
        return openApiControllerHelper.toStrictTableChartData(
                chartDataService.getTableChartData(rcId, chartId, skip, take,
                        ApiTablePropertiesRequest.empty(), LocaleContextHolder.getLocale()));
    }

    /**
     * Returns graph data for the chart with identifier chartId.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @param chartId           the ID of the chart
     * @return the response with the graph data for the chart
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/chart-graph-data")
    @GET
    @Path("/chart-graph-data")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns graph data for the chart with identifier `var:chartId`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiGraphChartData.class)))})
    public ApiGraphChartData getExperimentRunResultChartGraphData(@Parameter(hidden = true) User user,
                                                                  @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                                  @RequestParam @Parameter(description = "Id of the chart with experiment run statistics.") @QueryParam("chartId") Long chartId
    ) {
        // Graph data takes no paging and no locale, unlike table data.
        return chartDataService.getGraphChartData(rcId, chartId);
    }

    /**
     * Returns all the results of the specific experiment run.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @param skip              number of records to skip
     * @param take              number of records to be retrieved
     * @return the response with the experiment run results
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/result")
    @GET
    @Path("/result")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns all the results of the specific experiment run.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiExperimentResultData.class)))})
    public ApiExperimentResultData getExperimentRunResult(@Parameter(hidden = true) User user,
                                                                 @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                                 @RequestParam @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") Integer skip,
                                                                 @RequestParam @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") Integer take
    ) {
        // This builds the complete result in one response: every page, every chart on it, and the
        // data of each chart. The number of service calls grows with pages × charts. skip and take
        // are applied separately to each table chart, not to the result as a whole. For example,
        // skip = 0 and take = 1000 returns up to 1000 rows for every table chart. Page ids are
        // parsed as long, with the same failure on a non-numeric id as in the dashboard pages.
        return ApiExperimentResultData.builder()
                .pages(chartPageService.pages(rcId).stream()
                        .map(p -> ApiExperimentResultData.ApiExperimentResultPageWrapper.builder()
                                .page(p)
                                .charts(chartPageService.charts(rcId, Long.parseLong(p.id)).stream()
                                        .map(c -> ApiChartType.TABLE == c.type
                                                ? ApiExperimentResultData.ApiExperimentResultTableChartWrapper.builder()
                                                    .chart(c)
                                                    .data(openApiControllerHelper.toStrictTableChartData(
                                                            chartDataService.getTableChartData(
                                                                    rcId, c.id, skip, take,
                                                                    ApiTablePropertiesRequest.empty(), LocaleContextHolder.getLocale()
                                                            )
                                                    ))
                                                    .className(ApiExperimentResultData.ApiExperimentResultTableChartWrapper.class.getSimpleName())
                                                .build()
                                                : ApiExperimentResultData.ApiExperimentResultGraphChartWrapper.builder()
                                                    .chart(c)
                                                    .data(chartDataService.getGraphChartData(
                                                            rcId, c.id
                                                    ))
                                                    .className(ApiExperimentResultData.ApiExperimentResultGraphChartWrapper.class.getSimpleName())
                                                .build()
                                        )
                                        .collect(Collectors.toList()))
                                .build()
                        )
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * This maps the charts of one page to dashboard entries. Any chart type other than TABLE is
     * reported as CHART, so adding a chart type needs no change here unless it must be shown as a
     * table. Callers pass the experiment result id as rcId.
     */
    private ApiDashboardPage getAlxApiPage(long pageId, String pageName, long rcId) {
        return ApiDashboardPage.builder()
                .id(pageId)
                .name(pageName)
                .charts(chartPageService.charts(rcId, pageId).stream()
                        .map(c -> ApiDashboardChartData.builder()
                                .id(c.id)
                                .name(c.name)
                                .type(ApiChartType.TABLE == c.type
                                        ? ApiDashboardChartData.ChartType.TABLE
                                        : ApiDashboardChartData.ChartType.CHART)
                                .build())
                        .collect(Collectors.toList()))
                .build();
    }


    /**
     * Returns options for the result of experiment run.
     *
     * @param user              the current user
     * @param rcId the ID of the running configuration
     * @param skip              number of records to skip
     * @param take              number of records to be retrieved
     * @param locale            the locale for i18n
     * @return the response with the list of result options
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/result-options")
    @GET
    @Path("/result-options")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns options for the result of experiment run.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiExperimentResultOption.class))))
            }
    )
    public List<ApiExperimentResultOption> getExperimentRunResultOptions(@Parameter(hidden = true) User user,
                                                                                                   @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
                                                                                                   @RequestParam @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") Integer skip,
                                                                                                   @RequestParam @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") Integer take,
                                                                                                   @Parameter(hidden = true) Locale locale
    ) {
        // The options are requested with two empty property lists, so nothing is narrowed on the
        // caller's behalf. Function.identity() is passed as the mapping argument. skip and take
        // are passed through unchanged, with the schema defaults being documentation only.
        return openApiControllerHelper.toExperimentResultOptions(
                resultOptionsService.getResultOptionsData(rcId, skip, take,
                        new ApiResultOptionsRequest(new ApiResultOptionsRequest.ApiResultOptionsProperties(Collections.emptyList(), Collections.emptyList())),
                        locale, Function.identity()
                )
        );
    }

    /**
     * Returns experiment settings.
     *
     * @param rcId the ID of the running configuration
     * @return the response with the experiment settings
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/get-run-configuration")
    @GET
    @Path("/get-run-configuration")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns experiment settings.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiARunConfigurationWrapper.class)))})
    public ApiARunConfigurationWrapper getExperimentRunConfiguration(@Parameter(hidden = true) User user,
                                                              @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId
    ) {
        // The configuration is loaded by rcId and wrapped in the same shape that the update
        // endpoint accepts and returns.
        ApiARunConfiguration rc = experimentService.rc( rcId );
        return ApiARunConfigurationWrapper.createApiRunConfiguration(rc);
    }

    /**
     * Updates experiment settings.
     *
     * @param user                 the current user
     * @param rc                   the experiment run configuration data to update
     * @return the response with the updated experiment settings
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(value = "/update-run-configuration", consumes = MediaType.APPLICATION_JSON_VALUE)
    @POST
    @Path("/update-run-configuration")
    @Consumes(MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rc.getGenericConfiguration().id, #user.username)")
    @Operation(summary = "Updates experiment settings.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
                    @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiARunConfigurationWrapper.class)))})
    public ApiARunConfigurationWrapper updateExperimentRunConfiguration(@Parameter(hidden = true) User user,
                                                             @RequestBody @Parameter(description = "Updated experiment run configuration data.") ApiARunConfigurationWrapper rc
    ) {

        // The authorization check reads the id from rc.getGenericConfiguration(), and the same
        // generic configuration object is passed here. The id that was checked and the
        // configuration that is updated therefore always come from one request body. The first
        // argument is passed as null and the caller's username is recorded as the updater.
        ApiARunConfiguration updatedRc = experimentService.update(null, rc.getGenericConfiguration(), user.getUsername());
        return ApiARunConfigurationWrapper.createApiRunConfiguration(updatedRc);
    }

    /**
     * Returns a list of possible values for various experiment options.
     *
     * @param user    the current user
     * @param request the request
     * @param skip    number of records to skip
     * @param take    number of records to be retrieved
     * @param locale  the locale for internationalization
     * @return the response with the list of experiment options
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(value = "/options", consumes = MediaType.APPLICATION_JSON_VALUE)
    @POST
    @Path("/options")
    @Consumes(MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#request.rcId, #user.username)")
    @Operation(summary = "Returns a list of possible values for various experiment options.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiOptionList.class)))}
    )
    public ApiOptionList getExperimentOptions(@Parameter(hidden = true) User user,
                                                               @Valid @RequestBody @Parameter(description = "An object containing a request to obtain a set of possible values.") ApiOptionRequest request,
                                                               @RequestParam @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") Integer skip,
                                                               @RequestParam @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") Integer take,
                                                               @Parameter(hidden = true) Locale locale
    ) {

        // The @Valid request body is checked before this runs. The option kind is taken from
        // request.getType().getValue(), and an empty string is passed as the third argument. skip
        // and take are passed through unchanged.
        return experimentService.options(request.getRcId(), request.getType().getValue(), "", skip, take, locale);
    }

    /**
     * Returns comparison result data.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @return the response with the table data for the comparison result
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping("/comparison-result")
    @POST
    @Path("/comparison-result")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns comparison result data.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiStrictTableChartData.class))) }
    )
    public ApiStrictTableChartData getComparisonResultData(@Parameter(hidden = true) User user,
                                                        @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId) {
        // This has no skip/take parameters: it always requests the fixed 0..1000 window with empty
        // table properties, so at most the first 1000 rows are returned.
        return openApiControllerHelper.toStrictTableChartData(
                variationService.getResultData(rcId, ApiTablePropertiesRequest.empty(), defaultSkip, defaultTake));
    }

    /**
     * Returns variation result data.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @return the response with the table data for the variation result
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping("/variation-result")
    @POST
    @Path("/variation-result")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns variation result data.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = ApiStrictTableChartData.class))) }
    )
    public ApiStrictTableChartData getVariationResultData(@Parameter(hidden = true) User user,
                                                        @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId) {
        // This makes the same service call with the same arguments as /comparison-result,
        // including the fixed 0..1000 window.
        return openApiControllerHelper.toStrictTableChartData(
                variationService.getResultData(rcId, ApiTablePropertiesRequest.empty(), defaultSkip, defaultTake));
    }

    /**
     * Returns a list of available statistics.
     *
     * @param user the current user
     * @param rcId the ID of the running configuration
     * @return the response with the list of statistics configurations
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping("/statistics-list")
    @GET
    @Path("/statistics-list")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(summary = "Returns a list of available statistics.",
            responses = {@ApiResponse(responseCode = "200", description = "OK", content =
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = ApiStatisticsConfiguration.class)))) }
    )
    public List<ApiStatisticsConfiguration> getStatisticsConfigurations(@Parameter(hidden = true) User user,
                                                                        @RequestParam @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId) {
        // The flag true is passed to the service unchanged; the list is returned without filtering
        // here.
        return statisticsConfigurationService.getStatisticsConfigurations(rcId, true);
    }
}
