/*
 * Request holding two install flags; both start false.
 */
package com.garlania.service.api.installer;

public class ApiInstallerInstallRequest {
    public boolean scheduled;
    public boolean forced = false;
}
