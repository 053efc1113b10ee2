package com.garlania.service.open.rest;

import com.garlania.service.security.license.LicenseAwareRequest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark methods that require provided Api key.<br>
 * <br>
 * <p/>
 * What it does:<br>
 * 	1. Checks license of the user<br>
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@LicenseAwareRequest
public @interface UserApiKeyAuthorizedRequest {
}
