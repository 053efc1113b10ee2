/*
 * Declares the license operations a service can offer: reading and checking a user's license,
 * activating one with an activation key or a license server, dropping licenses, and reporting
 * build time and version. Most defaults throw UnsupportedOperationException, so an implementation
 * supports only the operations it overrides. getLicenseRestrictions and getBuildVersion default to
 * null, getBuildTime to 0, and syncLicenses does nothing. The default verifyLicenseKey passes
 * getBuildVersion to LHelper, so it sees whatever version the implementation reports.
 */
package com.garlania.service.services.license;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.licensing.LHelper;
import com.garlania.service.api.ApiIdList;
import com.garlania.service.api.license.ApiLicenseCounts;
import com.garlania.service.api.license.ApiLicenseKey;
import com.garlania.service.api.license.ApiLicenseRequest;
import com.garlania.service.api.license.ApiLicenseRequestResponse;
import com.garlania.service.api.license.ApiLicenseResponse;
import com.garlania.service.api.license.ApiLicenseRestrictions;
import com.garlania.service.api.license.ApiLicenseServerSettings;
import com.garlania.service.api.license.ApiUserLicenseInfo;
import com.garlania.service.business.ILicenseValidator;

import java.util.List;
import java.util.Locale;

public interface LicenseService extends ILicenseValidator {

    ApiLicenseResponse getLicenseInfo(String username);

    /**
     * Callers reach this default only when an implementation does not override the method, and
     * then they get a runtime exception rather than a response.
     */
    default ApiLicenseRequestResponse requestLicenseKey(ApiLicenseRequest request) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse activateWithLicenseKey(ApiLicenseKey key, String username, Locale locale) {throw new UnsupportedOperationException();}

    /**
     * Callers must handle a null result, because this default returns no restriction object.
     */
    default ApiLicenseRestrictions getLicenseRestrictions(String username) { return null;}

    /**
     * A build time of 0 reaches license verification unchanged unless an implementation overrides
     * this.
     */
    default long getBuildTime() { return 0; }

    /**
     * A null version flows into the default verifyLicenseKey below unless this is overridden.
     */
    default String getBuildVersion(){return null;}

    default List<ApiUserLicenseInfo> getLicenses(String username) {throw new UnsupportedOperationException();}

    default ApiLicenseCounts getLicenseCounts(Locale locale) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse getServerLicense(Locale locale) {throw new UnsupportedOperationException();}

    default boolean isLicenseServerAvailable(String host, Integer port) {throw new UnsupportedOperationException();}

    default boolean isLicenseServerAvailable() {throw new UnsupportedOperationException();}

    default ApiLicenseResponse dropLicenseOnLicenseServer(Long userId, Locale locale, boolean droppedByServer) {throw new UnsupportedOperationException();}

    default List<ApiLicenseResponse> dropLicenseOnLicenseServer(ApiIdList request, Locale locale, boolean droppedByServer) {throw new UnsupportedOperationException();}

    default List<ApiLicenseResponse> dropAllLicensesOnLicenseServer(Locale locale, boolean droppedByServer) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse dropLicense(String username, Locale locale, boolean droppedByServer) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse activateWithLicenseServer(String username, Locale locale) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse activateWithLicenseServer(Long userId, Locale locale) {throw new UnsupportedOperationException();}

    default List<ApiLicenseResponse> activateWithLicenseServer(ApiIdList request, Locale locale) {throw new UnsupportedOperationException();}

    default ApiLicenseResponse activateWithLicenseServer(ApiLicenseServerSettings request, String username, Locale locale) {throw new UnsupportedOperationException();}

    /**
     * A license info with a null key passes without any check or exception, so this only proves a
     * key is valid when one is present.
     */
    default void verifyLicenseKey(LicenseKeyInfo key, long buildTimeMillis) throws Exception {
        if (null != key.getKey()) {
            LHelper.verifyLicenseKey(key.getKey(), key.getServerPublicStore(), buildTimeMillis, getBuildVersion());
        }
    }

    /**
     * Empty by default; implementations that keep cached server licenses override it to reconcile
     * them.
     */
    default void syncLicenses() {
    }
}
