/*
 * Outcome of an install with success and retryable flags and a cause string, set by the
 * constructor and changeable through Lombok setters.
 */
package com.garlania.service.api.installer;

import lombok.Setter;

public class ApiInstallerInstallResponse {
    @Setter
    public boolean success;
    @Setter
    public boolean retryable;
    @Setter
    public String cause;

    public ApiInstallerInstallResponse(boolean success, boolean retryable, String cause) {
        this.success = success;
        this.retryable = retryable;
        this.cause = cause;
    }
}
