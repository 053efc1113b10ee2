/*
 * Exposes the variable-parameter (variation) API under /open/variations. Each endpoint is declared
 * for both Spring MVC and JAX-RS, and checks the caller's access to a scenario or run
 * configuration before its body runs. The read endpoints form a cascade: object types lead to
 * objects, then parameters, then variation types, then table data, with ids from one step feeding
 * the next. All work is delegated to PersistableService, VariationService and ExperimentService,
 * with OpenApiControllerHelper converting request and table shapes. A variation that does not
 * exist yet is addressed by the literal id "new": its table cells are selected by index, checked
 * with hasData and only then created. createNewVariableParameter runs that whole sequence in one
 * call and attaches the result to the run configuration.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.experiment.ApiVariationRC;
import com.garlania.service.api.experiment.variation.ApiVariation;
import com.garlania.service.api.experiment.variation.ApiVariationType;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.open.api.ApiBaseIndexSelectionValueRequest;
import com.garlania.service.open.api.ApiStrictTableData;
import com.garlania.service.open.api.ApiVariationCreateRequest;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.open.rest.util.OpenApiControllerHelper;
import com.garlania.service.services.ExperimentService;
import com.garlania.service.services.PersistableService;
import com.garlania.service.services.variation.VariationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every mapping is declared twice, once with a Spring annotation and once with the matching JAX-RS
 * one, so a path change must be made in both. Cross-origin calls are allowed from any origin, and
 * browsers may cache the preflight answer for 3600 seconds.
 */
@CrossOrigin(origins="*", maxAge=3600)
@RestController
@RequiredArgsConstructor
@RequestMapping("/open/variations")
@Path("/open/variations")
@Produces(value = MediaType.APPLICATION_JSON)
@Tag(name = "OpenApi")
@SecurityRequirement(name="ApiKey")
public class OpenApiVariationsController {
	
	/**
	 * These form the fixed paging window for the parameter and variation-type lookups, which take
	 * no skip or take from the caller. Each such lookup asks for up to 300 entries, starting at
	 * offset 0.
	 */
	private static Integer defaultOptionsSkip = 0;
	private static Integer defaultOptionsTake = 300;
	
	/**
	 * These are injected through the Lombok-generated constructor and hold no request state, so
	 * one controller instance serves all requests.
	 */
	private final PersistableService persistableService;
	private final VariationService variationService;
	private final OpenApiControllerHelper openApiControllerHelper;
	private final ExperimentService experimentService;
	
	@UserApiKeyAuthorizedRequest
	@GetMapping("/object-types")
	@GET
	@Path("/object-types")
	@PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
	@Operation(
		summary = "Returns a list of object types that have variable parameters.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiOptionList.class)
	    			)
	    		),
	    })
	public ApiOptionList getVariableParameterObjectTypes(
			@Parameter(hidden = true) User user,
			@RequestParam
			@Parameter(description = "Id of the scenario.")
			@QueryParam("scenarioId") Long scenarioId,
			@Parameter(hidden = true) Locale locale) {
		
		// The service result is returned unchanged; no filtering or paging happens here.
		val apiOptionList = this.persistableService.getParametrizedObjectTypes(scenarioId, "", locale, true);
		return apiOptionList;
	}
	
	/**
	 * Loads the same full object-type list as the object-types endpoint and picks one entry from
	 * it by name, so it depends on that list's order.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/object-type")
	@GET
	@Path("/object-type")
	@PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
	@Operation(
		summary = "Return a list of object types that have variable parameters.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiIdNameObject.class)
	    			)
	    		),
	    })
	public ApiIdNameObject getVariableParameterObjectType(
			@Parameter(hidden = true) User user,
			@RequestParam
			@Parameter(description = "Id of the scenario.")
			@QueryParam("scenarioId") Long scenarioId,
			@RequestParam
			@Parameter(description = "Parameter name")
			@QueryParam("parameterName") String parameterName,
			@RequestParam
			@Parameter(description = "Whether to match parameter name by complete match.", schema = @Schema(defaultValue = "true"))
			@QueryParam("fullMatch") boolean fullMatch,
			@Parameter(hidden = true) Locale locale) {
		
		// With fullMatch true, a name must equal parameterName exactly. With false, any name
		// containing it as a substring counts. For example, given names ["Interest Rate", "Rate"]
		// and parameterName "Rate", false returns "Interest Rate" because it comes first, while
		// true returns "Rate". If nothing matches, ElementNotFoundException is thrown instead of
		// returning null.
		return this.persistableService.getParametrizedObjectTypes(scenarioId, "", locale, true).list.stream()
				.filter(o -> fullMatch ? o.getName().equals(parameterName) : o.getName().contains(parameterName))
				.findFirst()
				.orElseThrow(() -> new ManagerException.ElementNotFoundException("Variable parameter object type not found by name: " + parameterName));
	}
	
	/**
	 * The caller's skip and take reach the service unchanged. The schema defaults of 0 and 1000
	 * only document the API and are never applied in this method.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/objects")
	@GET
	@Path("/objects")
	@PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
	@Operation(
		summary = "Returns a list of variable parameter objects of the given object type with identifier `var:objectTypeId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiOptionList.class)
	    			)
	    		),
	    })
	public ApiOptionList getVariableParameterObjects(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the scenario.")
			@QueryParam("scenarioId") Long scenarioId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0"))
			@QueryParam("skip") Integer skip, 
			@RequestParam
			@Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000"))
			@QueryParam("take") Integer take,
			@Parameter(hidden = true) Locale locale) {
		
		// objectTypeId is an id taken from the object-types result.
		return this.persistableService.getPersistables(scenarioId, objectTypeId, skip, take, "", locale, true);
	}
	
	/**
	 * Lists the parameters of one object using the fixed 0/300 window, so callers cannot page past
	 * the first 300 entries.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/parameters")
	@GET
	@Path("/parameters")
	@PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
	@Operation(
		summary = "Returns a list of parameters of an object with id `var:objectId` with type with id `var:objectTypeId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiOptionList.class)
	    			)
	    		),
	    })
	public ApiOptionList getVariableParameterParameters(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the scenario.")
			@QueryParam("scenarioId") Long scenarioId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") String objectId,
			@Parameter(hidden = true) Locale locale) {
		
		// objectId arrives as text and is parsed here with Long.parseLong, so a non-numeric value
		// fails with NumberFormatException before the service is called.
		return this.persistableService.getParameters(scenarioId, objectTypeId, Long.parseLong(objectId), OpenApiVariationsController.defaultOptionsSkip, OpenApiVariationsController.defaultOptionsTake, "", locale, true);
	}
	
	/**
	 * Lists the variation types allowed for one parameter; the ids from this list are what the
	 * table-data and update endpoints expect as variationType.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/variation-types")
	@GET
	@Path("/variation-types")
	@PreAuthorize("@securityService.isAllowedToWorkWithScenario(#scenarioId, #user.username)")
	@Operation(
		summary = "Returns a list of parameter variation types for a parameter with "
				+ "id `var:parameterId` belonging to an object with id `var:objectId` with a type "
				+ "with id `var:objectTypeId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiOptionList.class)
	    			)
	    		),
	    })
	public ApiOptionList getVariableParameterVariationTypes(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the scenario.")
			@QueryParam("scenarioId") Long scenarioId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") String objectId,
			@RequestParam
			@Parameter(description = "Id of the parameter.")
			@QueryParam("parameterId") String parameterId,
			@Parameter(hidden = true) Locale locale) {
		
		// Only objectId is converted to a number. parameterId and objectTypeId stay strings, and
		// paging uses the fixed class defaults.
		return this.persistableService.getAvailableVariationTypes(
				scenarioId, 
				objectTypeId, 
				Long.parseLong(objectId), 
				parameterId, 
				OpenApiVariationsController.defaultOptionsSkip, 
				OpenApiVariationsController.defaultOptionsTake,
				"",
				locale,
				true
			);
	}

	/**
	 * From here on, access is checked against the run configuration (rcId) rather than a scenario.
	 * Reads the table of a variation that already exists.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/existing-table-data")
	@GET
	@Path("/existing-table-data")
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Returns a table data of a variation with the given `var:variationId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiStrictTableData.class)
	    			)
	    		),
	    })
	public ApiStrictTableData getExistingVariableParameterTableData(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") String objectId,
			@RequestParam
			@Parameter(description = "Id of the parameter.")
			@QueryParam("parameterId") String parameterId,
			@RequestParam
			@Parameter(description = "Id of the variation parameter.")
			@QueryParam("variationId") Long variationId,
			@RequestParam
			@Parameter(description = "Id of the variation type.")
			@QueryParam("variationType") ApiVariationType variationType,
			@RequestParam
			@Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0"))
			@QueryParam("skip") Integer skip, 
			@RequestParam
			@Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000"))
			@QueryParam("take") Integer take,
			@Parameter(hidden = true) Locale locale) {
		
		// variationId arrives as a Long but is passed as its decimal string, because the service
		// also accepts the literal "new" in this position; for example, 42 becomes "42".
		// ApiTablePropertiesRequest.empty() means no extra table properties are applied.
		val result = this.variationService.getParameterPersistableTableData(
				rcId, 
				objectTypeId, 
				parameterId, 
				Long.valueOf(objectId), 
				String.valueOf(variationId), 
				skip, 
				take, 
				variationType, 
				ApiTablePropertiesRequest.empty(), 
				locale
		);

		// The service's table result is converted into the stricter API table shape before it is
		// returned.
		return this.openApiControllerHelper.toStrictTableData(result);
	}
	
	/**
	 * Same as the existing-table-data endpoint, except that the variation id is fixed to "new". It
	 * therefore reads the working table of a variation not yet created, which
	 * createNewVariableParameter fills from its table selections.
	 */
	@UserApiKeyAuthorizedRequest
	@GetMapping("/new-table-data")
	@GET
	@Path("/new-table-data")
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Returns a table data of a variation with the given `var:variationId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiStrictTableData.class)
	    			)
	    		),
	    })
	public ApiStrictTableData getNewVariableParameterTableData(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") String objectId,
			@RequestParam
			@Parameter(description = "Id of the parameter.")
			@QueryParam("parameterId") String parameterId,
			@RequestParam
			@Parameter(description = "Id of the variation type.")
			@QueryParam("variationType") ApiVariationType variationType,
			@RequestParam
			@Parameter(description = "Number of records to skip.", schema = @Schema(defaultValue = "0"))
			@QueryParam("skip") Integer skip, 
			@RequestParam
			@Parameter(description = "Number of records to be retrieved.", schema = @Schema(defaultValue = "1000"))
			@QueryParam("take") Integer take,
			@Parameter(hidden = true) Locale locale) {
		
		// The literal "new" must match the id used by updateByIndex and hasData in
		// createNewVariableParameter, or those calls would address a different table.
		val result = this.variationService.getParameterPersistableTableData(
				rcId, 
				objectTypeId, 
				parameterId, 
				Long.valueOf(objectId), 
				"new", 
				skip, 
				take, 
				variationType, 
				ApiTablePropertiesRequest.empty(), 
				locale
		);

		return this.openApiControllerHelper.toStrictTableData(result);
	}
	
	/**
	 * Applies a list of index-based cell selections to an existing variation's table, one service
	 * call per entry.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(value = "/update-table-data-by-index", consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("/update-table-data-by-index")
	@Consumes(MediaType.APPLICATION_JSON)
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Updates a variation table data by index.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(type = "object")
	    			)
	    		),
	    })
	public void updateExistingVariableParameterTableDataByIndex(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestParam
			@Parameter(description = "Id of the object type.")
			@QueryParam("objectTypeId") String objectTypeId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") String objectId,
			@RequestParam
			@Parameter(description = "Id of the parameter.")
			@QueryParam("parameterId") String parameterId,
			@RequestParam
			@Parameter(description = "Id of the variation type.")
			@QueryParam("variationType") ApiVariationType variationType,
			@RequestParam
			@Parameter(description = "Id of the variation parameter.")
			@QueryParam("variationId") Long variationId,
			@RequestBody
			@Parameter(description = "Data containing information about the rows in the table whose value needs to be set.")
			List<ApiBaseIndexSelectionValueRequest> requests,
			@Parameter(hidden = true) Locale locale) {
		
		// Entries are applied in list order. An empty list changes nothing, and an exception from
		// one call stops the loop, so later entries are not sent.
		for(val request : requests) {
			// Each request body item is converted to the service's index-selection type. The
			// variation id is passed as its decimal string, matching the existing-table-data read.
			this.variationService.updateByIndex(
					rcId, 
					objectTypeId, 
					parameterId, 
					Long.valueOf(objectId), 
					String.valueOf(variationId), 
					variationType, 
					this.openApiControllerHelper.toApiIndexSelectionValueRequest(request), 
					locale
			);
		}
	}
	
	/**
	 * variationId is a String here, unlike the other endpoints, so the literal "new" can be passed
	 * to check the working table before creation.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping("/has-selected-data")
	@POST
	@Path("/has-selected-data")
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Returns whether the variable parameter with identifier `variationId` has the selected data in the table.",
		description = "This method must be called before creating the variation parameter. If this method returns `false`, then "
				+ "the parameter cannot be created. In this case, check that the table of the variation parameter being created "
				+ "contains any selected values.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(type = "boolean")
	    			)
	    		), 
	    })
	public Boolean doesVariableParameterHasSelectedData(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestParam
			@Parameter(description = "Id of the variation parameter (pass 'new' for a new variation parameter).")
			@QueryParam("variationId") String variationId,
			@RequestParam
			@Parameter(description = "Id of the object.")
			@QueryParam("objectId") Long objectId) {
		
		// Returns the service's answer as is; this is the same check createNewVariableParameter
		// uses to refuse creation.
		return this.variationService.hasData(
				rcId, 
				variationId, 
				objectId
		);
	}
	
	/**
	 * Creates the variation directly from the body and records the caller's user name. Unlike
	 * createNewVariableParameter, it writes no table selections, performs no hasData check here
	 * and does not add the result to the run configuration.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("")
	@Consumes(MediaType.APPLICATION_JSON)
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Creates a new variable parameter.",
		description = "Make sure that if this variation parameter contains a table, then it has the selected values "
				+ "(that is, you previously called `updateVariableParameterTableDataByIndex`), since "
				+ "otherwise you will not be able to create the parameter.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiVariation.class)
	    			)
	    		), 
	    })
	public ApiVariation createVariableParameter(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestBody
			@Parameter(description = "Variation parameter data.")
			@NotNull ApiVariation variation) {
		
		return this.variationService.createVariation(
				rcId, 
				variation, 
				user.getUsername()
		);
	}
	
	/**
	 * Combines selection, validation, creation and attachment in one request. The access check
	 * reads rcId from the request body, since there is no query parameter for it.
	 */
	@UserApiKeyAuthorizedRequest
	@PostMapping(value="/create-variable-parameter", consumes = MediaType.APPLICATION_JSON)
	@POST
	@Path("/create-variable-parameter")
	@Consumes(MediaType.APPLICATION_JSON)
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#variationCreateRequest.rcId, #user.username)")
	@Operation(
		summary = "Creates a new variable parameter.",
		description = "Make sure that if this variation parameter contains a table, then it has the selected values "
				+ "(that is, you passed the indexes for the selected cells inside the `variationCreateRequest.tableSelection` object), since "
				+ "otherwise you will not be able to create the parameter.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiVariation.class)
	    			)
	    		), 
	    })
	public ApiVariation createNewVariableParameter(
			@Parameter(hidden = true) User user,
			@RequestBody
			@Parameter(description = "Variation parameter create request.")
			@NotNull ApiVariationCreateRequest variationCreateRequest,
			@Parameter(hidden = true) Locale locale) {
		
		val rcId = variationCreateRequest.getRcId();
		val variation = variationCreateRequest.getApiVariation();
		// The variation type is resolved by enum name from the id of the variation's type object,
		// so an id that names no ApiVariationType constant fails here with
		// IllegalArgumentException, before anything is written.
		val variationType = ApiVariationType.valueOf(variation.getVariationType().getId());
		
		// Only non-NUMBER_RANGE variations go through the table step; a number range is created
		// without any cell selection or hasData check.
		if(!(ApiVariationType.NUMBER_RANGE == variationType)) {
			val variationId = "new";
			// This parsed object id is used for the hasData check below, while the update loop
			// parses the same id again for each call.
			val objectId = Long.valueOf(variation.getObject().getId());
			
			// Each selection is written in order to the "new" working table. An empty list writes
			// nothing, and hasData then decides whether creation may continue.
			for(val tableSelection : variationCreateRequest.getTableSelections()) {
				this.variationService.updateByIndex(
					rcId,
					variation.getObjectType().getId(),
					variation.getParameter().getId(),
					Long.valueOf(variation.getObject().getId()),
					"new",
					variationType,
					this.openApiControllerHelper.toApiIndexSelectionValueRequest(tableSelection),
					locale
				);
			}
			
			// This checks the same "new" table that the loop wrote to, so the check must come
			// after all selections are applied.
			val hasData = this.variationService.hasData(rcId, "new", objectId);
			
			// When no cell is selected, a conflict exception is thrown and createVariation is
			// never reached. For example, a table variation sent with an empty tableSelections
			// list and no earlier selections stops here.
			ManagerException.throwConflictIf(
				!hasData, 
				"Variation table data should have selected values in the table.",
				new Object[] {}
			);
		}
		
		// Runs for every type once any table check has passed, with the caller's user name
		// recorded.
		val createdVariation = this.variationService.createVariation(
				rcId, 
				variation, 
				user.getUsername()
		);
		
		// The run configuration is loaded and cast to ApiVariationRC. The new variation is
		// appended to its variations list, and the whole configuration is saved with the caller's
		// user name so that the variation appears in it.
		val rc = (ApiVariationRC) this.experimentService.rc(rcId);
		rc.variations.add(createdVariation);
		this.experimentService.update(null, rc, user.getUsername());
		
		// The variation returned by the service is returned, not the request body.
		return createdVariation;
	}
	
	/**
	 * Deletes the variation with the given id from the run configuration, passing the caller's
	 * user name, and returns no body.
	 */
	@UserApiKeyAuthorizedRequest
	@DeleteMapping("/delete-variable-parameter")
	@DELETE
	@Path("/delete-variable-parameter")
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Deletes a variation parameter with identifier `var:variationId`.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(type = "object")
	    			)
	    		), 
	    })
	public void deleteVariableParameter(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestParam
			@Parameter(description = "Id of the variation parameter.")
			@QueryParam("variationId") Long variationId) {
		
		this.variationService.deleteVariation(
				rcId, 
				variationId,
				user.getUsername()
		);
	}
	
	/**
	 * Delegates the whole body to the service and returns the variation the service produces. No
	 * table selection or hasData check is done here.
	 */
	@UserApiKeyAuthorizedRequest
	@PutMapping(value = "/update-variable-parameter", consumes = MediaType.APPLICATION_JSON)
	@PUT
	@Path("/update-variable-parameter")
	@Consumes(MediaType.APPLICATION_JSON)
	@PreAuthorize("@securityService.isAllowedToWorkWithRunConfiguration(#rcId, #user.username)")
	@Operation(
		summary = "Updates the variation parameter represented by the `var:variation` object.",
		responses = {
	    		@ApiResponse(
	    			responseCode = "200", 
	    			description = "OK", 
	    			content = @Content(
	    				mediaType = MediaType.APPLICATION_JSON, 
	    				schema = @Schema(implementation = ApiVariation.class)
	    			)
	    		), 
	    })
	public ApiVariation updateVariableParameter(
			@Parameter(hidden = true) User user,
			@RequestParam 
			@Parameter(description = "Id of the running configuration.")
			@QueryParam("rcId") Long rcId,
			@RequestBody
			@Parameter(description = "Variation parameter data.")
			@NotNull ApiVariation variation) {
		
		
		return this.variationService.updateVariation(
				rcId, 
				variation, 
				user.getUsername()
		);
	}
}
