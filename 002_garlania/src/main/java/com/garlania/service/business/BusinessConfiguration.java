/*
 * Describes which kind of deployment is active. Implementations report a Type, and every is-check
 * defaults to false, so each implementation overrides only the check that applies; isNotPLE is
 * derived from isPLE.
 */
package com.garlania.service.business;

import lombok.Getter;

public interface BusinessConfiguration {

    @Getter
    enum Type {
        DEV("Development"),
        PRO("Professional"),
        PLE("PLE"),
        SANDBOX("Sandbox"),
        FEATURE_PREVIEW("Feature Preview");

        private final String text;

        Type(String text) {
            this.text = text;
        }
    };

    Type getType();

    default boolean isPro(){
        return false;
    }

    default boolean isPLE() {
        return false;
    }

    default boolean isDev(){
        return false;
    }

    default boolean isSandbox() {
        return false;
    }

    default boolean isFeaturePreview() {
        return false;
    }

    default boolean isNotPLE() {
        return !isPLE();
    }
}
