package com.garlania.service.services;

import com.garlania.data.resource.Messages;
import com.garlania.licensing.LHelper;
import com.garlania.service.api.license.ApiUserLicenseInfo;
import com.garlania.service.api.settings.ApiApplicationSettings;
import com.garlania.service.business.ApplicationSettingsManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.license.LicenseService;
import com.garlania.service.services.notifications.NotificationService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ApplicationSettingsService
{

    private final LicenseService licenseService;
    private final ApplicationSettingsManager applicationSettingsManager;
    private final NotificationService notificationService;

    /**
     * A license change is refused if the new server is unreachable. When licenses are in use and
     * the old server still answers, the change is forbidden. Otherwise the settings are stored
     * first, then licenses are synced and a notification is sent.
     */
    public ApiApplicationSettings updateSettings(final ApiApplicationSettings settings, String requestedUsername)
    {
        final ApiApplicationSettings currentSettings = getSettings();
        // The request must carry license settings; only a change to them triggers the checks
        // below.
        final boolean licenseSettingsChanged = !settings.getLicense().equals(currentSettings.getLicense());

        ManagerException.throwServiceUnavailableIf(
                licenseSettingsChanged
        && !licenseService.isLicenseServerAvailable(
                settings.getLicense().getServer(),
                settings.getLicense().getPort()),
                Messages.LicenseServer_UnableToConnect
        );

        final boolean shouldSyncLicenses;
        // With no current license settings, no sync ever happens.
        if (Objects.nonNull(currentSettings.getLicense()) &&
                licenseSettingsChanged) {
            final List<ApiUserLicenseInfo> inUseLicenses =
                    licenseService.getLicenses(requestedUsername);

            final boolean hasInUseLicenses = inUseLicenses.size() > 0;
            if (hasInUseLicenses) {
                final boolean isOldLicenseServerAvailable =
                        LHelper.isAvailable(currentSettings.getLicense().getServer(), currentSettings.getLicense().getPort());
                if (isOldLicenseServerAvailable) {
                    throw new ManagerException.ForbiddenException(Messages.LicenseServer_CanNotChangeLicenseServerSettings);
                }

                shouldSyncLicenses = true;
            } else {
                shouldSyncLicenses = false;
            }
        } else {
            shouldSyncLicenses = false;
        }

        applicationSettingsManager.put(settings);

        if (shouldSyncLicenses) {
            licenseService.syncLicenses();
            notificationService.sendExternalServicesAvailabilityNotificationMessage();
        }

        return settings;
    }

    public ApiApplicationSettings getSettings()
    {
        return applicationSettingsManager.get(ApiApplicationSettings.class);
    }
}
