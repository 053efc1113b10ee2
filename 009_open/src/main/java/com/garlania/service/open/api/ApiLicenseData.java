/*
 * Holds a license lookup result for the API: success flag, message, dates, support status and
 * license and key types, set through the Lombok builder.
 */
package com.garlania.service.open.api;

import com.garlania.data.auth.LicenseKeyType;
import com.garlania.data.auth.LicenseType;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

/**
 * License data returned by the API
 */
@Data
@Builder
public class ApiLicenseData {

    Boolean success;
    String message;
    public OffsetDateTime expirationDate;
    public OffsetDateTime issuedDate;
    /**
     * Primitive, so a builder that never sets it yields false rather than null.
     */
    public boolean supportExpired;
    public LicenseType licenseType;
    public LicenseKeyType licenseKeyType;
    public OffsetDateTime supportExpirationDate;
    public int daysBeforeSupportExpires;
}
