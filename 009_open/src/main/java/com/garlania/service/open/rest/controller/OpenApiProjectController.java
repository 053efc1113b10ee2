/*
 * Exposes the project operations of ProjectService through API-key REST endpoints: listing the
 * caller's permitted projects, opening one by id or by name, and closing the current one. Every
 * method passes the caller's username to the service, which decides what comes back. Only the
 * open-by-id endpoint is gated here by a PreAuthorize project check.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.services.ProjectService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped for both Spring MVC and JAX-RS under /open/project, so each path and query parameter name
 * appears twice and the two copies must stay in step.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequiredArgsConstructor
@RequestMapping("/open/project")
@Path("/open/project")
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "OpenApi")
@SecurityRequirement(name = "ApiKey")
public class OpenApiProjectController {

    /**
     * Does all project lookup, opening and closing; the controller keeps no state of its own.
     */
    private final ProjectService projectService;

    /**
     * There is no PreAuthorize here, so which projects come back is decided by the service call
     * below from the username alone.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(
        value = "/list"
    )
    @GET
    @Path("/list")
    @Operation(
        summary = "Returns a list of projects that the user has access to.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    array = @ArraySchema(
                        schema = @Schema(implementation=ApiProjectResponse.class)
                    )
                )
            )
        }
    )       
    public List<ApiProjectResponse> getProjects(@Parameter(hidden = true) User user) {
        return projectService.getPermittedProjects(user.getUsername());
    }
    
    /**
     * The SpEL check resolves #projectId and #user.username from the parameter names, so renaming
     * either parameter breaks authorization before the service is reached.
     */
    @UserApiKeyAuthorizedRequest
    @PreAuthorize("@securityService.isAuthorizedOnProject(#projectId, #user.username)")
    @GetMapping(
        value = "/open"
    )
    @GET
    @Path("/open")
    @Operation(
        summary = "Opens project with identifier `var:projectId`.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiProjectResponse.class
                    )
                )
            )
        }
    )
    public ApiProjectResponse openProject(
        @Parameter(hidden = true) User user, 
        @RequestParam @Parameter(description = "Id of the project.") @QueryParam("projectId") Long projectId, 
        @Parameter(hidden = true) Locale locale
    ) {
        // Calls the Long overload of openProject. The by-name endpoint calls a String overload
        // that also takes fullMatch, so the argument types choose which lookup runs.
        return projectService.openProject(projectId, user.getUsername(), locale);
    }
    
    /**
     * Closes the project the service currently holds for this username. It takes no project id and
     * is mapped to GET.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(
        value = "/close"
    )
    @GET
    @Path("/close")
    @Operation(
        summary = "Closes the currently open project.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiProjectResponse.class
                    )
                )
            )
        }
    )
    public ApiProjectResponse closeProject(@Parameter(hidden = true) User user) {
        return projectService.closeCurrentProject(user.getUsername());
    }
    
    /**
     * The fullMatch default of true exists only in the OpenAPI schema; neither RequestParam nor
     * QueryParam declares a default value. Unlike /open, no PreAuthorize check runs before the
     * lookup.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping(
        value = "/open-by-name"
    )
    @GET
    @Path("/open-by-name")
    @Operation(
        summary = "Opens project with name `projectName`.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200", 
                description = "OK",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON, 
                    schema = @Schema(
                        implementation = ApiProjectResponse.class
                    )
                )
            )
        }
    )
    public ApiProjectResponse findAndOpenProjectByName(
        @Parameter(hidden = true) User user, 
        @RequestParam @Parameter(description = "Name of the project.") @QueryParam("projectName") String projectName, 
        @RequestParam @Parameter(description = "Whether to match project name by complete match.", schema = @Schema(defaultValue = "true")) @QueryParam("fullMatch") boolean fullMatch, 
        @Parameter(hidden = true) Locale locale
    ) {
        // The argument order differs from the id overload: name, username, fullMatch, then locale.
        return projectService.openProject(projectName, user.getUsername(), fullMatch, locale);
    }
}
