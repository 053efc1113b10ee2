/*
 * Runs once after the application has started and looks up projects that are still marked as
 * deleted. Each one is removed on a daemon thread, so start-up is not held up. The thread calls
 * recoverProjectDeletion through the lazily injected self-reference, so Spring's transactional
 * proxy gives each project its own transaction. A project that fails is logged and left as it is.
 */
package com.garlania.service.services;

import com.garlania.data.Project;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.business.util.TransactionUtil;
import com.garlania.service.services.notifications.NotificationService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * On start-up, finishes removing projects left in the deleted state, on a background thread.
 */
@Slf4j
@Service
public class ProjectDeletionRecoveryService implements ApplicationRunner {

    private final ProjectManager projectManager;
    private final ScenarioService scenarioService;
    private final NotificationService notificationService;
    private final ProjectDeletionRecoveryService self;

    public ProjectDeletionRecoveryService(final ProjectManager projectManager,
                                          final ScenarioService scenarioService,
                                          final NotificationService notificationService,
                                          @Lazy final ProjectDeletionRecoveryService self) {
        this.projectManager = projectManager;
        this.scenarioService = scenarioService;
        this.notificationService = notificationService;
        this.self = self;
    }

    @Override
    public void run(final ApplicationArguments args) {
        final List<Project> stuckProjects = projectManager.getDeletedProjects();
        // If nothing is stuck, no thread is created.
        if (stuckProjects.isEmpty()) return;

        log.warn("Found {} project(s) stuck in deletion state after previous shutdown, recovering asynchronously...",
                stuckProjects.size());

        // The list was fetched on the start-up thread and is only read here.
        final Thread recoveryThread = new Thread(() -> {
            for (final Project project : stuckProjects) {
                self.recoverProjectDeletion(project);
            }
            log.info("Project deletion recovery completed.");
        }, "project-deletion-recovery");
        // As a daemon thread it does not keep the JVM alive. Projects not reached before shutdown
        // stay in the deleted state.
        recoveryThread.setDaemon(true);
        recoveryThread.start();
    }

    /**
     * Each project gets its own transaction, so one failure does not roll back the projects
     * already recovered.
     */
    @Transactional
    public void recoverProjectDeletion(final Project project) {
        final Long projectId = project.getId();
        log.warn("Recovering deletion of project id={}, name='{}'", projectId, project.getName());
        try {
            // Scenarios are removed before the project that owns them.
            scenarioService.removeAllProjectScenarios(projectId);
            projectManager.remove(projectId);
            // notify once the transaction has completed
            TransactionUtil.performAfterTransaction(() -> notificationService.sendProjectNotificationMessage(projectId));
            log.info("Successfully recovered deletion of project id={}", projectId);
        } catch (Exception e) {
            log.error("Failed to recover deletion of project id={}, it will remain in deleted state", projectId, e);
        }
    }
}
