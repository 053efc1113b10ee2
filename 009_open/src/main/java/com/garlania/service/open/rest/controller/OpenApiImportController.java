/*
 * Exposes scenario import over the open API: Excel uploads and external-database sources are
 * handed to ImportScenarioService, which runs each import as a background job identified by a job
 * id. Two endpoints wrap that job in a blocking call. They poll getAsyncImportResultDetails once
 * per interval until the status leaves IMPORTING and SAVING, then read the resulting scenario
 * through ScenarioService. The other import endpoints return the job handle at once, so the caller
 * follows it with import-status or stops it with import-cancel. Project and scenario access is
 * checked by PreAuthorize expressions before a method body runs, and every job is started with a
 * fixed English locale.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.database.ConnectionStatus;
import com.garlania.data.database.DBHelper;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenario;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.open.api.ApiImportScenarioCancelRequest;
import com.garlania.service.open.api.ApiImportScenarioRequest;
import com.garlania.service.open.api.ApiImportScenarioStatus;
import com.garlania.service.open.api.ApiScenarioData;
import com.garlania.service.open.api.ApiTableMeta;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.Constants;
import com.garlania.service.open.rest.util.OpenApiControllerHelper;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.PersistableService;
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
import jakarta.validation.constraints.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every endpoint is mapped twice, once with Spring MVC annotations and once with JAX-RS
 * annotations, so paths and consumed media types must be kept identical in both sets when one is
 * changed. Lombok's RequiredArgsConstructor builds a constructor over the four final fields, which
 * is how the services are injected.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/open/import")
@Path("/open/import")
@Produces("application/json")
@Slf4j
@Tag(name = "OpenApi")
@SecurityRequirement(name = "ApiKey")
@RequiredArgsConstructor
public class OpenApiImportController {

    /**
     * Starts import jobs, reports their progress by job id, cancels them and lists source
     * scenarios; every endpoint except table-metas goes through it.
     */
    private final ImportScenarioService importScenarioService;

    /**
     * Supplies table metadata and resolves source scenario names in an external database into
     * ImportingScenarioData, taking the import service as an argument for that lookup.
     */
    private final OpenApiControllerHelper openApiControllerHelper;

    /**
     * Used only to empty tables of an existing scenario before a synchronous import when
     * cleanTables is set.
     */
    private final PersistableService persistableService;

    /**
     * Consulted after a synchronous import finishes, only to read the type of the resulting
     * scenario.
     */
    private final ScenarioService scenarioService;

    /**
     * Blocks the request until a new scenario has been built from the uploaded workbook. The
     * scenario is named after the file, and the table filter is empty. The job is started through
     * the same service call as import-excel, but with experiments imported, formulas off and
     * project conversion rules overridden. It is then polled until it stops importing, and the id,
     * name and type of the result are returned.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user)")
    @PostMapping(value = "/import-scenario", consumes = {"multipart/form-data"})
    @POST
    @Path("/import-scenario")
    @Consumes({"multipart/form-data"})
    @Operation(
            summary = "Synchronously imports scenario from excel file.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = ApiScenarioData.class))
                    )
            }
    )
    public ApiScenarioData importScenario(
            @Parameter(hidden = true) User user,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @MultipartForm
            @Parameter(description = "Excel file data to be imported.")
            ApiImportScenarioRequest request) {
        // The whole upload is read into memory up front, since the import service takes the
        // content as a byte array.
        byte[] bytes;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream inputStream = request.getFile().getInputStream()) {
            bytes = inputStream.readAllBytes();
        } catch (IOException e) {
            // Any read failure becomes an UnprocessableException carrying an i18n message key, and
            // no job is started.
            throw new ManagerException.UnprocessableException("i18n-AnErrorDuringImportOccurred_CannotReadFile");
        }
        // The scenario name is the file name without its last extension: report.v2.xlsx gives
        // report.v2, a name with no dot is used whole, a name like .xlsx gives an empty name, and
        // a missing file name gives an empty string.
        String newScenarioName;
        String originalFilename = request.getFile().getOriginalFilename();
        if (null != originalFilename) {
            int lastDotIndex = originalFilename.lastIndexOf(".");
            if (-1 != lastDotIndex) {
                newScenarioName = originalFilename.substring(0, lastDotIndex);
            } else {
                newScenarioName = originalFilename;
            }
        } else {
            newScenarioName = "";
        }

        // The positional flags line up with importExcel's named arguments needToImportExperiments,
        // containsFormulas and overrideExistingProjectConversionRules, fixed here to true, false
        // and true. Only the job id is used from the returned response.
        ApiImportResponse importResponse = importScenarioService.importScenarioFromExcelInAsyncThread(
                bytes,
                originalFilename,
                newScenarioName,
                Collections.emptyList(),
                true,
                false,
                true,
                getImportLocale(),
                projectId,
                user.getUsername());

        long jobId = importResponse.getJobId();

        // The details are fetched first and the thread sleeps after every fetch, including the
        // last one, so each call waits at least one interval. The loop continues while the job has
        // no details yet or its status is IMPORTING or SAVING. Any other status, READY included,
        // ends it.
        ImportExportResultsDetailsDTO importResultDetails;
        do {
            importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);

            try {
                // Sleeps Constants.MILLIS_IN_1_SEC milliseconds between polls, holding the request
                // thread for the whole wait.
                Thread.sleep(Constants.MILLIS_IN_1_SEC.intValue());
            } catch (InterruptedException e) {
                // An interruption ends the wait with a RuntimeException wrapping it; nothing in
                // this method stops the background job.
                log.error("Got InterruptedException", e);
                throw new RuntimeException(e);
            }
        } while (null == importResultDetails ||
                ApiImportingExportingStatus.IMPORTING == importResultDetails.getImportingExportingStatus() ||
                ApiImportingExportingStatus.SAVING == importResultDetails.getImportingExportingStatus());

        // Scenario id and name come from the job details, while the type needs a separate lookup
        // through ScenarioService.
        Long scenarioId = importResultDetails.getScenarioId();
        ApiScenario scenario = scenarioService.getScenario(scenarioId);
        return ApiScenarioData.builder()
                .id(importResultDetails.getScenarioId())
                .name(importResultDetails.getScenarioName())
                .type(scenario.type)
                .build();
    }

    /**
     * Returns table metadata by passing the request's Locale to the helper, unlike the import
     * jobs, which always use English. Only the API-key annotation guards it, with no project
     * expression.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(value = "/table-metas")
    @GET
    @Path("/table-metas")
    @Operation(
            summary = "Returns a list of meta information for tables.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ApiTableMeta.class)))
                    )
            }
    )
    public List<ApiTableMeta> getTablesMeta(@Parameter(hidden = true) User user,
                                            @Parameter(hidden = true) Locale locale) {
        return openApiControllerHelper.getTablesMeta(locale);
    }

    /**
     * Synchronous import into an existing scenario, optionally restricted to tableIDsToImport and
     * optionally emptying those tables first. Access requires both project membership and
     * edit/delete rights on the target scenario. The flow mirrors importScenario: buffer the file,
     * derive a name from it, start the job, poll until it leaves IMPORTING and SAVING, then
     * describe the resulting scenario.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user) and " +
            "@securityService.isAllowedToEditAndDeleteScenario(#scenarioId, #user.username)")
    @PostMapping(value = "/import-scenario-existing", consumes = {"multipart/form-data"})
    @POST
    @Path("/import-scenario-existing")
    @Consumes({"multipart/form-data"})
    @Operation(
            summary = "Synchronously imports scenario from excel file into existing scenario.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = ApiScenarioData.class))
                    )
            }
    )
    public ApiScenarioData importScenarioExisting(
            @Parameter(hidden = true) User user,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the scenario.")
            @QueryParam("scenarioId")
            Long scenarioId,
            @RequestParam(required = false)
            @Parameter(description = "List of table IDs to import.")
            @QueryParam("tableIDsToImport")
            List<String> tableIDsToImport,
            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Whether to clear the corresponding tables before importing.")
            @QueryParam("cleanTables")
            Boolean cleanTables,
            @MultipartForm
            @Parameter(description = "Excel file data to be imported.")
            ApiImportScenarioRequest request,
            @Parameter(hidden = true) Locale locale) {
        // getBytes reads the whole part at once; a read failure is reported the same way as in
        // importScenario.
        MultipartFile file = request.getFile();
        byte[] bytes;
        try {
            bytes = file.getBytes();
        } catch (IOException e) {
            throw new ManagerException.UnprocessableException("i18n-AnErrorDuringImportOccurred_CannotReadFile");
        }
        // Same name derivation as importScenario; the derived name is still passed to the job even
        // though the target scenario already exists.
        String originalFilename = file.getOriginalFilename();
        String newScenarioName;
        if (null != originalFilename) {
            int lastDotIndex = originalFilename.lastIndexOf(".");
            if (-1 != lastDotIndex) {
                newScenarioName = originalFilename.substring(0, lastDotIndex);
            } else {
                newScenarioName = originalFilename;
            }
        } else {
            newScenarioName = "";
        }

        // A missing tableIDsToImport becomes an empty list, so the import call never receives
        // null.
        List<String> tableIDsToImportToUse = null != tableIDsToImport ? tableIDsToImport : Collections.emptyList();
        // Cleaning happens only when cleanTables is true and at least one table id was given; with
        // no ids nothing is removed even if cleanTables is set. cleanTables defaults to false in
        // request binding. The removals run synchronously here, before the import job starts.
        if (cleanTables && tableIDsToImportToUse.size() > 0) {
            // One random command id is shared by every removal in this request, grouping them
            // under a single command.
            String commandUUID = String.valueOf(UUID.randomUUID());
            for (String tableId : tableIDsToImport) {
                // Each removal uses the request locale and the caller's user name; a table id
                // listed twice is removed twice.
                persistableService.remove(commandUUID, scenarioId, tableId, locale, user.getUsername());
            }
        }

        // The flags correspond to needToImportExperiments, containsFormulas,
        // overrideExistingProjectConversionRules and overwriteExistingTables as named in
        // importExcelExisting, set here to true, false, true and false.
        ApiImportResponse importResponse = importScenarioService.importToExistingScenarioFromExcelInAsyncThread(
                bytes,
                file.getOriginalFilename(),
                newScenarioName,
                tableIDsToImportToUse,
                scenarioId,
                true,
                false,
                true,
                false,
                getImportLocale(),
                projectId,
                user.getUsername());

        long jobId = importResponse.getJobId();

        // Same polling as importScenario: it waits while the job has no details or is still
        // IMPORTING or SAVING.
        ImportExportResultsDetailsDTO importResultDetails;
        do {
            importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);

            try {
                Thread.sleep(Constants.MILLIS_IN_1_SEC.intValue());
            } catch (InterruptedException e) {
                log.error("Got InterruptedException", e);
                throw new RuntimeException(e);
            }
        } while (null == importResultDetails ||
                ApiImportingExportingStatus.IMPORTING == importResultDetails.getImportingExportingStatus() ||
                ApiImportingExportingStatus.SAVING == importResultDetails.getImportingExportingStatus());

        // The response uses the scenario id from the job details rather than the scenarioId
        // parameter.
        ApiScenario scenario = scenarioService.getScenario(importResultDetails.getScenarioId());
        return ApiScenarioData.builder()
                .id(importResultDetails.getScenarioId())
                .name(importResultDetails.getScenarioName())
                .type(scenario.type)
                .build();
    }

    /**
     * Starts a new-scenario import from the uploaded workbook and returns the job handle
     * immediately. The caller tracks the job through import-status using the returned job id.
     * Unlike importScenario, the scenario name and every import option come from query parameters,
     * and newScenarioName defaults to an empty string instead of being derived from the file name.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user)")
    @PostMapping(value = "/import-excel", consumes = {"multipart/form-data"})
    @POST
    @Path("/import-excel")
    @Consumes({"multipart/form-data"})
    @Operation(
            summary = "Asynchronously imports scenario from excel file.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = ApiImportResponse.class))
                    )
            }
    )
    public ApiImportResponse importExcel(
            @Parameter(hidden = true) User user,
            @MultipartForm
            @Parameter(description = "Excel file data to be imported.")
            ApiImportScenarioRequest request,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @NotNull
            @RequestParam(defaultValue = "")
            @Parameter(description = "Desired scenario name.")
            @QueryParam("newScenarioName")
            String newScenarioName,
            @RequestParam(required = false)
            @Parameter(description = "List of table IDs to import.")
            @QueryParam("tableIDsToImport")
            List<String> tableIDsToImport,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to import experiments.")
            @QueryParam("needToImportExperiments")
            Boolean needToImportExperiments,
            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Whether importing excel file contains formulas.")
            @QueryParam("containsFormulas")
            Boolean containsFormulas,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to override existing project conversion rules.")
            @QueryParam("overrideExistingProjectConversionRules")
            Boolean overrideExistingProjectConversionRules) {
        // A failure to read the upload stops the request before any job exists.
        MultipartFile file = request.getFile();
        byte[] bytes;
        try {
            bytes = file.getBytes();
        } catch (IOException e) {
            throw new ManagerException.UnprocessableException("i18n-AnErrorDuringImportOccurred_CannotReadFile");
        }
        // A null table list becomes empty; the three Boolean options are passed through as bound,
        // with their defaults applied by request binding.
        return importScenarioService.importScenarioFromExcelInAsyncThread(
                bytes,
                file.getOriginalFilename(),
                newScenarioName,
                null != tableIDsToImport ? tableIDsToImport : Collections.emptyList(),
                needToImportExperiments,
                containsFormulas,
                overrideExistingProjectConversionRules,
                getImportLocale(),
                projectId,
                user.getUsername());
    }

    /**
     * Asynchronous counterpart of import-scenario-existing: it adds caller-chosen import options
     * and overwriteExistingTables but does no table cleaning. The single job response is wrapped
     * in a one-element list to match the array schema declared for this endpoint.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user) and " +
            "@securityService.isAllowedToEditAndDeleteScenario(#scenarioId, #user.username)")
    @PostMapping(value = "/import-excel-existing", consumes = {"multipart/form-data"})
    @POST
    @Path("/import-excel-existing")
    @Consumes({"multipart/form-data"})
    @Operation(
            summary = "Asynchronously imports scenario from excel file into existing scenario.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ApiImportResponse.class)))
                    )
            }
    )
    public List<ApiImportResponse> importExcelExisting(
            @Parameter(hidden = true) User user,
            @MultipartForm
            @Parameter(description = "Excel file data to be imported.")
            ApiImportScenarioRequest request,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the scenario.")
            @QueryParam("scenarioId")
            Long scenarioId,
            @NotNull
            @RequestParam(defaultValue = "")
            @Parameter(description = "Desired scenario name.")
            @QueryParam("newScenarioName")
            String newScenarioName,
            @RequestParam(required = false)
            @Parameter(description = "List of table IDs to import.")
            @QueryParam("tableIDsToImport")
            List<String> tableIDsToImport,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to import experiments.")
            @QueryParam("needToImportExperiments")
            Boolean needToImportExperiments,
            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Whether importing excel file contains formulas.")
            @QueryParam("containsFormulas")
            Boolean containsFormulas,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to override existing project conversion rules.")
            @QueryParam("overrideExistingProjectConversionRules")
            Boolean overrideExistingProjectConversionRules,
            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Whether to overwrite data in existing tables.")
            @QueryParam("overwriteExistingTables")
            Boolean overwriteExistingTables) {
        MultipartFile file = request.getFile();
        byte[] bytes;
        try {
            bytes = file.getBytes();
        } catch (IOException e) {
            throw new ManagerException.UnprocessableException("i18n-AnErrorDuringImportOccurred_CannotReadFile");
        }
        // List.of yields an immutable list holding exactly the one job response.
        return List.of(importScenarioService.importToExistingScenarioFromExcelInAsyncThread(
                bytes,
                file.getOriginalFilename(),
                newScenarioName,
                null != tableIDsToImport ? tableIDsToImport : Collections.emptyList(),
                scenarioId,
                needToImportExperiments,
                containsFormulas,
                overrideExistingProjectConversionRules,
                overwriteExistingTables,
                getImportLocale(),
                projectId,
                user.getUsername()));
    }

    /**
     * Lists the scenarios found in an external database described by the request body, as
     * candidates for import-database. No project or scenario authorization expression applies
     * here, only the API-key annotation.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(value = "/scenarios-available-for-import", consumes = "application/json")
    @POST
    @Path("/scenarios-available-for-import")
    @Consumes({"application/json"})
    @Operation(
            summary = "Returns a list of scenarios available for import in the imported database.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = ApiOptionList.class))
                    )
            }
    )
    public ApiOptionList getScenariosFromImportedDatabase(
            @RequestBody
            @Parameter(description = "Database connection properties.")
            DBConnectionProperties connectionProperties) {
        // The connection is tested first; any status other than CONNECTION_EXIST_DATABASE returns
        // an empty option list instead of an error, so every failed connection status looks the
        // same to the caller.
        ConnectionStatus connectionStatus = DBHelper.checkConnection(connectionProperties);
        if (connectionStatus != ConnectionStatus.CONNECTION_EXIST_DATABASE) {
            return new ApiOptionList();
        }

        // Scenarios are read from the external database only after the connection check has
        // passed.
        List<ImportingScenarioData> scenarioListFromDB = importScenarioService.getAvailableScenarioListFromDB(connectionProperties);
        // Each entry is built from the scenario name and a label of the form [type] name; a
        // scenario of type T named Base gives the label [T] Base.
        List<ApiIdNameObject> idNameObjectList = scenarioListFromDB.stream()
                .map(importingScenarioData -> new ApiIdNameObject(
                        importingScenarioData.getScenarioName(),
                        String.format("[%s] %s",
                                importingScenarioData.getScenarioType(),
                                importingScenarioData.getScenarioName())))
                .collect(Collectors.toList());
        // size is set from the mapped list, so it always equals the number of entries.
        ApiOptionList apiOptionList = new ApiOptionList();
        apiOptionList.size = idNameObjectList.size();
        apiOptionList.list = idNameObjectList;
        return apiOptionList;
    }

    /**
     * Starts one job that creates new scenarios from the named scenarios in an external database
     * and returns its handle in a one-element list. The Size constraint requires
     * sourceScenarioNameList to hold at least one name.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user)")
    @PostMapping(value = "/import-database", consumes = "application/json")
    @POST
    @Path("/import-database")
    @Consumes({"application/json"})
    @Operation(
            summary = "Imports scenarios from the list `var:sourceScenarioNameList` from an external database.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ApiImportResponse.class)))
                    )
            }
    )
    public List<ApiImportResponse> importDatabase(
            @Parameter(hidden = true) User user,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @RequestBody
            @Parameter(description = "Database connection properties.")
            DBConnectionProperties connectionProperties,
            @RequestParam
            @Size(min = 1)
            @Parameter(description = "List of scenarios to import.")
            @QueryParam("sourceScenarioNameList")
            List<String> sourceScenarioNameList,
            @NotNull
            @RequestParam(defaultValue = "")
            @Parameter(description = "Desired scenario name.")
            @QueryParam("newScenarioName")
            String newScenarioName,
            @RequestParam(required = false)
            @Parameter(description = "List of table IDs to import.")
            @QueryParam("tableIDsToImport")
            List<String> tableIDsToImport,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to import experiments.")
            @QueryParam("needToImportExperiments")
            Boolean needToImportExperiments,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to override existing project conversion rules.")
            @QueryParam("overrideExistingProjectConversionRules")
            Boolean overrideExistingProjectConversionRules) {
        // The helper resolves the names into ImportingScenarioData over the same connection
        // properties, and all resolved entries go to a single job.
        return List.of(importScenarioService.importNewScenarioFromDatabaseInAsyncThread(
                connectionProperties,
                openApiControllerHelper.getImportingScenarioData(connectionProperties, sourceScenarioNameList, importScenarioService),
                newScenarioName,
                null != tableIDsToImport ? tableIDsToImport : Collections.emptyList(),
                needToImportExperiments,
                overrideExistingProjectConversionRules,
                getImportLocale(),
                projectId,
                user.getUsername()));
    }

    /**
     * Imports one scenario from an external database into an existing scenario. It requires
     * project membership and edit/delete rights on the target, and returns the job handle in a
     * one-element list.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#projectId, #user) and " +
            "@securityService.isAllowedToEditAndDeleteScenario(#scenarioId, #user.username)")
    @PostMapping(value = "/import-database-existing", consumes = "application/json")
    @POST
    @Path("/import-database-existing")
    @Consumes({"application/json"})
    @Operation(
            summary = "Imports scenario `var:sourceScenarioName` from an external database into existing scenario.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ApiImportResponse.class)))
                    )
            }
    )
    public List<ApiImportResponse> importDatabaseExisting(
            @Parameter(hidden = true) User user,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the project.")
            @QueryParam("projectId")
            Long projectId,
            @NotNull
            @RequestParam
            @Parameter(description = "Id of the scenario.")
            @QueryParam("scenarioId")
            Long scenarioId,
            @RequestBody
            @Parameter(description = "Database connection properties.")
            DBConnectionProperties connectionProperties,
            @RequestParam
            @Parameter(description = "Scenario to import.")
            @QueryParam("sourceScenarioName")
            String sourceScenarioName,
            @RequestParam(required = false)
            @Parameter(description = "List of table IDs to import.")
            @QueryParam("tableIDsToImport")
            List<String> tableIDsToImport,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to import experiments.")
            @QueryParam("needToImportExperiments")
            Boolean needToImportExperiments,
            @RequestParam(required = false, defaultValue = "true")
            @Parameter(description = "Whether to override existing project conversion rules.")
            @QueryParam("overrideExistingProjectConversionRules")
            Boolean overrideExistingProjectConversionRules,
            @RequestParam(required = false, defaultValue = "false")
            @Parameter(description = "Whether to overwrite data in existing tables.")
            @QueryParam("overwriteExistingTables")
            Boolean overwriteExistingTables) {
        // The single source name is resolved through the same helper as importDatabase by wrapping
        // it in a list.
        List<ImportingScenarioData> importingScenarioDataList = openApiControllerHelper.getImportingScenarioData(connectionProperties, List.of(sourceScenarioName), importScenarioService);
        // If the name resolves to nothing, the call fails with a not-found error naming Scenario
        // and the source name before any job starts. When several entries come back, only the
        // first is imported.
        ManagerException.throwNotFoundIf(0 == importingScenarioDataList.size(), "Scenario", sourceScenarioName);

        return List.of(importScenarioService.importToExistingScenarioFromDatabaseInAsyncThread(
                connectionProperties,
                importingScenarioDataList.get(0),
                scenarioId,
                null != tableIDsToImport ? tableIDsToImport : Collections.emptyList(),
                needToImportExperiments,
                overrideExistingProjectConversionRules,
                overwriteExistingTables,
                getImportLocale(),
                projectId,
                user.getUsername()));
    }

    /**
     * Stops an import job; authorization checks project membership against the projectId carried
     * inside the request body rather than a query parameter.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isCurrentUserOnProject(#request.projectId, #user)")
    @PostMapping(value = "/import-cancel", consumes = "application/json")
    @POST
    @Path("/import-cancel")
    @Consumes({"application/json"})
    @Operation(
            summary = "Cancels scenario import job.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(type = "object"))
                    )
            }
    )
    public void importCancel(
            @Parameter(hidden = true) User user,
            @RequestBody
            @Parameter(description = "Cancel import request object.")
            ApiImportScenarioCancelRequest request) {
        // The job id arrives as a string and is parsed here, so a non-numeric value raises
        // NumberFormatException. The project id is passed to the service as an int.
        importScenarioService.terminateScenarioImportingThreadById(Long.parseLong(request.getJobId()), request.getProjectId().intValue());
    }

    /**
     * Reports the state of an import job by its id; only the user whose name is recorded on the
     * job may read it.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(value = "/import-status")
    @GET
    @Path("/import-status")
    @Operation(
            summary = "Returns scenario import status.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = ApiImportScenarioStatus.class))
                    )
            }
    )
    public ApiImportScenarioStatus getImportStatus(
            @Parameter(hidden = true) User user,
            @RequestParam
            @Parameter(description = "Id of the import job.")
            @QueryParam("jobId")
            Long jobId) {
        // Job details are the same ones the synchronous endpoints poll.
        ImportExportResultsDetailsDTO importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
        // A job with no details gives a not-found error for Import and the job id.
        ManagerException.throwNotFoundIf(null == importResultDetails, "Import", jobId);
        // The ownership check compares user names only; a different name gives an unauthorized
        // error before any status is built.
        ManagerException.throwUnauthorizedIf(!user.getUsername().equals(importResultDetails.getUsername()), "Import", jobId);

        ApiImportScenarioStatus.Status status;
        // Maps service statuses to the open API ones: IMPORTING and SAVING both read as IMPORTING,
        // READY as DONE, and every other status as UNKNOWN.
        switch (importResultDetails.getImportingExportingStatus()) {
            case IMPORTING:
            case SAVING:
                status = ApiImportScenarioStatus.Status.IMPORTING;
                break;
            case READY:
                status = ApiImportScenarioStatus.Status.DONE;
                break;
            default:
                status = ApiImportScenarioStatus.Status.UNKNOWN;
                break;
        }

        // jobId is echoed from the query, and scenarioId is taken from the job details as they
        // stand at this moment.
        return ApiImportScenarioStatus.builder()
                .jobId(jobId)
                .scenarioId(importResultDetails.getScenarioId())
                .status(status).build();
    }

    /**
     * Every import job uses English whatever the request's locale is; only table metadata and
     * table cleaning use the request locale.
     */
    private Locale getImportLocale() {
        return Locale.ENGLISH;
    }

}
