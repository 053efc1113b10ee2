/*
 * Reads and updates the per-user settings stored on the User entity, mostly looked up by username
 * through the user repository. Most updates copy the current settings with a builder, change one
 * field, put the result back on the user and save it. updateSettings instead replaces the settings
 * with the mapped API view while keeping a few stored fields. Repository-based reads fall back to
 * null or false for a missing user, whereas the lookup-based updates call throwNotFoundIf.
 */
package com.garlania.service.services;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserSettings;
import com.garlania.service.api.table.ApiUserSettings;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.SandboxUsersManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.services.mapper.UserSettingsMapper;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserSettingsService {

    private final UserRepository userRepository;
    private final UserSettingsMapper userSettingsMapper;
    private final NotificationService notificationService;
    private final PlatformConfiguration platformConfiguration;
    private final BusinessConfiguration businessConfiguration;
    private final SandboxUsersManager sandboxUsersManager;
    private final UserManager userManager;

    public UserSettingsService(UserRepository userRepository, UserSettingsMapper userSettingsMapper, NotificationService notificationService, PlatformConfiguration platformConfiguration, BusinessConfiguration businessConfiguration, SandboxUsersManager sandboxUsersManager, UserManager userManager) {
        this.userRepository = userRepository;
        this.userSettingsMapper = userSettingsMapper;
        this.notificationService = notificationService;
        this.platformConfiguration = platformConfiguration;
        this.businessConfiguration = businessConfiguration;
        this.sandboxUsersManager = sandboxUsersManager;
        this.userManager = userManager;
    }

    @Transactional(readOnly = true)
    @Nullable
    public ApiUserSettings getSettings(String username) {
        return userRepository.findByUsername(username)
                .map(userSettingsMapper::mapToApiView)
                .orElse(null);
    }

    @Transactional(readOnly = true)
    public UserSettings requireUserSettings(String username){
        // Delegates to the user manager instead of reading the repository like the other getters.
        return userManager.getUserSettings(username);
    }

    @Transactional(readOnly = true)
    public boolean getFeasibilityCheckSettings(String username){
        // Returns false both when the user is missing and when it has no settings, so an unknown
        // user never skips the feasibility check.
        UserSettings settings = userRepository.findByUsername(username)
                .map(User::getSettings)
                .orElse(null);
        if(settings != null)
            return settings.isSkipFeasibilityCheck();

        return false;
    }

    @Transactional(readOnly = true)
    public boolean getValidationSettings(String username){
        // Same fallback as the feasibility flag: a missing user or missing settings gives false.
        UserSettings settings = userRepository.findByUsername(username)
                .map(User::getSettings)
                .orElse(null);
        if(settings != null)
            return settings.isSkipValidation();

        return false;
    }

    @Transactional
    public void setCurrentProjectId(@NotNull User user, Long currentProjectId) {
        // The settings are rebuilt rather than mutated, so only currentProjectId changes; the
        // given user is saved directly, without a repository lookup.
        UserSettings settings = user.getSettings().toBuilder()
                .currentProjectId(currentProjectId)
                .build();
        user.setSettings(settings);
        userRepository.save(user);
    }

    @Transactional
    public ApiUserSettings updateSettings(String username, ApiUserSettings settings) {
        Optional<User> userOptional = userRepository.findByUsername(username);
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User by username", username);

        User user = userOptional.get();
        UserSettings currentUserSettings = user.getSettings();

        UserSettings newUserSettings = userSettingsMapper.mapToDomainModel(settings);
        // The mapped settings come from the API payload. The current project and license server
        // fields are then copied from the stored settings, so this method keeps their stored
        // values.
        newUserSettings.setCurrentProjectId(currentUserSettings.getCurrentProjectId());
        newUserSettings.setLicenseServer(currentUserSettings.getLicenseServer());
        newUserSettings.setLicenseServerPort(currentUserSettings.getLicenseServerPort());

        user.setSettings(newUserSettings);
        UserAwareFormatters.resetSettings();

        userRepository.save(user);

        // In a sandbox configuration the saved user is also pushed to the sandbox users manager.
        if(businessConfiguration.isSandbox()) {
            sandboxUsersManager.pushUser(user);
        }

        // The response is mapped from newUserSettings, not echoed from the request.
        return userSettingsMapper.mapToApiView(newUserSettings);
    }

    @Transactional
    public void updateOnStartup(String username, boolean updateOnStartup) {
        Optional<User> userOptional = userRepository.findByUsername(username);
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User by username", username);
        User user = userOptional.get();

        // Only updateOnStartup changes; every other setting is carried over by toBuilder.
        UserSettings settings = user.getSettings().toBuilder()
                .updateOnStartup(updateOnStartup)
                .build();
        user.setSettings(settings);

        userRepository.save(user);
    }

    @Transactional
    public void updateShowExternalServicesAvailabilityPanel(String username, boolean showExternalServicesAvailabilityPanel) {
        Optional<User> userOptional = userRepository.findByUsername(username);
        ManagerException.throwNotFoundIf(userOptional.isEmpty(), "User by username", username);
        User user = userOptional.get();

        // Same copy-and-change pattern as updateOnStartup, applied to the availability panel flag.
        UserSettings settings = user.getSettings().toBuilder()
                .showExternalServicesAvailabilityPanel(showExternalServicesAvailabilityPanel)
                .build();
        user.setSettings(settings);

        userRepository.save(user);
    }

    @Transactional(readOnly = true)
    @Nullable
    public String getExportPath(String username) {
        // Returns null when the user is missing; a present user whose settings hold no export path
        // also gives null.
        return userRepository.findByUsername(username)
                .map(user -> user.getSettings().getExportPath())
                .orElse(null);
    }

    @Transactional
    public void setExportPath(String username, String exportPath) {
        // Export paths are stored only on desktop platforms; elsewhere the call does nothing, not
        // even the user lookup.
        if (platformConfiguration.isDesktop()) {
            Optional<User> userOptional = userRepository.findByUsername(username);
            ManagerException.throwNotFoundIf(userOptional.isEmpty(), "User by username", username);
            userOptional.ifPresent(user -> {
                UserSettings settings = user.getSettings();
                // Saves and notifies only when the path is new or different, so setting the same
                // path again sends nothing. A null stored path always counts as a change, even
                // when the new path is null too.
                if (settings.getExportPath() == null || !settings.getExportPath().equals(exportPath)) {
                    settings = settings.toBuilder().exportPath(exportPath).build();
                    user.setSettings(settings);
                    userRepository.save(user);
                    notificationService.sendUserSettingsNotificationMessage(username);
                }
            });
        }
    }

}
