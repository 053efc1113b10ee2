/*
 * Installer state holder with progress, status texts, version and url; retryable starts true.
 */
package com.garlania.service.api.installer;

public class ApiInstallerModel {
    public boolean deferred;
    public int progressPercent;
    public String status;
    public String statusMessage;
    public String version;
    public String url;
    public boolean retryable = true;
}
