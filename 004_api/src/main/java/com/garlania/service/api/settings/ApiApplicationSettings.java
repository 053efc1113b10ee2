package com.garlania.service.api.settings;

import com.garlania.service.api.license.ApiLicenseServerSettings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiApplicationSettings {

    /**
     * Stores information about license server connectivity
     */
    public ApiLicenseServerSettings license;

    /**
     * Stores information about what localization to use (e.g., English)
     */
    @Builder.Default
    public String localeId = "en-US";

    @Builder.Default
    public boolean showExternalServicesAvailabilityPanel = true;
}
