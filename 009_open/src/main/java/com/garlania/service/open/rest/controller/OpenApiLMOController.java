/*
 * Serves a last-mile optimization run configuration through API-key REST endpoints. Paged reads,
 * per-record check and uncheck, and add calls cover the orders, milk-runs-update and
 * scheduled-orders-update tables, and two endpoints export Excel files. Each table endpoint first
 * rewrites the request's table properties through setupRequestData, then delegates to
 * LastMileOptimizationService. Reads pass the service result through OpenApiControllerHelper to
 * produce ApiStrictTableChartData, while check and uncheck return the service response as it
 * comes. Per the operation summaries, a client checks generated records and then calls the
 * matching add endpoint to copy them into the scenario.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.service.api.ApiCheckUncheckResponse;
import com.garlania.service.api.experiment.last_mile_optimization.ApiMilkRunsGenerateRequest;
import com.garlania.service.api.experiment.last_mile_optimization.ApiShipmentGenerateRequest;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.table_info.TableDataContainingRequest;
import com.garlania.service.business.table_info.TableRequestData;
import com.garlania.service.open.api.ApiStrictTableChartData;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.OpenApiControllerHelper;
import com.garlania.service.services.LastMileOptimizationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint carries both Spring MVC mappings (RequestMapping, PostMapping, GetMapping,
 * RequestParam) and JAX-RS ones (Path, POST, GET, QueryParam) with the same paths and names, so a
 * path or parameter renamed in one set must be renamed in the other or the two routings drift
 * apart. CORS accepts any origin, and preflight results may be cached for 3600 seconds.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequiredArgsConstructor
@RequestMapping("/open/lmo")
@Path("/open/lmo")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "OpenApi")
@SecurityRequirement(name = "ApiKey")
public class OpenApiLMOController {

    
    /**
     * Produces every table page, check/uncheck response, generated batch and export this
     * controller returns; the controller itself does no data work.
     */
    private final LastMileOptimizationService lastMileOptimizationService;
    /**
     * Converts service table results into ApiStrictTableChartData and raw Excel bytes into a
     * download response.
     */
    private final OpenApiControllerHelper openApiControllerHelper;

    /**
     * Applies only when binding the model attribute named user, the name of the User parameter on
     * the endpoints below.
     */
    @InitBinder("user")
    public void initUserBinder(WebDataBinder binder) {
        // When the User argument is bound from request data under that name, this stops a request
        // parameter called id from being written onto it. The check and uncheck endpoints accept
        // such an id parameter.
        binder.setDisallowedFields("id");
    }

    /**
     * Replaces the table properties carried by tableRequestData with a fresh
     * ApiTablePropertiesRequest. The only option set explicitly is showInvalidRows; every other
     * option keeps the value empty() gives it. It must run before the service call, because the
     * service receives tableRequestData in the state left here.
     */
    private void setupRequestData(TableRequestData<ApiTablePropertiesRequest> tableRequestData, boolean showInvalidRows) {
        var request = ApiTablePropertiesRequest.empty();
        request.setShowInvalidRows(showInvalidRows);
        // setData replaces rather than merges, so any properties tableRequestData already held are
        // dropped in favor of this object.
        tableRequestData.setData(request);
    }
        
    /**
     * Returns one page of the orders table. Authorization is evaluated before the body runs, and
     * its SpEL resolves #rcId and #user.username from the parameter names, so renaming rcId or
     * user breaks the check. The read, check and uncheck endpoints for one table all share the
     * same tableType value.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "orders/data"
    )
    @POST
    @Path("orders/data")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="orders")
    @Operation(
        summary = "Returns the data from the Preview Orders table.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiStrictTableChartData.class
                    )
                )
            )
        }
    )
    public ApiStrictTableChartData getLastMileOptimizationOrdersTableData(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") int skip, 
        @RequestParam   @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") int take,
        @RequestParam   @Parameter(description = "Defines whether the invalid orders are shown " +
                                        "in the Preview Orders table. By default (true) they are shown.", 
                                        schema = @Schema(defaultValue = "true")) @QueryParam("showInvalidRows") boolean showInvalidRows,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        // showInvalidRows reaches the service only through the table properties set here, not as a
        // separate argument.
        setupRequestData(tableRequestData, showInvalidRows);
        // The service result is not returned directly; the helper converts it to
        // ApiStrictTableChartData, the type the Operation annotation documents.
        return openApiControllerHelper.toStrictTableChartData(lastMileOptimizationService.data(tableRequestData, user.getUsername()));
    }
        
    /**
     * Same flow as the orders read, but for generated milk runs under the milk-runs-update table
     * type.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "milk-runs-update/data"
    )
    @POST
    @Path("milk-runs-update/data")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="milk-runs-update")
    @Operation(
        summary = "Returns the list with the generated milk runs.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiStrictTableChartData.class
                    )
                )
            )
        }
    )
    public ApiStrictTableChartData getLastMileOptimizationMilkRunsTableData(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") int skip, 
        @RequestParam   @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") int take,
        @RequestParam   @Parameter(description = "Defines whether the invalid milk runs are shown " +
                                        "in the Update Current Scenario dialog box. By default (true) they are shown.", 
                                        schema = @Schema(defaultValue = "true")) @QueryParam("showInvalidRows") boolean showInvalidRows,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        // The default of true exists only in the OpenAPI schema. Neither RequestParam nor
        // QueryParam declares a default value, so this method never substitutes one.
        setupRequestData(tableRequestData, showInvalidRows);
        return openApiControllerHelper.toStrictTableChartData(lastMileOptimizationService.data(tableRequestData, user.getUsername()));
    }
        
    /**
     * Reads generated shipments under the scheduled-orders-update table type. Apart from that type
     * and the path, it matches the milk-runs read.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "scheduled-orders-update/data"
    )
    @POST
    @Path("scheduled-orders-update/data")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="scheduled-orders-update")
    @Operation(
        summary = "Returns the list with the generated shipments.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiStrictTableChartData.class
                    )
                )
            )
        }
    )
    public ApiStrictTableChartData getLastMileOptimizationShipmentsTableData(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0")) @QueryParam("skip") int skip, 
        @RequestParam   @Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000")) @QueryParam("take") int take,
        @RequestParam   @Parameter(description = "Defines whether the invalid shipments are shown " +
                                        "in the Update Current Scenario dialog box. By default (true) they are shown.", 
                                        schema = @Schema(defaultValue = "true")) @QueryParam("showInvalidRows") boolean showInvalidRows,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        // The three reads prepare and convert in exactly the same way, so a change to how table
        // results are shaped has to be made in all three.
        setupRequestData(tableRequestData, showInvalidRows);
        return openApiControllerHelper.toStrictTableChartData(lastMileOptimizationService.data(tableRequestData, user.getUsername()));
    }        

    /**
     * Marks one order as selected. Only rcId appears in the authorization expression, and the
     * service call receives just the prepared table request and the username.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "orders/check"
    )
    @POST
    @Path("orders/check")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="orders")
    @Operation(
        summary = "Selects the record containing the defined order making it part of the problem the "+
            "optimizer will be solving.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse selectLastMileOptimizationOrderInOrdersTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the order record to select.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        // Check and uncheck always pass false, whatever a caller used for reads, so their table
        // properties never request invalid rows.
        setupRequestData(tableRequestData, false);
        // The service already returns ApiCheckUncheckResponse, the documented type, so no helper
        // conversion is applied.
        return lastMileOptimizationService.check(tableRequestData, user.getUsername());
    }
    
    /**
     * Per the operation summary, selecting a milk run takes effect in the Milk Runs table only
     * once addLastMileOptimizationMilkRunsToScenario is called.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "milk-runs-update/check"
    )
    @POST
    @Path("milk-runs-update/check")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="milk-runs-update")
    @Operation(
        summary = "Selects the record containing the defined milk run record that must be added to the `Milk Runs` table. "+
            "To add the selected milk run(s) to the `Milk Runs` table call the `func:addLastMileOptimizationMilkRunsToScenario` method.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class                                            
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse selectLastMileOptimizationMilkRunInMilkRunsTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the milk run record to select.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        // The body is identical to the order check; only the path and the tableType on the
        // annotation differ.
        setupRequestData(tableRequestData, false);
        return lastMileOptimizationService.check(tableRequestData, user.getUsername());
    }
    
    /**
     * Selects a generated shipment to be copied into the Shipments table by a later
     * addLastMileOptimizationShipmentsToScenario call.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "scheduled-orders-update/check"
    )
    @POST
    @Path("scheduled-orders-update/check")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="scheduled-orders-update")
    @Operation(
        summary = "Selects the record containing the defined shipment that must be added to the `Shipments` table. "+
            "To add the selected shipments to the `Shipments` table call the `func:addLastMileOptimizationShipmentsToScenario` method.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class                                            
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse selectLastMileOptimizationShipmentInShipmentsTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the shipment record to select.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        setupRequestData(tableRequestData, false);
        return lastMileOptimizationService.check(tableRequestData, user.getUsername());
    }
    
    
    /**
     * Reverses orders/check for one order. Each uncheck endpoint uses the same authorization,
     * tableType and preparation as its check counterpart and differs only in calling uncheck.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "orders/uncheck"
    )
    @POST
    @Path("orders/uncheck")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="orders")
    @Operation(
        summary = "Deselects the defined order record to exclude it from the problem the optimizer "+
            "will be solving.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse deselectLastMileOptimizationOrderInOrdersTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the order record to deselect.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        setupRequestData(tableRequestData, false);
        return lastMileOptimizationService.uncheck(tableRequestData, user.getUsername());
    }
        

    /**
     * Deselects one generated milk run so the next add call skips it.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "milk-runs-update/uncheck"
    )
    @POST
    @Path("milk-runs-update/uncheck")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="milk-runs-update")
    @Operation(
        summary = "Deselects the defined milk run record to skip it when adding other (selected) milk runs "+
            "to the `Milk Runs` table after calling the `func:addLastMileOptimizationMilkRunsToScenario` method.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse deselectLastMileOptimizationMilkRunInMilkRunsTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the milk run record to deselect.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        setupRequestData(tableRequestData, false);
        return lastMileOptimizationService.uncheck(tableRequestData, user.getUsername());
    }
    
    
    /**
     * Deselects one generated shipment so a later add call leaves it out of the Shipments table.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "scheduled-orders-update/uncheck"
    )
    @POST
    @Path("scheduled-orders-update/uncheck")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @TableDataContainingRequest(tableType="scheduled-orders-update")
    @Operation(
        summary = "Deselects the defined shipment record to skip it when adding other (selected) shipments "+
            "to the `Shipments` table after calling the `func:addLastMileOptimizationShipmentsToScenario` method.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiCheckUncheckResponse.class
                    )
                )
            )
        }
    )
    public ApiCheckUncheckResponse deselectLastMileOptimizationShipmentInShipmentsTable(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @RequestParam   @Parameter(description = "Unique identifier of the shipment record to deselect.") @QueryParam("id") String id,
        @Parameter(hidden = true) User user,
        @Parameter(hidden = true) TableRequestData<ApiTablePropertiesRequest> tableRequestData
    ) {
        setupRequestData(tableRequestData, false);
        return lastMileOptimizationService.uncheck(tableRequestData, user.getUsername());
    }
    
    /**
     * Commits the selected generated milk runs. Unlike the table endpoints, the authorization
     * expression also requires securityService.isNotPLE(), joined with && to the run-configuration
     * check, so either one failing rejects the call. The JSON body binds to
     * ApiMilkRunsGenerateRequest, and the method returns nothing even though the response is
     * documented as an object.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "milk-runs-update",
        consumes = MediaType.APPLICATION_JSON
    )
    @POST
    @Path("milk-runs-update")
    @Consumes(MediaType.APPLICATION_JSON)
    @PreAuthorize("@securityService.isNotPLE() && @securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(
        summary = "Adds the generated milk runs (that are selected) to the `Milk Runs` table.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        type = "object"
                    )
                )
            )
        }
    )
    public void addLastMileOptimizationMilkRunsToScenario(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
        @RequestBody    @Parameter(description = "Milk runs create request object.") ApiMilkRunsGenerateRequest request, 
        @Parameter(hidden = true) User user, 
        @Parameter(hidden = true) Locale locale,
        @Parameter(hidden = true) String commandUUID
    ) {
        // Arguments go in the order rcId, request, locale, username, commandUUID. The locale and
        // commandUUID arrive as hidden parameters and are forwarded without being read here.
        lastMileOptimizationService.generateMilkRuns(
            rcId, 
            request,
            locale,
            user.getUsername(),
            commandUUID
        );
    }
    
        
    /**
     * Shipments counterpart of the milk-runs add, with the same combined isNotPLE and
     * run-configuration authorization.
     */
    @UserApiKeyAuthorizedRequest
    @PostMapping(
        value = "scheduled-orders-update",
        consumes = MediaType.APPLICATION_JSON
    )
    @POST
    @Path("scheduled-orders-update")
    @Consumes(MediaType.APPLICATION_JSON)
    @PreAuthorize("@securityService.isNotPLE() && @securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(
        summary = "Adds the generated shipments (that are selected) to the `Shipments` table.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        type = "object"
                    )
                )
            )
        }
    )
    public void addLastMileOptimizationShipmentsToScenario(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId,
        @RequestBody    @Parameter(description = "Shipments create request object.") ApiShipmentGenerateRequest request, 
        @Parameter(hidden = true) User user, 
        @Parameter(hidden = true) Locale locale,
        @Parameter(hidden = true) String commandUUID
    ) {
        // Same argument order as generateMilkRuns, with ApiShipmentGenerateRequest in place of the
        // milk-runs request.
        lastMileOptimizationService.generateShipments(
            rcId, 
            request,
            locale,
            user.getUsername(),
            commandUUID
        );
    }
    
    
    /**
     * Downloads the dashboard Milk Runs page as Excel bytes through a bodyless GET. The user
     * parameter is read only by the authorization expression, and locale is passed on to the
     * export.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(
        value = "/milk-runs-result"
    )
    @GET
    @Path("/milk-runs-result")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(
        summary = "Exports the dashboard `Milk Runs` page to an Excel file.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "Excel file with dashboard `Milk Runs` page.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_OCTET_STREAM, 
                    schema = @Schema(
                        type = "string", 
                        format = "byte"
                    )
                )
            )
        }
    )
    public ResponseEntity<byte[]> exportLastMileOptimizationMilkRunsResultsPage(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @Parameter(hidden = true) User user, 
        @Parameter(hidden = true) Locale locale
    ) {
        // The service builds the workbook bytes for rcId and locale, and the helper wraps them in
        // a ResponseEntity, so response headers come from excelBytesToEntity and not from this
        // method.
        return openApiControllerHelper.excelBytesToEntity(
            lastMileOptimizationService.exportMilkRunsResultPage(rcId, locale)
        );
    }
    
        
    /**
     * Same shape as the milk runs export, but for the scheduled orders result page.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(
        value = "/scheduled-orders-result"
    )
    @GET
    @Path("/scheduled-orders-result")
    @PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
    @Operation(
        summary = "Exports the dashboard `Shipments Table` page to an Excel file.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "Excel file with dashboard `Shipments Table` page.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_OCTET_STREAM, 
                    schema = @Schema(
                        type = "string", 
                        format = "byte"
                    )
                )
            )
        }
    )
    public ResponseEntity<byte[]> exportLastMileOptimizationShipmentsResultsPage(
        @RequestParam   @Parameter(description = "Id of the running configuration.") @QueryParam("rcId") Long rcId, 
        @Parameter(hidden = true) User user, 
        @Parameter(hidden = true) Locale locale
    ) {
        // Both exports share excelBytesToEntity, so a change to how Excel downloads are returned
        // belongs there.
        return openApiControllerHelper.excelBytesToEntity(
            lastMileOptimizationService.exportScheduledOrdersResultPage(rcId, locale)
        );
    }
}
