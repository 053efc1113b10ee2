/*
 * Collects live processes from six services (execution, export, import, validation, experiment
 * result removal and location autofill), filters them by the caller's rights and stops them on
 * request. A scheduled job copies the combined list into activeProcessesList once a second while
 * the administration websocket topic has consumers, then announces the update.
 * getProcesses(username) reads only that cached copy, so it stays empty until the job has run with
 * a listener present, and goes stale when nobody listens. Termination instead matches each request
 * against a freshly built combined list and hands the stop to the owning service by process type,
 * after the inherited permission check.
 */
package com.garlania.service.services.administration;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.gis.geo_search.ALXLocationManager;
import com.garlania.service.execution.IExecutor;
import com.garlania.service.services.ExecutionService;
import com.garlania.service.services.ExperimentService;
import com.garlania.service.services.ExportScenarioService;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.ValidationService;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.services.updates.UpdateService;
import com.garlania.service.socket.holders.WebsocketAdministrationTopicUsersHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@EnableScheduling
@Component
public class AdministrationProcessService extends AbstractAdministrationService {

    private final ValidationService validationService;
    private final ExecutionService executionService;
    private final ImportScenarioService importScenarioService;
    private final ExportScenarioService exportScenarioService;
    private final ExperimentService experimentService;
    private final UpdateService updateService;
    private final ALXLocationManager ALXLocationManager;
    /**
     * Cached snapshot of all processes; its contents are replaced only by prepareProcessesList,
     * and every read or write of it in this class happens while holding activeProcessesListLocker.
     */
    private final List<ApiProcess> activeProcessesList;
    private final ReentrantLock activeProcessesListLocker;
    private final NotificationService notificationService;
    private final WebsocketAdministrationTopicUsersHolder websocketAdministrationTopicUsersHolder;
    private final UserManager userManager;

    @Autowired
    public AdministrationProcessService(final ValidationService validationService,
                                        final ExecutionService executionService,
                                        final ImportScenarioService importScenarioService,
                                        final ExportScenarioService exportScenarioService,
                                        final ExperimentService experimentService,
                                        final UpdateService updateService,
                                        final ALXLocationManager alxLocationManager,
                                        final NotificationService notificationService,
                                        final WebsocketAdministrationTopicUsersHolder websocketAdministrationTopicUsersHolder,
                                        final UserManager userManager) {
        this.validationService = validationService;
        this.executionService = executionService;
        this.importScenarioService = importScenarioService;
        this.exportScenarioService = exportScenarioService;
        this.experimentService = experimentService;
        this.updateService = updateService;
        this.ALXLocationManager = alxLocationManager;
        this.notificationService = notificationService;
        this.websocketAdministrationTopicUsersHolder = websocketAdministrationTopicUsersHolder;

        // The lock and list are created here rather than injected, so each instance keeps its own
        // cache.
        this.activeProcessesListLocker = new ReentrantLock();
        this.activeProcessesList = new ArrayList<>();
        this.userManager = userManager;
    }

    /**
     * The snapshot is copied under the lock so that filtering runs on a private list without
     * holding the lock. The requested username must resolve to a user, because
     * filterProcessesByUser dereferences it. The result can lag the live processes by up to the
     * refresh interval.
     */
    public List<ApiProcess> getProcesses(final String requestedUsername) {
        User user = userManager.findByUsername(requestedUsername);
        ArrayList<ApiProcess> processes = new ArrayList<>();
        activeProcessesListLocker.lock();
        try {
            processes.addAll(activeProcessesList);
        } finally {
            activeProcessesListLocker.unlock();
        }
        return filterProcessesByUser(processes, user);
    }

    private void updateProcesses(final List<ApiProcess> processes) {
        activeProcessesListLocker.lock();
        try {
            for (ApiProcess process : processes) {
                for (ApiProcess activeProcess : activeProcessesList) {
                    if (activeProcess.id.equalsIgnoreCase(process.id) && activeProcess.type.equals(process.type)) {
                        activeProcess.state = ApiProcessState.WAITING;
                    }
                }
            }
        } finally {
            activeProcessesListLocker.unlock();
        }
    }

    /**
     * Unlike getProcesses(username), this queries each service live and applies no user filtering;
     * the order is execution, export, import, validation, result removal, location autofill.
     */
    public List<ApiProcess> getProcessesByProject(final Long projectId) {
        ArrayList<ApiProcess> processesByProject = new ArrayList<>();
        processesByProject.addAll(executionService.getProcessesByProjectId(projectId));
        processesByProject.addAll(exportScenarioService.getProcessesByProjectId(projectId));
        processesByProject.addAll(importScenarioService.getProcessesByProjectId(projectId));
        processesByProject.addAll(validationService.getProcessesByProjectId(projectId));
        processesByProject.addAll(experimentService.getProcessesByProjectId(projectId));
        processesByProject.addAll(ALXLocationManager.getProcessesByProjectId(projectId));
        return processesByProject;
    }

    /**
     * True when any of the six services reports at least one process for the project; it builds
     * the full combined list to decide.
     */
    public boolean isActiveProcessesByProject(final Long projectId) {
        return !getProcessesByProject(projectId).isEmpty();
    }

    /**
     * Queries only the service that matches the type, live, then filters by user. A type without a
     * case yields null rather than an empty list, so callers must check; for example
     * SCENARIO_EXPORTING reads exportScenarioService alone.
     */
    public List<ApiProcess> getProcessesByType(final String requestedUsername, final ApiProcessType type) {
        User user = userManager.findByUsername(requestedUsername);
        ArrayList<ApiProcess> processes = new ArrayList<>();
        switch (type) {
            case EXPERIMENT_RUNNING -> processes.addAll(executionService.getProcesses());
            case SCENARIO_VALIDATION -> processes.addAll(validationService.getProcesses());
            case SCENARIO_EXPORTING -> processes.addAll(exportScenarioService.getProcesses());
            case SCENARIO_IMPORTING -> processes.addAll(importScenarioService.getProcesses());
            case RESULT_REMOVING -> processes.addAll(experimentService.getProcesses());
            case LOCATIONS_AUTOFILLING -> processes.addAll(ALXLocationManager.getProcesses());
            default -> {
                return null;
            }
        }
        return filterProcessesByUser(processes, user);
    }

    // Non-admins only see their own processes and those of projects they own.
    private List<ApiProcess> filterProcessesByUser(final List<ApiProcess> processes, final User user) {
        // A non-admin named bob who owns project 5 keeps processes started by bob plus any whose
        // projectId equals 5. Admins get the input list itself back, not a copy.
        if (!user.getGroup().equals(UserGroup.ServerAdmin)) {
            return processes.stream().filter(p -> p.getUsername().equals(user.getUsername()) || user.getOwnedProjects().stream().anyMatch(project -> Objects.equals(p.getProjectId(), project.getId()))).collect(Collectors.toList());
        }
        return processes;
    }

    /**
     * The result has one entry per request, in the same order: the updated request, the untouched
     * request when the check reports forbidden, or null when it could not be dispatched. A
     * ForbiddenException from the permission check propagates and abandons the remaining requests.
     */
    public List<ApiProcess> terminateProcessList(final String requestedUsername, List<ApiProcess> processList) {
        User user = userManager.findByUsername(requestedUsername);
        List<ApiProcess> terminatedList = new ArrayList<>();
        for (ApiProcess process : processList) {
            terminatedList.add(terminateProcess(user, process));
        }
        return terminatedList;
    }

    /**
     * The request is first matched to a currently running process by id and type, so an unknown
     * request or a null user returns the request unchanged and stops nothing. The registered copy
     * supplies the id and projectId, while the new state is written onto the caller's object.
     */
    public ApiProcess terminateProcess(final User user, final ApiProcess process) {
        ApiProcess registeredProcess = findRegisteredProcess(process);
        if (isForbiddenToStopProcess(user, registeredProcess)) return process;
        // Both values are needed: id becomes the numeric key that every service stops by, and
        // projectId is passed to export and import termination. Without them the method returns
        // null.
        if (registeredProcess.id != null && registeredProcess.projectId != null) {
            log.info("Trying to stop process {} with id {} by user {}", registeredProcess.type, registeredProcess.id, user.getUsername());
            // Throws NumberFormatException if the registered id is not a decimal number; "42"
            // becomes 42L.
            Long processId = Long.valueOf(registeredProcess.id);
            switch (process.type) {
                case EXPERIMENT_RUNNING -> {
                    IExecutor executor = executionService.getExecutor(processId);
                    // An experiment is stopped only when its executor still exists and
                    // executionService accepts its current step name; otherwise the process is
                    // returned with its state unchanged.
                    if (executor != null) {
                        String step = executor.getState().getStep().name();
                        if (executionService.isEnableToStop(step)) {
                            executionService.stop(processId);
                            process.state = ApiProcessState.WAITING;
                        }
                    }
                }
                case SCENARIO_VALIDATION -> {
                    validationService.terminateScenarioValidationThreadById(processId);
                    process.state = ApiProcessState.WAITING;
                }
                case SCENARIO_EXPORTING -> {
                    // Export stops only when the service lists a process with the same numeric id
                    // whose terminatable flag is TRUE; a missing or null flag leaves the state
                    // unchanged. Every listed id is parsed with Long.valueOf here too.
                    ApiProcess processInfo = exportScenarioService.getProcesses().stream().filter(p -> Long.valueOf(p.getId()).longValue() == processId).findFirst().orElse(null);
                    if ((processInfo != null) && Boolean.TRUE.equals(processInfo.terminatable)) {
                        exportScenarioService.terminateScenarioExportingThreadById(processId, registeredProcess.projectId);
                        process.state = ApiProcessState.WAITING;
                    }
                }
                case SCENARIO_IMPORTING -> {
                    // Same terminatable check as for export, run against the import service's own
                    // list.
                    ApiProcess processInfo = importScenarioService.getProcesses().stream().filter(p -> Long.valueOf(p.getId()).longValue() == processId).findFirst().orElse(null);
                    if ((processInfo != null) && Boolean.TRUE.equals(processInfo.terminatable)) {
                        importScenarioService.terminateScenarioImportingThreadById(processId, registeredProcess.projectId);
                        process.state = ApiProcessState.WAITING;
                    }
                }
                case RESULT_REMOVING -> {
                    experimentService.terminateRemovingResult(processId);
                    process.state = ApiProcessState.WAITING;
                }
                case LOCATIONS_AUTOFILLING -> {
                    // The id makes a round trip through Long, so a registered id of "007" reaches
                    // the manager as "7".
                    ALXLocationManager.terminateProcessById(user, String.valueOf(processId));
                    process.state = ApiProcessState.WAITING;
                }
                default -> {
                    // A type with no case returns null, as getProcessesByType does.
                    return null;
                }
            }
            return process;
        }
        return null;
    }

    private ApiProcess findRegisteredProcess(final ApiProcess process) {
        // Returns null for an incomplete request or when no live process matches; the id
        // comparison ignores case, while the type must be equal. Each call builds a fresh combined
        // list, so terminateProcessList queries all six services once per request.
        if (process == null || process.id == null || process.type == null) return null;
        return getProcesses().stream()
                .filter(p -> process.id.equalsIgnoreCase(p.id) && process.type.equals(p.type))
                .findFirst().orElse(null);
    }

    // Refreshes the cached process list only while someone listens on the administration topic.
    @Scheduled(fixedDelay = 1000)
    public void prepareProcessesList() {
        // fixedDelay counts 1000 ms from the end of the previous run, so slow runs never overlap.
        // Without consumers the cache is left as it was.
        if (websocketAdministrationTopicUsersHolder.hasConsumers()) {
            // The list is gathered before taking the lock, so slow service queries do not block
            // readers; clear and addAll then run under one lock, so a reader never sees a
            // half-filled list.
            List<ApiProcess> processes = getProcesses();
            activeProcessesListLocker.lock();
            try {
                activeProcessesList.clear();
                activeProcessesList.addAll(processes);
            } finally {
                activeProcessesListLocker.unlock();
            }
            // Listeners are notified after every refresh, even when the list did not change.
            notificationService.sendProcessesUpdatedNotificationMessage();
        }
    }

    /**
     * Live, unfiltered union used by the scheduler and by the termination lookup; processes that
     * two services both report appear twice.
     */
    public List<ApiProcess> getProcesses() {
        ArrayList<ApiProcess> processes = new ArrayList<>();
        processes.addAll(executionService.getProcesses());
        processes.addAll(exportScenarioService.getProcesses());
        processes.addAll(importScenarioService.getProcesses());
        processes.addAll(validationService.getProcesses());
        processes.addAll(experimentService.getProcesses());
        processes.addAll(ALXLocationManager.getProcesses());
        return processes;
    }
}
