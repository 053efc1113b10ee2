/*
 * Exposes a single GET endpoint under /open/translate that passes a string and the request's
 * Locale to TranslationService and returns the translated text as the response body. No
 * @PreAuthorize check applies, and the User parameter is not read by the body.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.services.TranslationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Same cross-origin and ApiKey settings as the other open controllers: any origin, with preflight
 * answers cacheable for 3600 seconds.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@SecurityRequirement(name = "ApiKey")
@Tag(name = "OpenApi")
@RestController
@RequestMapping("/open/translate")
@Path("/open/translate")
@Produces("application/json")
@AllArgsConstructor
@Slf4j
public class OpenApiTranslationController {

    private final TranslationService translationService;

    @UserApiKeyAuthorizedRequest
    @GetMapping
    @GET
    @Operation(summary = "Returns translation for string `var:stringToBeTranslated`.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(type = "string")))})
    public String translate(@Parameter(hidden = true) final User user,
                            @RequestParam
                            @QueryParam("stringToBeTranslated")
                            @Parameter(description = "String to be translated.")
                            final String stringToBeTranslated,
                            @Parameter(hidden = true) final Locale locale) {
        return translationService.translate(stringToBeTranslated, locale);
    }

}
