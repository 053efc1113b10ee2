/*
 * Converts user settings between the stored UserSettings model and the ApiUserSettings view in
 * both directions, copying most fields one to one. Separators are the exception: the domain keeps
 * them as id strings and the API as id/name objects, and both directions route them through
 * getSeparatorObjectById, which recognizes comma and space and maps every other id to point.
 */
package com.garlania.service.services.mapper;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserSettings;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.table.ApiUserSettings;

import org.springframework.stereotype.Component;

@Component
public class UserSettingsMapper {

    /**
     * These three shared instances are the only separator objects the API view is ever given; the
     * first argument is the id stored on the domain side.
     */
    private static final ApiIdNameObject COMMA_SEPARATOR = new ApiIdNameObject("comma", "i18n-comma-separator");

    private static final ApiIdNameObject POINT_SEPARATOR = new ApiIdNameObject("point", "i18n-point-separator");

    private static final ApiIdNameObject SPACE_SEPARATOR = new ApiIdNameObject("space", "i18n-space-separator");

    /**
     * Maps the settings held by the user, so the user and its settings must both be non-null.
     */
    public ApiUserSettings mapToApiView(User user) {
        return mapToApiView(user.getSettings());
    }

    /**
     * Both separator ids go through getSeparatorObjectById, whose String switch throws
     * NullPointerException on a null id, so stored separators must be set; an unrecognized id such
     * as "dot" is shown as the point separator.
     */
    public ApiUserSettings mapToApiView(UserSettings settings) {
        return ApiUserSettings.builder().showWelcomeScreenOnStartup(settings.isShowWelcomeScreenOnStartup())
                .skipFeasibilityCheck(settings.isSkipFeasibilityCheck())
                .skipValidationOnExperimentStart(settings.isSkipValidation())
                .currentProjectId(settings.getCurrentProjectId()).thousandSeparator(getSeparatorObjectById(settings.getThousandSeparator()))
                .fractionSeparator(getSeparatorObjectById(settings.getFractionSeparator()))
                .minFractionDigits(settings.getMinFractionDigits()).maxFractionDigits(settings.getMaxFractionDigits())
                .systemNumberFormat(settings.getSystemNumberFormat()).localeId(settings.getLocaleId())
                .speedOfUpdateCharts(settings.getSpeedOfUpdateCharts())
                .updateChartsDuringSimulation(settings.getUpdateChartsDuringSimulation())
                .showAdvancedSettings(settings.getShowAdvancedSettings()).licenseServer(settings.getLicenseServer())
                .licenseServerPort(settings.getLicenseServerPort()).updateOnStartup(settings.isUpdateOnStartup())
                .exportPath(settings.getExportPath()).currentScenarioId(settings.getCurrentScenarioId())
                .currentScenarioType(settings.getCurrentScenarioType())
                .showExternalServicesAvailabilityPanel(settings.isShowExternalServicesAvailabilityPanel())
                .sandboxDisclaimerAgree(settings.isSandboxDisclaimerAgree()).build();
    }

    public UserSettings mapToDomainModel(ApiUserSettings settings) {
        // Defaults used when the API view leaves a separator out: point for fractions and comma
        // for thousands.
        String fractionSeparator = "point";
        String thousandSeparator = "comma";
        if (settings.getFractionSeparator() != null) {
            // Round-tripping the id through the lookup means only comma, space or point can be
            // stored; for example "semicolon" falls to the default branch and is saved as "point",
            // even as the thousand separator.
            fractionSeparator = getSeparatorObjectById(settings.getFractionSeparator().getId()).getId();
        }
        if (settings.getThousandSeparator() != null) {
            thousandSeparator = getSeparatorObjectById(settings.getThousandSeparator().getId()).getId();
        }
        // The API field skipValidationOnExperimentStart is stored under the domain name
        // skipValidation; the other fields keep matching names.
        return UserSettings.builder().skipValidation(settings.isSkipValidationOnExperimentStart())
                .skipFeasibilityCheck(settings.isSkipFeasibilityCheck())
                .showWelcomeScreenOnStartup(settings.isShowWelcomeScreenOnStartup())
                .currentProjectId(settings.getCurrentProjectId()).minFractionDigits(settings.getMinFractionDigits())
                .maxFractionDigits(settings.getMaxFractionDigits()).systemNumberFormat(settings.getSystemNumberFormat())
                .fractionSeparator(fractionSeparator).thousandSeparator(thousandSeparator)
                .localeId(settings.getLocaleId()).speedOfUpdateCharts(settings.getSpeedOfUpdateCharts())
                .updateChartsDuringSimulation(settings.getUpdateChartsDuringSimulation())
                .showAdvancedSettings(settings.getShowAdvancedSettings())
                .licenseServer(settings.getLicenseServer()).licenseServerPort(settings.getLicenseServerPort())
                .updateOnStartup(settings.isUpdateOnStartup()).exportPath(settings.exportPath)
                .currentScenarioId(settings.getCurrentScenarioId()).currentScenarioType(settings.getCurrentScenarioType())
                .showExternalServicesAvailabilityPanel(settings.isShowExternalServicesAvailabilityPanel())
                .sandboxDisclaimerAgree(settings.isSandboxDisclaimerAgree()).build();
    }

    /**
     * Matching is case-sensitive, so "Comma" counts as unknown and yields the point separator.
     */
    private ApiIdNameObject getSeparatorObjectById(String separatorId) {
        switch (separatorId) {
            case "comma":
                return COMMA_SEPARATOR;
            case "space":
                return SPACE_SEPARATOR;
            default:
                return POINT_SEPARATOR;
        }
    }
}
