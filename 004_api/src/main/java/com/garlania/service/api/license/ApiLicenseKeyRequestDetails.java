/*
 * Reports a failed licence key request: errorType sorts the failure into one of two kinds,
 * errorMessage gives its text, and data wraps the request code in its own object.
 */
package com.garlania.service.api.license;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Why a licence key request failed, with the request code the user can send by other means.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiLicenseKeyRequestDetails {

    /**
     * The two kinds of failure the client can tell apart.
     */
    public enum LicenseRequestKeyDetailsErrorType {
        BLOCKED_BY_FIREWALL,
        COULD_NOT_CONNECTION
    }

    /**
     * The request code of a failed key request.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ApiLicenseKeyRequestDetailsDataCode {
        private String code;
    }

    private String errorMessage;

    private LicenseRequestKeyDetailsErrorType errorType;

    private ApiLicenseKeyRequestDetailsDataCode data;
}
