/*
 * Supplies fixed license data for the PLE license type, giving every caller the same answer
 * whatever username is passed. The methods share no state and need no call order.
 */
package com.garlania.service.services.license;

import com.garlania.data.auth.LicenseType;
import com.garlania.service.api.license.ApiLicenseInfo;
import com.garlania.service.api.license.ApiLicenseResponse;
import com.garlania.service.api.license.ApiLicenseRestrictions;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LicenseServicePLEImpl implements LicenseService {

    @Override
    public ApiLicenseResponse getLicenseInfo(String userName) {
        // Only the license type is set on the info; no other builder fields are filled in here.
        ApiLicenseInfo info = ApiLicenseInfo.builder()
                .licenseType(LicenseType.PLE)
                .build();
        return ApiLicenseResponse.builder().license(info).build();
    }

    @Override
    public boolean hasValidLicense(String currentUsername) {
        // The username is never read, so any value, including null, is reported as licensed.
        return true;
    }

    @Override
    public ApiLicenseRestrictions getLicenseRestrictions(String currentUsername) {
        // These limits are constants, identical for every user.
        return ApiLicenseRestrictions.builder()
                .maxDcs(10)
                .maxFactories(3)
                .maxCustomers(100)
                .maxProducts(10)
                .maxSuppliers(3)
                .maxReplications(10)
                .build();
    }

}
