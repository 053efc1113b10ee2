/*
 * Mutable Lombok data holder for license details: the holder's name, company and email, issue and
 * expiration timestamps with offsets, license and key types, support status, and proxy and server
 * connection settings. Every field is public and also reachable through generated getters, setters
 * and the builder.
 */
package com.garlania.service.api.license;

import com.garlania.data.auth.LicenseKeyType;
import com.garlania.data.auth.LicenseType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ApiLicenseInfo {
    public String firstName;
    public String lastName;

    public String company;
    public String email;

    public OffsetDateTime expirationDate;
    public OffsetDateTime issuedDate;
    /**
     * Primitive booleans default to false when an instance is built or constructed without them.
     */
    public boolean supportExpired;

    public LicenseType        licenseType;
    public LicenseKeyType     licenseKeyType;
    public OffsetDateTime     supportExpirationDate;
    public boolean            useProxy;
    public String             httpProxy;
    public String             proxyLogin;
    public String             proxyPassword;
    public String             proxyPort;
    public String             server;
    /**
     * Primitive int, so an instance built without a port holds 0 rather than null, unlike the
     * Integer day count below.
     */
    public int                port;
    public Integer            daysBeforeSupportExpires;
}
