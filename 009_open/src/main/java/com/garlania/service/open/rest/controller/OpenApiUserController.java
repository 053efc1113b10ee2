/*
 * Exposes the API-key user's own profile and lets that user take or give back a license under
 * /open/user. The profile endpoint copies fields straight from the injected User without a service
 * call. The two license endpoints call LicenseService with the username and request Locale. They
 * notify the server admin through NotificationService only when that call succeeds. They then
 * translate the service's message into the same locale before building the response.
 */
package com.garlania.service.open.rest.controller;

import com.garlania.data.auth.User;
import com.garlania.service.api.license.ApiLicenseInfo;
import com.garlania.service.api.license.ApiLicenseResponse;
import com.garlania.service.open.api.ApiLicenseData;
import com.garlania.service.open.api.ApiLicenseDropData;
import com.garlania.service.open.api.ApiUserData;
import com.garlania.service.open.rest.UserApiKeyAuthorizedRequest;
import com.garlania.service.security.license.LicenseUnawareRequest;
import com.garlania.service.services.TranslationService;
import com.garlania.service.services.license.LicenseService;
import com.garlania.service.services.notifications.NotificationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Locale;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Any origin may call these endpoints, with preflight answers cacheable for 3600 seconds; the
 * ApiKey scheme is declared for the whole controller.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@SecurityRequirement(name = "ApiKey")
@Tag(name = "OpenApi")
@RestController
@RequestMapping("/open/user")
@Path("/open/user")
@Produces("application/json")
@AllArgsConstructor
@Slf4j
public class OpenApiUserController {

    /**
     * Its ApiLicenseResponse drives each license reply: the success flag, the message and, for
     * activation, the license details.
     */
    private final LicenseService licenseService;
    /**
     * Called only after a successful activation or drop, to tell the server admin that license
     * usage changed.
     */
    private final NotificationService notificationService;
    /**
     * Used only to turn the license service's messages into the request locale.
     */
    private final TranslationService translationService;

    /**
     * Only id, username, names and email are copied from the request's User, so no other user
     * fields are exposed.
     */
    @UserApiKeyAuthorizedRequest
    @GetMapping
    @GET
    @Operation(summary = "Gets current user data.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = ApiUserData.class)))})
    public ApiUserData getCurrentUser(@Parameter(hidden = true) final User user) {
        return ApiUserData.builder()
                .id(user.getId())
                .username(user.getUsername())
                .lastName(user.getLastName())
                .firstName(user.getFirstName())
                .email(user.getEmail())
                .build();
    }

    @UserApiKeyAuthorizedRequest
    @LicenseUnawareRequest
    @PostMapping("/license/pick")
    @POST
    @Path("/license/pick")
    @Operation(summary = "Requests a license for the user.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = ApiLicenseData.class)))})
    public ApiLicenseData requestLicense(@Parameter(hidden = true) final User user,
                                         @Parameter(hidden = true) final Locale locale) {
        final ApiLicenseResponse response = licenseService.activateWithLicenseServer(user.getUsername(), locale);
        // A failed activation sends no notification but still returns normally, with success false
        // and the translated message.
        if (response.isSuccessful()) {
            notificationService.sendLicenseNotificationMessageToServerAdmin();
        }

        // Optional keeps a null message null instead of passing it to the translator.
        final var responseBuilder = ApiLicenseData.builder()
                .success(response.isSuccessful())
                .message(Optional.ofNullable(response.getMessage())
                        .map(m -> translationService.translate(m, locale))
                        .orElse(null)
                );

        final ApiLicenseInfo license = response.getLicense();
        // Without license info the reply holds only success and message; the date, support and
        // type fields stay unset in the builder.
        if (null != license) {
            //noinspection SpellCheckingInspection
            responseBuilder
                    .expirationDate(license.getExpirationDate())
                    .issuedDate(license.getIssuedDate())
                    .supportExpired(license.isSupportExpired())
                    .daysBeforeSupportExpires(license.getDaysBeforeSupportExpires())
                    .licenseType(license.getLicenseType())
                    .licenseKeyType(license.getLicenseKeyType())
                    .supportExpirationDate(license.getSupportExpirationDate());
        }

        return responseBuilder.build();
    }

    @UserApiKeyAuthorizedRequest
    @PostMapping("/license/drop")
    @POST
    @Path("/license/drop")
    @Operation(summary = "Drops user's license.",
            responses = {@ApiResponse(responseCode = "200", description = "OK",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = ApiLicenseDropData.class)))})
    public ApiLicenseDropData dropLicense(@Parameter(hidden = true) final User user,
                                          @Parameter(hidden = true) final Locale locale) {
        // This endpoint always passes false as the third argument of dropLicense.
        final ApiLicenseResponse response = licenseService.dropLicense(user.getUsername(), locale, false);
        // As with activation, the admin is notified only when the drop succeeded.
        if (response.isSuccessful()) {
            notificationService.sendLicenseNotificationMessageToServerAdmin();
        }

        // Built like the pick reply but without license details; a null message likewise stays
        // null.
        return ApiLicenseDropData.builder()
                .success(response.isSuccessful())
                .message(Optional.ofNullable(response.getMessage())
                        .map(m -> translationService.translate(m, locale))
                        .orElse(null)
                )
                .build();
    }

}
