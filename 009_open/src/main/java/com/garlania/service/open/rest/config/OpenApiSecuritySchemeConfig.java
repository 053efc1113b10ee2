package com.garlania.service.open.rest.config;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.springframework.http.HttpHeaders;

/**
 * Api security scheme for API keys that are provided in headers.
 *
 */
@SecurityScheme(
		name = "ApiKey",
		type = SecuritySchemeType.APIKEY,
		in = SecuritySchemeIn.HEADER,
		paramName = HttpHeaders.AUTHORIZATION
)
public class OpenApiSecuritySchemeConfig {
}
