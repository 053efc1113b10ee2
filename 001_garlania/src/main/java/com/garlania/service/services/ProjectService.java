/*
 * Coordinates the lifecycle of projects: creating, renaming, removing, opening and closing them,
 * changing their owner, and granting or revoking other users' access. Each public method loads
 * entities through ProjectManager and UserManager, changes and saves them, maps the result to API
 * views through ProjectMapper, and pushes change messages through NotificationService. A project's
 * current user marks who has it open. Opening, closing, freeing and deauthorizing all go through
 * setCurrentUserId, which saves the project and sends a project notification. Removal first flags
 * the project as deleted and publishes a ProjectRemoveEvent, and a rollback listener clears that
 * flag again. In sandbox mode users see only the projects they own, may own just one, and each new
 * project gets example scenarios.
 */
package com.garlania.service.services;

import com.garlania.data.Project;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.project.ApiProjectAccessModelEntry;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.project.ApiProjectResponse;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.api.user.ApiUser;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.administration.AdministrationProcessService;
import com.garlania.service.services.mapper.ProjectMapper;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Service to work with project repository.
 */
@Slf4j
@Service
public class ProjectService implements ApplicationEventPublisherAware {

    private final NotificationService notificationService;
    private final ProjectManager projectManager;

    private final ProjectUnitManager projectUnitManager;

    private final IconManager iconManager;

    private final UserManager userManager;

    private final CommonManager commonManager;

    private final ScenarioService scenarioService;

    private final UserSettingsService userSettingsService;

    private final ProjectMapper projectMapper;
    /**
     * Not final because Spring injects it after construction through setApplicationEventPublisher;
     * remove relies on it to publish ProjectRemoveEvent.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    private final AdministrationProcessService administrationProcessService;

    private final IAlxMessageSource messageSource;

    private final BusinessConfiguration businessConfiguration;
    private final ExamplesService examplesService;

    /**
     * The comma-separated property is split into a list, so two names separated by a comma give
     * two entries; add passes the list to importExamples when it creates a sandbox project.
     */
    @Value("#{'${alx.settings.sandbox.default-scenario-names}'.split(',')}")
    private List<String> sandboxDefaultScenarioNames;

    public ProjectService(ProjectManager projectManager, ProjectUnitManager projectUnitManager, IconManager iconManager,
                          NotificationService notificationService, UserManager userManager, CommonManager commonManager,
                          ScenarioService scenarioService, UserSettingsService userSettingsService, ProjectMapper projectMapper,
                          AdministrationProcessService administrationProcessService, IAlxMessageSource messageSource,
                          BusinessConfiguration businessConfiguration, ExamplesService examplesService) {
        this.projectManager = projectManager;
        this.projectUnitManager = projectUnitManager;
        this.iconManager = iconManager;
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.commonManager = commonManager;
        this.scenarioService = scenarioService;
        this.userSettingsService = userSettingsService;
        this.projectMapper = projectMapper;
        this.administrationProcessService = administrationProcessService;
        this.messageSource = messageSource;
        this.businessConfiguration = businessConfiguration;
        this.examplesService = examplesService;
    }

    /**
     * @param requestedUsername username of the user that requested entity
     * @return entity for requested
     */
    @Transactional(readOnly = true)
    public ApiProjectResponse getAuthorizedProject(Long projectId, String requestedUsername) {
        // The second mapper argument is the permitted flag; it is true here, as in most methods
        // that return a project already resolved for the requester.
        var project = projectManager.getAuthorizedProject(projectId, requestedUsername);
        return projectMapper.mapToApiView(project, true);
    }

    @Transactional(readOnly = true)
    public List<ApiUser> getAuthorizedUsers(Long projectId) {
        //TODO add username of requester

        var project = projectManager.findById(projectId);
        // Concatenates three sources in order: every ServerAdmin user, the owner, then the
        // authorized users. The owner may be null, for example after the owner was deauthorized or
        // when an admin created the project, so nulls are filtered out. No deduplication is done,
        // so a user found in two sources yields two entries.
        return Stream.of(
                        userManager.findByUsergroup(UserGroup.ServerAdmin).stream(), //TODO should it be getProjectCompatibleServerAdmins() instead?
                        Stream.of(project.getOwnerUser()),
                        project.getAuthorizedUsers().stream()
                )
                .reduce(Stream::concat).orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .map(u -> ApiUser.builder()
                        .id(u.getId())
                        .firstName(u.getFirstName())
                        .lastName(u.getLastName())
                        .email(u.getEmail())
                        .usergroup(u.getGroup())
                        .username(u.getUsername())
                        .build()
                )
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<ApiProjectAccessModelEntry> getAccessModel(String requestedUsername) {
        // Builds (project, user) pairs that describe who may access what. A ServerAdmin gets one
        // pair per authorized user for every permitted project; owners are not listed as pairs.
        var user = userManager.findByUsername(requestedUsername);

        if (UserGroup.ServerAdmin == user.getGroup()) {
            return projectManager.getPermittedProjects(requestedUsername).stream()
                    .flatMap(p -> p.getAuthorizedUsers().stream()
                            .map(u -> ApiProjectAccessModelEntry.builder()
                                    .projectId(p.getId())
                                    .userId(u.getId())
                                    .build())
                    )
                    .collect(Collectors.toList());

        } else {
            // Any other user gets a pair with their own id for each project they were granted,
            // plus one pair per authorized user of each project they own. Example: user 4, granted
            // project 9 and owning project 12 that user 6 may access, yields (9,4) and (12,6).
            return Stream.concat(
                            user.getAccessibleProjects().stream()
                                    .map(p -> ApiProjectAccessModelEntry.builder()
                                            .projectId(p.getId())
                                            .userId(user.getId())
                                            .build()),
                            user.getOwnedProjects().stream()
                                    .flatMap(p -> p.getAuthorizedUsers().stream()
                                            .map(u -> ApiProjectAccessModelEntry.builder()
                                                    .projectId(p.getId())
                                                    .userId(u.getId())
                                                    .build())
                                    )

                    )
                    .collect(Collectors.toList());
        }
    }

    @Transactional
    public List<ApiProjectAccessModelEntry> authorizeAccess(List<ApiProjectAccessModelEntry> accessModels, boolean authorize) {
        // Loads all referenced projects in one call and indexes them by id, so the per-user loop
        // below looks projects up without further queries.
        var projectIdToProject = projectManager.getProjects(accessModels.stream()
                        .map(ApiProjectAccessModelEntry::getProjectId)
                        .collect(Collectors.toList())
                ).stream()
                .collect(Collectors.toMap(Project::getId, Function.identity()));
        var result = new ArrayList<ApiProjectAccessModelEntry>();
        // Both maps are keyed by id, so each user is notified once and each project is saved once,
        // however many entries mention them.
        var usersForAccessModelNotify = new HashMap<Long, User>(); //TODO use hashset
        var projectsToSave = new HashMap<Long, Project>(); //TODO use hashset

        // Groups the entries by user id and turns each group into that user's list of referenced
        // projects, so every user is loaded and saved once.
        accessModels.stream()
                .collect(Collectors.groupingBy(ApiProjectAccessModelEntry::getUserId, Collectors.mapping(m -> projectIdToProject.get(m.getProjectId()), Collectors.toList())))
                .forEach((userId, projects) -> {
                    var user = userManager.findById(userId);

                    // ServerAdmins are skipped: a warning is logged and none of their entries
                    // appears in the result.
                    if (UserGroup.ServerAdmin == user.getGroup()) {
                        log.warn("Can't authorize user with role: " + user.getGroup().toString()); //TODO return error to user and log as WARN?
                        return;
                    }

                    var accessibleProjectIdToProject = user.getAccessibleProjects().stream().collect(Collectors.toMap(Project::getId, Function.identity()));

                    // Keeps only the entries that would change something. Authorizing keeps
                    // projects the user neither owns nor already has; deauthorizing keeps projects
                    // the user owns or has. Example: if user 5 owns project 10, authorize drops
                    // it, while deauthorize keeps it and later clears the ownership.
                    var projectsToUpdateAuthorizationOn = projects.stream()
                            .filter(p -> authorize && !userId.equals(p.getOwnerUserId()) && !accessibleProjectIdToProject.containsKey(p.getId())
                                    || !authorize && (userId.equals(p.getOwnerUserId()) || accessibleProjectIdToProject.containsKey(p.getId())))
                            .collect(Collectors.toList());

                    // Entries that change nothing produce neither notifications nor result
                    // entries, so the returned list holds only the changes that were applied.
                    if (projectsToUpdateAuthorizationOn.size() > 0) {
                        if (!usersForAccessModelNotify.containsKey(userId)) {
                            usersForAccessModelNotify.put(userId, user);
                        }

                        // Owners of the affected projects are notified too, because their
                        // projects' access lists change; adding only absent ids keeps one entry
                        // per user.
                        projectsToUpdateAuthorizationOn.stream()
                                .map(Project::getOwnerUser)
                                .filter(u -> Objects.nonNull(u) && !usersForAccessModelNotify.containsKey(u.getId()))
                                .forEach(u -> usersForAccessModelNotify.put(u.getId(), u));

                        if (authorize) {
                            user.getAccessibleProjects().addAll(projectsToUpdateAuthorizationOn);
                            userManager.save(user);
                            // The result echoes only the projects actually added.
                            result.addAll(projectsToUpdateAuthorizationOn.stream()
                                    .map(p -> ApiProjectAccessModelEntry.builder().userId(userId).projectId(p.getId()).build())
                                    .collect(Collectors.toList()));

                        } else {
                            // This id set serves both the open-project check and the removal by id
                            // below.
                            var projectsIdsToDeauthorizeOn = projectsToUpdateAuthorizationOn.stream().map(Project::getId).collect(Collectors.toSet());

                            //remove user stack if it's necessary
                            if (projectsIdsToDeauthorizeOn.contains(user.getCurrentProjectId())) {
                                commonManager.clearStack(user.getUsername(), false);

                                // Releases the hold the user has on that open project; the
                                // overload reloads nothing here, saves the project and sends its
                                // notification.
                                setCurrentUserId(user.getCurrentProject(), null);
                            }

                            // A user deauthorized from a project they own loses the ownership. The
                            // project is only collected here and is saved after the loop.
                            projectsToUpdateAuthorizationOn.stream()
                                    .filter(p -> userId.equals(p.getOwnerUserId()))
                                    .forEach(p -> {
                                        p.setOwnerUser(null);
                                        projectsToSave.putIfAbsent(p.getId(), p);
                                    });

                            // Removal compares ids rather than entity equality.
                            user.getAccessibleProjects().removeIf(p -> projectsIdsToDeauthorizeOn.contains(p.getId()));
                            userManager.save(user);

                            // Result entries are built from the id set, one for each project the
                            // user lost access to or ownership of.
                            result.addAll(projectsIdsToDeauthorizeOn.stream()
                                    .map(projectId -> ApiProjectAccessModelEntry.builder().userId(userId).projectId(projectId).build())
                                    .collect(Collectors.toList()));
                        }
                    }
                });
        // Projects whose owner was cleared are saved here, once, after all users are processed.
        projectsToSave.values().forEach(projectManager::save);

        // When anything changed, all ServerAdmins and every collected user receive an access-model
        // message.
        if (usersForAccessModelNotify.size() > 0) {
            Stream.concat(
                    userManager.findByUsergroup(UserGroup.ServerAdmin).stream(),
                    usersForAccessModelNotify.values().stream()
            ).forEach(u -> notificationService.sendAccessModelChangedNotificationMessage(u.getUsername()));
        }
        // Project notifications go only to projects whose owner was cleared; plain grants or
        // revocations send none here.
        projectsToSave.values().forEach(p -> notificationService.sendProjectNotificationMessage(p.getId()));

        return result;
    }

    /**
     * Returns projects. In sandbox mode only the user's owned projects are returned.
     *
     * @return list of project information
     */
    @Transactional(readOnly = true)
    public List<ApiProjectResponse> getProjects(@NotNull String requestedUsername, @Nullable ApiTablePropertiesRequest request) {
        // Sandbox mode ignores the table request, lists only owned projects and maps each one as
        // permitted.
        if (businessConfiguration.isSandbox()) { //in sandbox user can see only his own projects
            return projectManager.getOwnedProjects(requestedUsername).stream()
                    .map(pr -> projectMapper.mapToApiView(pr, true))
                    .toList();
        }

        // Otherwise every project matching the request is listed, but only those in the permitted
        // set are flagged as permitted. Example: with permitted ids {1,3} and requested projects
        // [1,2,3], the flags are true, false, true.
        var permittedProjectsIds = projectManager.getPermittedProjects(requestedUsername).stream()
                .map(Project::getId)
                .collect(Collectors.toSet());

        return projectManager.getProjects(request).stream()
                .map(pr -> projectMapper.mapToApiView(pr, permittedProjectsIds.contains(pr.getId())))
                .toList();
    }

    /**
     * @param requestedUsername username of the user that requested entity
     * @return list of the projects the user is permitted to access
     */
    @Transactional(readOnly = true)
    public List<ApiProjectResponse> getPermittedProjects(String requestedUsername) {
        return projectManager.getPermittedProjects(requestedUsername).stream()
                .map(pr -> projectMapper.mapToApiView(pr, true))
                .collect(Collectors.toList());
    }

    /**
     * Marks the project as deleted, removes all its scenarios and then the project itself.
     *
     * @param projectId         id of the project instance to remove
     * @param requestedUsername username of the user that requested entity
     * @return true in case of success
     * @throws ManagerException.ConflictException  if project is busy by someone or has any active admin processes
     */
    @Transactional
    public boolean remove(Long projectId, String requestedUsername, Locale locale) {
        var localizedMessages = new LocalizedMessages(locale, messageSource);
        var project = projectManager.getOwnedProject(projectId, requestedUsername);

        // Refuses to remove while anyone has the project open or while an administration process
        // for it is active; the project id is passed along with the message.
        ManagerException.throwConflictIf(null != project.getCurrentUserId(),
                localizedMessages.getMessage(Messages.Project_TriedToDeleteBusyProject), project.getId());
        ManagerException.throwConflictIf(administrationProcessService.isActiveProcessesByProject(projectId),
                localizedMessages.getMessage(Messages.Project_TriedToDeleteProjectWithActiveProcesses), project.getId());

        // The deleted flag and the event both come before scenario removal. If anything later
        // fails and the transaction rolls back, afterProjectRemoveRollback receives the event and
        // resets the flag.
        projectManager.setProjectDeleted(projectId, true);
        applicationEventPublisher.publishEvent(new ProjectRemoveEvent(this, project));
        // Tells clients about the deleted state before scenarios are removed; a second
        // notification follows once the transaction completes.
        notificationService.sendProjectNotificationMessage(projectId);

        scenarioService.removeAllProjectScenarios(projectId, requestedUsername);

        var result = projectManager.remove(projectId);

        //notify again once the transaction is completed
        TransactionUtil.performAfterTransaction(() -> notificationService.sendProjectNotificationMessage(projectId));

        return result;
    }

    /**
     * Spring calls this only after a transaction that published ProjectRemoveEvent has rolled
     * back. It sets the deleted flag back to false and notifies clients so they see the project
     * again.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_ROLLBACK)
    public void afterProjectRemoveRollback(ProjectRemoveEvent event) {
        var projectId = event.getProject().getId();
        projectManager.setProjectDeleted(projectId, false);
        notificationService.sendProjectNotificationMessage(projectId);
    }

    /**
     * @param apiProjectRequest request parameters
     * @param requestedUsername username of the user that requested entity
     * @return created entity
     */
    @Transactional
    public ApiProjectResponse add(ApiProjectRequest apiProjectRequest, String requestedUsername, Locale locale) {
        var user = userManager.findByUsername(requestedUsername);

        var isSandbox = businessConfiguration.isSandbox();

        // Sandbox users may own at most one project: a count of 0 passes, while 1 or more throws
        // Forbidden.
        if (isSandbox) {
            var ownedProjectsCount = projectManager.getOwnedProjectsCount(requestedUsername);
            ManagerException.throwForbiddenIf(ownedProjectsCount >= 1, Messages.SandboxRestrictions_OnlyOneProjectAllowed);
        }

        var project = new Project(apiProjectRequest.getName());
        // ServerAdmin creators are not set as owner, so their projects start without one.
        if (UserGroup.ServerAdmin != user.getGroup()) { //TODO why we do not prohibit ServerAdmin to create projects?
            project.setOwnerUser(user);
        }

        var createdProject = projectManager.add(project);

        // Default icons and units are keyed by the generated id, so they can only be created after
        // projectManager.add returns.
        iconManager.createDefaultIcons(createdProject.getId());
        projectUnitManager.initDefaultUnits(createdProject.getId());

        if (isSandbox) {
            // In sandbox mode the configured example scenarios are imported into the new project
            // on behalf of the requester.
            examplesService.importExamples(sandboxDefaultScenarioNames, locale, createdProject.getId(), requestedUsername, true);
        }

        notificationService.sendProjectNotificationMessage(createdProject.getId());

        return projectMapper.mapToApiView(createdProject, true);
    }

    /**
     * @param requestedUsername username of the user that requested entity
     * @return updated entity
     */
    @Transactional
    public ApiProjectResponse updateProjectName(Long projectId, String name, String requestedUsername) {
        // Uses the same getOwnedProject lookup as remove and freeProject; the name is stored as
        // given.
        var project = projectManager.getOwnedProject(projectId, requestedUsername);

        project.setName(name);

        var updatedProject = projectManager.save(project);
        notificationService.sendProjectNotificationMessage(projectId);

        return projectMapper.mapToApiView(updatedProject, true);
    }

    /**
     * @return updated entity
     */
    @Transactional //TODO if project is busy, ConflictException should be thrown
    public ApiProjectResponse updateProjectOwner(Long projectId, Long ownerUserId) {
        var project = projectManager.findById(projectId);
        // A null ownerUserId clears the owner.
        var ownerUser = null != ownerUserId ? userManager.findById(ownerUserId) : null;
        var previousOwner = project.getOwnerUser();

        // The new owner has the project removed from their granted list, so no user both owns a
        // project and holds it as granted, which is the distinction authorizeAccess filters on.
        if (null != ownerUser && (null == previousOwner || !previousOwner.getId().equals(ownerUserId))) {
            ownerUser.getAccessibleProjects().removeIf(p -> p.getId().equals(projectId)); //new owner can't have this project in 'accessibleProjects'
            userManager.save(ownerUser);
        }

        project.setOwnerUser(ownerUser);

        // A replaced owner keeps access as a granted user. Example: changing the owner from 3 to 7
        // removes the grant from 7 and adds one to 3, while passing null just moves 3 to the
        // granted list.
        if (null != previousOwner && !previousOwner.getId().equals(ownerUserId)) {
            previousOwner.getAccessibleProjects().add(project);  //previous owner should have this project in 'accessibleProjects'
            userManager.save(previousOwner);
        }

        var updatedProject = projectManager.save(project);

        // Messages are sent only when the two references differ; replacing null with null sends
        // none.
        if (ownerUser != previousOwner) {
            //notify also all server admins
            userManager.findByUsergroup(UserGroup.ServerAdmin).forEach(u -> notificationService.sendAccessModelChangedNotificationMessage(u.getUsername()));

            //notify previous owner about access model changes
            if (null != previousOwner) {
                notificationService.sendAccessModelChangedNotificationMessage(previousOwner.getUsername());
            }

            //notify current owner about access model changes
            if (null != ownerUser) {
                notificationService.sendAccessModelChangedNotificationMessage(ownerUser.getUsername());
            }

            notificationService.sendProjectNotificationMessage(projectId);
        }

        // Null is passed for the permitted flag here, unlike the other methods.
        return projectMapper.mapToApiView(updatedProject, null);
    }

    /**
     * @param projectId         id of the project instance to free
     * @param requestedUsername username of the user that requested entity
     * @return freed project
     */
    @Transactional
    public ApiProjectResponse freeProject(@NotNull Long projectId, @NotNull String requestedUsername) {
        // Releases the project from whoever has it open: their stack is cleared, the current user
        // is removed, and that user gets a logout message. A project nobody has open is returned
        // unchanged. The removed user's settings are not touched here.
        var project = projectManager.getOwnedProject(projectId, requestedUsername);

        var currentUser = project.getCurrentUser();
        if (null != currentUser) {
            commonManager.clearStack(currentUser.getUsername(), false);
            setCurrentUserId(project, null);
            notificationService.sendLogoutFromProjectNotificationMessage(projectId, currentUser.getUsername());
        }

        return projectMapper.mapToApiView(project, true);
    }

    /**
     * Finds and opens the first project by 'projectName'. If none found, NotFoundException will be thrown
     *
     * @param requestedUsername username of the user that requested entity
     * @return opened project
     * @throws ManagerException.NotFoundException  if there is no such entity
     * @throws ManagerException.ConflictException  if project is busy by someone
     */
    @Transactional
    public ApiProjectResponse openProject(@NotNull String projectName, @NotNull String requestedUsername, @NotNull boolean fullMatch, Locale locale) {
        // Searches only the requester's permitted projects, in the order the manager returns them,
        // and takes the first hit. Matching is case-sensitive; with fullMatch false, 'Plan'
        // matches a project named 'Plan B'.
        var projectOptional = projectManager.getPermittedProjects(requestedUsername).stream()
                .filter(p -> fullMatch ? p.getName().equals(projectName) : p.getName().contains(projectName))
                .findFirst();
        ManagerException.throwNotFoundIf(!projectOptional.isPresent(), "Project by name ", projectName);

        return openProject(projectOptional.get(), userManager.findByUsername(requestedUsername), locale);
    }

    /**
     * @param requestedUsername username of the user that requested entity
     * @return opened project
     * @throws ManagerException.ConflictException  if project is busy by someone
     */
    @Transactional
    public ApiProjectResponse openProject(@NotNull Long projectId, @NotNull String requestedUsername, Locale locale) {
        // The overloads turn the username into a User and the id into a Project, and all of them
        // end in the overload that takes a Project and a User.
        return openProject(projectId, userManager.findByUsername(requestedUsername), locale);
    }

    /**
     * @return opened project
     * @throws ManagerException.ConflictException  if project is busy by someone
     */
    @Transactional
    public ApiProjectResponse openProject(@NotNull Long projectId, @NotNull User user, Locale locale) {
        var project = projectManager.getAuthorizedProject(projectId, user.getUsername());

        return openProject(project, user, locale);
    }

    /**
     * @return opened project
     * @throws ManagerException.ConflictException  if project is busy by someone
     */
    @Transactional
    public ApiProjectResponse openProject(@NotNull Project project, @NotNull User user, Locale locale) {
        var localizedMessages = new LocalizedMessages(locale, messageSource);

        // Opening the project the user already has open returns at once, without the busy check
        // and without clearing the stack.
        if (project.getId().equals(user.getCurrentProjectId())) {
            return projectMapper.mapToApiView(project, true);
        }

        // A project held by any other user, or one flagged as deleted, cannot be opened.
        ManagerException.throwConflictIf(null != project.getCurrentUser(),
                localizedMessages.getMessage(Messages.Project_TriedToOpenOpenedProject));

        ManagerException.throwConflictIf(project.isDeleted(),
                localizedMessages.getMessage(Messages.Project_TriedToOpenDeletedProject));

        // The user's previously open project is released by id, which reloads it, saves it and
        // sends its notification.
        if (null != user.getCurrentProjectId()) {

            setCurrentUserId(user.getCurrentProjectId(), null); //TODO need to check if user is owner of current project
        }

        // Taking the project sets its current user, saves it and notifies clients; the last-viewed
        // time is then stamped in UTC.
        setCurrentUserId(project, user);
        project.setLastViewedDate(OffsetDateTime.of(LocalDateTime.now(ZoneOffset.UTC), ZoneOffset.UTC));

        // The user's settings record the new current project, and the stack is cleared with true,
        // unlike the false used when closing or freeing.
        userSettingsService.setCurrentProjectId(user, project.getId());

        commonManager.clearStack(user.getUsername(), true);

        return projectMapper.mapToApiView(project, true);
    }

    /**
     * @return closed project
     * @throws ManagerException.ConflictException  if current project can't be closed
     */
    @Transactional
    public ApiProjectResponse closeCurrentProject(@NotNull String requestedUsername) {
        return closeCurrentProject(userManager.findByUsername(requestedUsername), true);
    }

    /**
     * @return closed project
     * @throws ManagerException.ConflictException  if current project can't be closed
     */
    @Transactional
    public ApiProjectResponse closeCurrentProject(@NotNull User user, boolean updateUserSettings) {
        var project = user.getCurrentProject();
        // Throws a conflict when the user has no open project.
        ManagerException.throwConflictIf(null == project,
                "The current project cannot be closed because the user does not have an open project.");

        commonManager.clearStack(user.getUsername(), false);

        setCurrentUserId(project, null);

        // With updateUserSettings false, the project is released but the user's stored current
        // project id stays as it was.
        if (updateUserSettings) {
            userSettingsService.setCurrentProjectId(user, null);
        }

        return projectMapper.mapToApiView(project, true);
    }

    @Transactional
    public void setCurrentUserId(Long projectId, Long userId) {
        var project = projectManager.findById(projectId);
        // A null userId clears the project's current user.
        var user = null != userId ? userManager.findById(userId) : null;

        setCurrentUserId(project, user);
    }

    /**
     * Sets the project's current user.
     *
     * @param project current or previous current project
     * @param user    project's current user
     */
    @Transactional
    public void setCurrentUserId(@NotNull Project project, @Nullable User user) {
        // Every open, close, free and deauthorize passes through here, so each one saves the
        // project and sends a project notification.
        project.setCurrentUser(user);
        projectManager.save(project);

        notificationService.sendProjectNotificationMessage(project.getId());
    }

    /**
     * @param projectId         id of the project instance to authorize or deauthorize the user on
     * @param requestedUsername username of the user that requested entity
     * @return the project
     * @throws ManagerException.ConflictException  if the user is the owner or already has the requested authorization
     */
    @Transactional
    public ApiProjectResponse authorizeAccess(Long projectId, Long userId, boolean authorize, String requestedUsername) {
        var project = projectManager.getOwnedProject(projectId, requestedUsername);
        // The owner can't be granted or revoked here; ownership changes go through
        // updateProjectOwner.
        ManagerException.throwConflictIf(userId.equals(project.getOwnerUserId()),
                "Can't authorize/deauthorize project's owner.");
        var user = userManager.findById(userId);

        // Finds, by id, the position of this project in the user's granted list; whether it is
        // present is the current authorization state.
        var existingProjectIndexOptional = IntStream.range(0, user.getAccessibleProjects().size())
                .filter(i -> user.getAccessibleProjects().get(i).getId().equals(project.getId()))
                .findFirst();

        var isAuthorized = existingProjectIndexOptional.isPresent();
        // Requesting the state the user already has is a conflict. Example: authorize true while
        // the project is already in the list gives "Can't set authorize to 'true' since it is
        // already 'true'".
        ManagerException.throwConflictIf(isAuthorized == authorize,
                "Can't set authorize to '%s' since it is already '%s'", authorize, isAuthorized);

        if (authorize) {
            user.getAccessibleProjects().add(project);

        } else {
            // Revoking access to the project the user has open first clears their stack and
            // releases the project.
            if (project.getId().equals(user.getCurrentProjectId())) { //TODO denial of project that is opened - should user's session be cleared?
                commonManager.clearStack(user.getUsername());

                setCurrentUserId(project, null);
            }

            // getAsInt returns an int, so List.remove(int) is used and removes the entry at the
            // index found above.
            user.getAccessibleProjects().remove(existingProjectIndexOptional.getAsInt());
        }

        userManager.save(user);

        // The permitted flag mirrors the new authorization state.
        return projectMapper.mapToApiView(project, authorize);
    }

    /**
     * Spring calls this during bean initialization because the class implements
     * ApplicationEventPublisherAware.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
