/*
 * Answers yes-or-no access questions for a given username or user id, covering projects,
 * scenarios, runs, run configurations, dialogs, icons, facilities, project units, conversion
 * rules, users and licenses. Run, run configuration, icon, project unit and conversion rule checks
 * find the item's project id and pass it to isCurrentUserOnProject, which compares it with the
 * user's current project. Dialog and facility checks first find a scenario and then apply the
 * scenario rule, which is a single repository query. The class holds only its injected
 * collaborators and no state of its own, and it also exposes the platform and business
 * configuration flags.
 */
package com.garlania.service.services;

import com.garlania.data.Project;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.service.api.project.ApiProjectAccessModelEntry;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.repository.ProjectRepository;
import com.garlania.service.repository.UserRepository;
import com.garlania.service.repository.scenario.ScenarioRepository;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor that takes every final field, and Spring uses it to inject the
 * collaborators.
 */
@Service
@RequiredArgsConstructor
public class SecurityService {

    private final ProjectRepository projectRepository;
    private final UserRepository userRepository;
    private final ScenarioRepository scenarioRepository;
    private final PlatformConfiguration platformConfiguration;
    private final ExperimentManager experimentManager;
    private final RunManager runManager;
    private final DialogService dialogService;
    private final IconManager iconManager;
    private final PersistableManager persistableManager;
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager conversionManager;
    private final BusinessConfiguration businessConfiguration;

    /**
     * Checks if user has access to the specified project.
     *
     * @param projectId the project id.
     * @param username  the username of the user.
     * @return true if user has access for specified project, false otherwise.
     */
    public boolean isAuthorizedOnProject(@NotNull Long projectId, @NotNull String username) {
        // Access depends only on whether the repository query finds a matching project.
        return projectRepository.findPermittedProject(username, projectId, true).isPresent();
    }

    public boolean isProjectOwnerOrServerAdmin(@NotNull Long projectId, @NotNull String username) {
        // This differs from isProjectOwner only in passing true instead of false as the repository
        // flag.
        return projectRepository.findByOwnerUsernameAndProjectId(username, projectId, true).isPresent();
    }

    public boolean isProjectOwner(@NotNull Long projectId, @NotNull String username) {
        return projectRepository.findByOwnerUsernameAndProjectId(username, projectId, false).isPresent();
    }

    public boolean isProjectOwnerOrServerAdmin(@NotNull List<ApiProjectAccessModelEntry> projectIds,
            @NotNull String username) {
        // Ids are de-duplicated so that repeated entries are not counted twice; for example,
        // entries for projects 5, 5 and 7 give {5, 7}, so exactly two owned projects must come
        // back.
        final Set<Long> uniqueProjectIds = projectIds
                .stream()
                .map(ApiProjectAccessModelEntry::getProjectId)
                .collect(Collectors.toSet());

        final List<Project> projects = projectRepository
                .findByOwnerUsernameAndProjectIdIn(username, uniqueProjectIds, true);

        // The check passes only when every requested id is matched. An empty input passes when the
        // repository returns no projects for the empty set.
        return projects.size() == uniqueProjectIds.size();
    }

    public boolean isAccessModelValid(@NotNull List<ApiProjectAccessModelEntry> projectIds, @NotNull String username) {
        final User user = userRepository.findByUsername(username).orElse(null);

        // An unknown username fails, and so does any entry whose user id is not the requester's.
        // An empty list passes allMatch and then compares 0 with 0, so it returns true.
        if (null == user || !projectIds.stream().allMatch(p -> user.getId().equals(p.getUserId()))) {
            return false;
        }
        final Set<Long> uniqueProjectIds = projectIds.stream().map(ApiProjectAccessModelEntry::getProjectId)
                .collect(Collectors.toSet());

        // For example, if the requested ids are {3, 4} and the user can reach {3, 8}, only one
        // project matches, and 1 is not 2, so the result is false.
        return user.getAccessibleProjects().stream().filter(p -> uniqueProjectIds.contains(p.getId())).count()
                == uniqueProjectIds.size();
    }

    public boolean isAllowedToBecomeProjectOwner(Long userId) {
        // A null id and an id with no matching user both become a null user, which the overload
        // below allows.
        return isAllowedToBecomeProjectOwner(Optional.ofNullable(userId).flatMap(userRepository::findById).orElse(null));
    }

    public boolean isAllowedToBecomeProjectOwner(User user) {
        // Only server admins are refused; a null user passes.
        return Objects.isNull(user) || UserGroup.ServerAdmin != user.getGroup();
    }

    public boolean isAllowedToUpdateUser(@NotNull Long updateUserId, @NotNull String requestedUsername) {
        // A server admin may update any user, and other users may update only themselves. An
        // unknown requesting username gives false.
        return userRepository.findByUsername(requestedUsername).map(
                u -> u.getGroup() == UserGroup.ServerAdmin || u.getId().equals(updateUserId))
                .orElse(false);
    }

    public boolean isAllowedToEditAndDeleteScenario(@NotNull Long scenarioId, @NotNull String requestedUsername) {
        return scenarioRepository.findEditableAndDeletableScenarioByIdAndUsernameInCurrentProject(scenarioId, requestedUsername).isPresent();
    }

    public boolean isAllowedToLeaseOrDropLicense(@NotNull Long userId) {
        // An unknown user id gives false.
        return userRepository.findById(userId).map(u -> u.getGroup() != UserGroup.ServerAdmin).orElse(false);
    }

    public boolean isAllowedToLeaseOrDropLicense(@NotNull List<Long> userIds) {
        // Ids with no matching user add nothing to the stream, so an empty list or a list of only
        // unknown ids gives true.
        return userRepository.findAllById(userIds).stream().noneMatch(u -> u.getGroup() == UserGroup.ServerAdmin);
    }

    public boolean isAllowedToWorkWithScenario(@NotNull Long scenarioId, @NotNull String username) {
        return scenarioRepository.findAuthorizedScenarioInCurrentProject(username, scenarioId, false).isPresent();
    }

    public boolean isDesktop() {
        return platformConfiguration.isDesktop();
    }

    /**
     * Checks if the current business configuration is not PLE.
     *
     * @return true if the current configuration is not PLE.
     */
    public boolean isNotPLE() {
        return businessConfiguration.isNotPLE();
    }

    public boolean isAllowedToWorkWithRun(@NotNull Long runId, @NotNull String username) {
        try {
            // Any exception thrown while finding the run, its scenario or its project id,
            // including a null somewhere in that chain, becomes a refusal.
            return isCurrentUserOnProject(runManager.getRun(runId).getScenario().getProjectId(), username);
        } catch (Exception  e) {
            return false;
        }
    }

    public boolean isAllowedToWorkWithRunConfiguration(@NotNull String rcId, @NotNull String username) {
        // Long.parseLong runs outside the overload's try, so an id that is not a number throws
        // NumberFormatException to the caller instead of returning false.
        return isAllowedToWorkWithRunConfiguration(Long.parseLong(rcId), username);
    }

    public boolean isAllowedToWorkWithRunConfiguration(@NotNull Long rcId, @NotNull String username) {
        try {
            return isCurrentUserOnProject(experimentManager.getRC(rcId).getScenario().getProjectId(), username);
        } catch (Exception  e) {
            return false;
        }
    }

    public boolean isAllowedToWorkWithDialog(@NotNull String dialogId, @NotNull String username) {
        // A dialog is allowed exactly when its scenario passes the scenario check.
        return isAllowedToWorkWithScenario(dialogService.getScenarioId(dialogId), username);
    }

    public boolean isAllowedToWorkWithIcon(@NotNull String iconId, @NotNull String username) {
        // A non-numeric id throws NumberFormatException here rather than returning false.
        return isAllowedToWorkWithIcon(Long.parseLong(iconId), username);
    }

    public boolean isAllowedToWorkWithIcon(@NotNull Long iconId, @NotNull String username) {
        // A null icon gives false.
        return Optional.ofNullable(iconManager.get(iconId))
                .map(i -> isCurrentUserOnProject(i.getProjectId(), username))
                .orElse(false);
    }

    public boolean isCurrentUserOnProject(@NotNull Long projectId, @NotNull String username) {
        return userRepository.findByUsername(username)
                .map(u -> isCurrentUserOnProject(projectId, u))
                .orElse(false);
    }

    public boolean isCurrentUserOnProject(@NotNull Long projectId, @NotNull User user) {
        // Only the user's current project counts. Because equals is called on projectId, a user
        // with no current project gets false.
        return projectId.equals(user.getCurrentProjectId());
    }

    public boolean isAllowedToWorkWithFacility(Long facilityId, @NotNull String username) {
        // A missing facility id is allowed without any lookup.
        if (null == facilityId) return true;

        // There is no try here, unlike the run checks, so an exception from this lookup or from
        // reading the scenario reaches the caller.
        final FacilityData facilityData = persistableManager.getPersistable(FacilityData.class, facilityId);

        return isAllowedToWorkWithScenario(facilityData.getScenario().getId(), username);
    }

    public boolean isAllowedToWorkWithProjectUnit(@NotNull Long projectUnitId, @NotNull String username) {
        // A unit id that is not found gives false.
        return projectUnitManager.findUnitById(projectUnitId)
                .map(u -> isCurrentUserOnProject(u.getProjectId(), username))
                .orElse(false);
    }

    public boolean isAllowedToWorkWithProjectUnit(@NotNull String projectUnitId, @NotNull String username) {
        return isAllowedToWorkWithProjectUnit(Long.parseLong(projectUnitId), username);
    }

    public boolean isAllowedToWorkWithConversionRule(@NotNull Long conversionRuleId, @NotNull String username) {
        // A rule id that is not found gives false, the same as for project units.
        return conversionManager.findRuleById(conversionRuleId)
                .map(r -> isCurrentUserOnProject(r.getProjectId(), username))
                .orElse(false);
    }

    /**
     * Checks if the platform is running as a server.
     *
     * @return true if running on server.
     */
    public boolean isServer() {
        return platformConfiguration.isServer();
    }
}
