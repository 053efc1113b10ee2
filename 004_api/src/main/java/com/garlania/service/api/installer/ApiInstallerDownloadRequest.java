/*
 * Request body holding a single url string.
 */
package com.garlania.service.api.installer;

public class ApiInstallerDownloadRequest {
    public String url;
}
