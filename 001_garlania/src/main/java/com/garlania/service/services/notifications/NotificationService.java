package com.garlania.service.services.notifications;

import com.garlania.data.Project;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.kpi.ApiKpiMetric;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ILicenseValidator;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.custom_params.ImportScenarioNotificationCustomParams;
import com.garlania.service.business.gis.geo_search.AutofillExecutionRequest;
import com.garlania.service.business.gis.geo_search.AutofillExecutionResponse;
import com.garlania.service.business.notification.IAlxLicenseChangeNotifier;
import com.garlania.service.business.notification.IAlxSessionChangeNotifier;
import com.garlania.service.execution.IExecutionListener;
import com.garlania.service.execution.state.ExecutionState;
import com.garlania.service.socket.controllers.ValidationStompController;
import com.garlania.service.socket.holders.WebsocketNotificationTopicUsersHolder;
import com.garlania.service.socket.messages.ChangeModelMessage;
import com.garlania.service.socket.messages.CustomServerMessageModel;
import com.garlania.service.socket.messages.CustomServerMessageNotificationType;
import com.garlania.service.socket.messages.UserSessionCloseRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service to send messages to websocket clients
 */
@Slf4j
@Service
@RequiredArgsConstructor
@SuppressWarnings({"SameParameterValue", "SpringJavaInjectionPointsAutowiringInspection"})
public class NotificationService implements IExecutionListener, IAlxSessionChangeNotifier,
        IAlxLicenseChangeNotifier {

    private final ValidationStompController validationStompController;
    private final WebsocketNotificationTopicUsersHolder websocketNotificationTopicUsersHolder;
    private final RunManager runManager;
    private final ExperimentManager experimentManager;
    private final ScenarioManager scenarioManager;
    private final UserManager userManager;
    private final ProjectManager projectManager;
    // Filled by enqueueNotificationMessage without a lock and drained only by
    // sendNotificationsScheduled. The concurrent queue makes the unlocked add safe alongside the
    // drain.
    private final Queue<UserMessage> notificationMessagesQueue = new ConcurrentLinkedQueue<>();
    private final BusinessConfiguration businessConfiguration;
    // Milliseconds between runs of sendNotificationsScheduled, used as its fixed rate.
    private static final int NOTIFICATION_INTERVAL = 1000;
    // Sent in place of a scenario or rc ID of -1. Any other ID is sent as its decimal string.
    private static final String SELECTED = "SELECTED";

    private ILicenseValidator licenseValidator;

    // This field is not final, so it is left out of the Lombok constructor and set here instead.
    // @Lazy injects a proxy, so the validator bean is resolved only when checkLicense first uses
    // it.
    @Autowired
    public void setLicenseValidator(@Lazy ILicenseValidator licenseValidator) {
        this.licenseValidator = licenseValidator;
    }

    /**
     * Send message to update processes list
     */
    public void sendProcessesUpdatedNotificationMessage() {
        // Goes only to the administration topic, not to individual users.
        ChangeModel changeModel = ChangeModel.builder()
                .type("processes-updated")
                .build();

        sendAdministrationMessage(NotificationService.toMessages(List.of(changeModel)));
    }

    /**
     * Send message to update scenario on the client side
     *
     * @param scenarioId scenario ID
     * @param projectId  project ID
     * @param username   username
     */
    public void sendValidationNotificationMessage(long scenarioId, long projectId, String username) {
        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>();
        models.add(changeModel);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message to update import status on the client side
     *
     * @param jobId job ID
     * @param projectId  project ID
     * @param username   username
     */
    public void sendImportNotificationMessage(long jobId, long projectId, String username) {
        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>();
        models.add(changeModel);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message to update export status on the client side
     *
     * @param jobId job ID
     * @param projectId  project ID
     * @param username   username
     */
    public void sendExportNotificationMessage(long jobId, long projectId, String username) {
        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>();
        models.add(changeModel);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message to update import status on the client side
     *
     * @param jobId      job id
     * @param projectId  project id
     * @param scenarioId scenario id
     * @param username   username
     */
    public void sendImportResultsNotificationMessage(long jobId,
                                                     long projectId,
                                                     Long scenarioId,
                                                     String username) {
        sendImportResultsNotificationMessage(jobId, projectId, scenarioId, username, false, null);
    }

    /**
     * Send message to update import status on the client side
     *
     * @param jobId                  job id
     * @param projectId              project id
     * @param scenarioId             scenario id
     * @param username               username
     * @param disabledNotification   whether the notification is disabled
     * @param importedScenarioName   scenario name for the imported scenario
     */
    public void sendImportResultsNotificationMessage(long jobId,
                                                     long projectId,
                                                     Long scenarioId,
                                                     String username,
                                                     boolean disabledNotification,
                                                     String importedScenarioName) {

        ChangeModel changeModelScenario = ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build();

        // A mutable copy is needed, because List.of is immutable and more models are appended
        // below.
        List<ChangeModel> models = new ArrayList<>(List.of(changeModelScenario));
        // The user-icon refresh needs a scenario. The import-results model is still sent when
        // scenarioId is null, just without a scenario ID.
        if (scenarioId != null) {
            ChangeModel changeModelIcon = ChangeModel.builder()
                    .projectId(projectId)
                    .scenarioId(scenarioId)
                    .type("user-icon")
                    .build();
            models.add(changeModelIcon);
        }

        ChangeModel changeModelImportResults = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .jobId(jobId)
                .type("job-id-notifications-import")
                .customParams(ImportScenarioNotificationCustomParams.builder()
                    .disabledNotification(disabledNotification)
                    .importedScenarioName(importedScenarioName)
                    .build())
                .build();

        models.add(changeModelImportResults);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message to update export status on the client side
     *
     * @param jobId      job id
     * @param projectId  project id
     * @param scenarioId scenario id
     * @param username   username
     */
    public void sendExportResultsNotificationMessage(long jobId,
                                                     long projectId,
                                                     long scenarioId,
                                                     String username) {

        ChangeModel changeModelScenario = ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>(List.of(changeModelScenario));

        ChangeModel changeModelExportResults = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .jobId(jobId)
                .type("job-id-notifications-export")
                .build();

        models.add(changeModelExportResults);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message with copy/convert results to the client
     *
     * @param jobId            job id
     * @param projectId        project id
     * @param scenarioId       scenario id
     * @param notificationType notification type
     * @param username         username
     */
    public void sendCopyConvertResultsNotificationMessage(long jobId,
                                                          long projectId,
                                                          Long scenarioId,
                                                          String notificationType,
                                                          String username) {

        // The project-level scenario refresh is listed before the job model, and both share the
        // project, so project occupants receive both.
        List<ChangeModel> models = new ArrayList<>(List.of(ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build(),
            ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .jobId(jobId)
                .type(notificationType)
                .build()));

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message with ready-to-download file to the client
     *
     * @param jobId      job id
     * @param projectId  project id
     * @param filename   filename
     * @param scenarioId scenario id
     * @param username   username
     */
    public void sendExportFileReadyNotificationMessage(long jobId,
                                                       long projectId,
                                                       String filename,
                                                       Long scenarioId,
                                                       String username) {

        ChangeModel changeModelScenario = ChangeModel.builder()
                .projectId(projectId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>(List.of(changeModelScenario));

        ChangeModel changeModelImportResults = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .jobId(jobId)
                .type("job-id-notifications-export")
                .build();

        models.add(changeModelImportResults);

        ChangeModel changeModelFileResults = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .jobId(jobId)
                .fileName(filename)
                .type("file-ready")
                .build();

        models.add(changeModelFileResults);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send message to update undo/redo status on the client side
     *
     * @param currentChanges a list of current updates
     * @param username username
     */
    public void sendUndoRedoNotificationMessage(List<ChangeModel> currentChanges, String username) {
        // A copy is made because the caller's list may be immutable and two models are appended.
        List<ChangeModel> changes = new ArrayList<>(currentChanges);
        // May be null. The appended models then carry no project, and recipients come only from
        // projects named in currentChanges.
        Long projectId = projectManager.getProjectIdByUsername(username);
        changes.add(ChangeModel.builder()
                .projectId(projectId)
                .type("undo-redo")
                .build());

        changes.add(ChangeModel.builder()
                .projectId(projectId)
                .type("nsv-graph")
                .build());

        // Duplicates are removed through ChangeModel equality, so an "undo-redo" or "nsv-graph"
        // model already in currentChanges is sent once.
        sendNotificationMessageToUser(NotificationService.toMessages(changes.stream().distinct().collect(Collectors.toList())), username);
    }


    /**
     * Send distinct change models to the client
     *
     * @param currentChanges a list of current updates
     * @param username username
     */
    public void sendChangeModels(List<ChangeModel> currentChanges, String username) {
        List<ChangeModel> changes = new ArrayList<>(currentChanges);
        // Duplicates are removed through ChangeModel equality before conversion.
        sendNotificationMessageToUser(NotificationService.toMessages(changes.stream().distinct().collect(Collectors.toList())), username);
    }

    /**
     * Send message to the client about the finished autofill job
     *
     * @param response autofill execution response
     */
    public void sendAutofillNotificationMessage(AutofillExecutionResponse response) {
        AutofillExecutionRequest request = response.getRequest();

        // No projectId is set, so these models reach only the requesting user and not other
        // project occupants.
        List<ChangeModel> models = List.of(
                ChangeModel.builder().tableId(request.getTableId()).scenarioId(request.getScenario().getId()).type("table-data").build(),
                ChangeModel.builder().tableId(request.getTableId()).scenarioId(request.getScenario().getId()).type("facility").build()
        );

        sendChangeModels(models, request.getRequestedUsername());
    }

    /**
     * Send toast with autofill request result to the client
     *
     * @param response autofill execution response
     */
    public void notifyAutofillCompletedMessage(AutofillExecutionResponse response) {
        // A null model means this outcome has no toast.
        CustomServerMessageModel model = getAutofillNotifyModelByResponse(response);
        if (model != null) {
            notifyUser(List.of(model), response.getRequest().getRequestedUsername());
        }
    }

    /**
     * Send message to update undo/redo status on the client side
     *
     * @param username username
     */
    public void sendStackChangedNotificationMessage(String username) {
        Long projectId = projectManager.getProjectIdByUsername(username);
        List<ChangeModel> message = List.of(ChangeModel.builder()
                .projectId(projectId)
                .type("undo-redo")
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(message), username);
    }

    /**
     * Send message to update nsv-graph on the client side
     *
     * @param username username
     */
    public void sendStructureGraphChangedNotificationMessage(String username) {
        Long projectId = projectManager.getProjectIdByUsername(username);
        List<ChangeModel> message = List.of(ChangeModel.builder()
                .projectId(projectId)
                .type("nsv-graph")
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(message), username);
    }

    /**
     * Send message to update access model
     *
     * @param username username
     */
    public void sendAccessModelChangedNotificationMessage(String username) {
        List<ChangeModel> message = List.of(ChangeModel.builder()
                .type("access-model")
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(message), username);
    }

    /**
     * Send message to update experiment progress
     *
     * @param experimentData experiment data
     * @param username username
     */
    public void sendExperimentProgressMessage(IExperimentData experimentData, String username) {
        // Without a valid license, progress updates are dropped silently for this user.
        if (!checkLicense(username)) return;
        Scenario scenario = experimentData.getScenario();
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .experimentId(experimentData.getId())
                .type("experiment-type")
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update dashboard charts of every dashboard page of the experiment
     *
     * @param experimentData experiment data
     * @param username username
     */
    public void sendStatisticsUpdatedMessage(IExperimentData experimentData, String username) {
        if (!checkLicense(username)) return;
        Scenario scenario = experimentData.getScenario();
        // Dashboard pages are read from the stored experiment, and each page gets its own
        // chart-refresh model. An experiment with no pages still sends an empty batch.
        IExperimentData rc = experimentManager.getRC(experimentData.getId());

        List<ChangeModel> messages = rc.getDashboardData().getPages().stream()
                .map(dp -> ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .rcId(experimentData.getId())
                .dashboardPageId(dp.getId())
                .type("dashboard-chart")
                .build()).collect(Collectors.toList());

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update experiment progress
     *
     * @param rc experiment
     * @param username username
     */
    public void sendExperimentNotificationMessage(IExperimentData rc, String username) {
        Scenario scenario = rc.getScenario();
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenario.getId())
                        .experimentId(rc.getId())
                        .type("experiment-type")
                        .build());

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send KPI metric
     *
     * @param kpiMetric KPI metric
     * @param username username
     */
    public void sendKpiMetricMessage(ApiKpiMetric kpiMetric, String username) {
        // The metric object is sent as-is and only to this user; project occupants do not receive
        // it.
        String wsUsername = websocketNotificationTopicUsersHolder.getWsUsername(username);
        if (!StringUtilities.isEmpty(wsUsername)) {
            validationStompController.sendObjectToUser(kpiMetric, wsUsername);
        }
    }

    /**
     * Send message to update experiment progress data
     *
     * @param rc                 experiment
     * @param tableId            table ID
     * @param withExperimentType send with experiment-type messages
     * @param username           username
     */
    public void sendExperimentStatusNotificationMessage(IExperimentData rc,
                                                        String tableId,
                                                        boolean withExperimentType,
                                                        String username) {
        Scenario scenario = rc.getScenario();
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .experimentId(rc.getId())
                .type("table-experiment-progress-data")
                .tableId(tableId)
                .build());

        if (withExperimentType) {
            messages.add(ChangeModel.builder()
                    .projectId(scenario.getProjectId())
                    .scenarioId(scenario.getId())
                    .experimentId(rc.getId())
                    .type("experiment-type")
                    .build());
        }

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update experiment progress meta data
     *
     * @param rc       experiment
     * @param tableId  table ID
     * @param username username
     */
    public void sendExperimentMetaNotificationMessage(IExperimentData rc,
                                                      String tableId,
                                                      String username) {
        Scenario scenario = rc.getScenario();
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .experimentId(rc.getId())
                .type("table-experiment-progress-meta")
                .tableId(tableId)
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update map's paths
     *
     * @param scenarioId scenario ID
     */
    public void sendPathsNotificationMessage(long scenarioId) {
        // Project and scenario come from the stored scenario. The message is broadcast to the
        // administration topic and all connected users.
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .type("path")
                .build());

        sendNotificationMessageToAllUsers(NotificationService.toMessages(messages));
    }

    /**
     * Send paths notification message for a single user
     *
     * @param scenarioId scenario ID
     * @param username   username
     */
    public void sendPathsNotificationMessage(long scenarioId, String username) {
        // Unlike the one-argument overload, this reaches only the user and the project's
        // occupants, not everyone.
        sendNotificationInScenarioContext(scenarioId, "path", username);
    }

    /**
     * Send facility notification message for a single user
     *
     * @param scenarioId scenario ID
     * @param username   username
     */
    public void sendFacilityNotificationMessage(long scenarioId, String username) {
        sendNotificationInScenarioContext(scenarioId, "facility", username);
    }

    private void sendNotificationInScenarioContext(long scenarioId, String type, String username) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        sendNotificationMessageToUser(NotificationService.toMessages(List.of(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .type(type)
                .build())), username);
    }

    /**
     * Send message to update run table
     *
     * @param rc             experiment
     * @param executionState execution state
     * @param username       username
     */
    public void sendExperimentNotificationMessage(IExperimentData rc, ExecutionState executionState, String username) {
        Scenario scenario = rc.getScenario();
        List<ChangeModel> messages = new ArrayList<>();
        messages.add(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .experimentId(rc.getId())
                .type("experiment-type")
                .build());

        // The result model is added only when the state allows showing results and at least one
        // run result exists for the scenario and experiment type.
        if (executionState.showExperimentResult()) {
            List<? extends IExperimentRun> results = runManager.getResults(rc.getScenario(), rc.getType());
            if (!results.isEmpty()) {
                messages.add(ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenario.getId())
                        .experimentId(rc.getId())
                        .type("experiment-result")
                        .build());
            }
        }
        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update run result table
     *
     * @param scenarioId scenario ID
     * @param projectId  project ID
     * @param username   username
     */
    public void sendExperimentResultNotificationMessage(long scenarioId, long projectId, String username) {
        List<ChangeModel> messages = new ArrayList<>();
        messages.add(ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .type("experiment-result")
                .build());

        sendNotificationMessageToUser(NotificationService.toMessages(messages), username);
    }

    /**
     * Send message to update user icons
     *
     * @param scenarioId scenario ID
     * @param username   username
     */
    public void sendUserIconNotificationMessage(long scenarioId, String username) {
        long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);

        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .type("user-icon")
                .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send project notification message
     *
     * @param projectId project ID
     */
    public void sendProjectNotificationMessage(long projectId) {
        // Broadcast form; the overload with a username reaches only that user and the project's
        // occupants.
        ChangeModel changeModel = ChangeModel.builder()
                        .projectId(projectId)
                        .type("project")
                        .build();

        sendNotificationMessageToAllUsers(NotificationService.toMessages(List.of(changeModel)));
    }

    /**
     * Send KPI metric results
     *
     * @param scenarioId scenario ID
     * @param rcId       experiment ID
     * @param username   username
     */
    public void sendDashboardKPIMetricsNotificationMessage(long scenarioId, long rcId, String username) {

        // There is no projectId, so only this user receives the results.
        ChangeModel changeModelResults = ChangeModel.builder()
                .scenarioId(scenarioId)
                .rcId(rcId)
                .type("kpi-metrics-results")
                .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModelResults)), username);
    }

    /**
     * Send project notification message
     *
     * @param projectId project ID
     * @param username  username
     */
    public void sendProjectNotificationMessage(long projectId, String username) {
        ChangeModel changeModel = ChangeModel.builder()
                        .projectId(projectId)
                        .type("project")
                        .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send message to logout from the project
     *
     * @param projectId project ID
     * @param username username
     */
    public void sendLogoutFromProjectNotificationMessage(Long projectId, String username) {
        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .type("logout-from-project")
                .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send license notification message
     *
     * @param username username
     */
    public void sendLicenseNotificationMessage(String username) {
        ChangeModel changeModel = ChangeModel.builder().type("license").build();
        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send license notification message to all server admins
     */
    public void sendLicenseNotificationMessageToServerAdmin() {
        ChangeModel changeModel = ChangeModel.builder().type("license").build();
        // One message goes to each server admin, and each send also reaches the occupants of any
        // project it names; this one names none.
        userManager.findByUsergroup(UserGroup.ServerAdmin).forEach(u ->
            sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), u.getUsername()));
    }

    /**
     * Send user detail notification message
     *
     * @param userId user ID
     */
    public void sendUserDetailNotificationMessage(Long userId) {
        // The user is looked up by ID only to get the username the websocket holder is keyed by.
        User user = userManager.findById(userId);
        ChangeModel changeModel = ChangeModel.builder().type("user-detail").build();
        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), user.getUsername());

    }

    /**
     * Send user sessions update to all server admins
     */
    public void sendAlxUserSessionNotificationMessage() {
        ChangeModel changeModel = ChangeModel.builder().type("alx-user").build();
        // Converted once and reused for every server admin.
        List<ChangeModelMessage> messages = NotificationService.toMessages(List.of(changeModel));
        userManager.findByUsergroup(UserGroup.ServerAdmin).forEach(u ->
            sendNotificationMessageToUser(messages, u.getUsername()));
    }

    /**
     * Send user update to a single user
     *
     * @param username username
     */
    public void sendAlxUserNotificationMessage(String username) {
        ChangeModel changeModel = ChangeModel.builder().type("alx-user").build();
        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send messages to a specific user
     *
     * @param changeModels ready-to-send ChangeModels
     * @param username user username
     */
    public void sendNotificationMessages(List<ChangeModel> changeModels, String username) {
        sendNotificationMessageToUser(NotificationService.toMessages(changeModels), username);
    }

    /**
     * Send scenario notification message
     *
     * @param scenarioId scenario ID
     * @param username username
     */
    public void sendScenarioNotificationMessage(long scenarioId, String username) {
        long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);

        ChangeModel changeModel = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .type("scenario")
                .build();

        List<ChangeModel> models = new ArrayList<>();
        models.add(changeModel);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send session closed message to client
     *
     * @param username username
     * @param sessionId sessionId
     * @param reason request reason
     */
    public void sendSessionClosedMessage(String username, String sessionId, UserSessionCloseRequest.Reason reason) {
        String wsUsername = websocketNotificationTopicUsersHolder.getWsUsername(username);
        if (!StringUtilities.isEmpty(wsUsername)) {
            // The close notice reaches only a connected user. The admin session list refresh below
            // is sent either way.
            validationStompController.sendSessionClosedToUser(wsUsername, sessionId, reason);
        }
        sendAlxUserSessionNotificationMessage();
    }


    /**
     * Send message about a downloaded file
     *
     * @param fileType file type
     * @param fileName file name
     * @param fullPath full file path
     */
    public void sendFileDownloadedNotificationMessage(String fileType, String fileName, String fullPath) {
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .type("file-downloaded")
                .fileName(fileName)
                .fileFullPath(fullPath)
                .fileType(StringUtilities.isEmpty(fileType) ? null : fileType)
                .build());

        sendNotificationMessageToAllUsers(NotificationService.toMessages(messages));
    }

    /**
     * Send message to load installers
     *
     */
    public void sendInstallerNotificationMessage() {
        List<ChangeModel> messages = new ArrayList<>();

        messages.add(ChangeModel.builder()
                .type("installer")
                .build());

        sendNotificationMessageToAllUsers(NotificationService.toMessages(messages));
    }

    /**
     * Send notification to load banner information
     */
    public void sendBannerNotificationMessage() {
        List<ChangeModel> messages = new ArrayList<>();
        messages.add(ChangeModel.builder()
                .type("banner")
                .build());

        sendNotificationMessageToAllUsers(NotificationService.toMessages(messages));
    }

    /**
     * Send notification to check availability of external services
     */
    public void sendExternalServicesAvailabilityNotificationMessage() {
        List<ChangeModel> messages = new ArrayList<>();
        messages.add(ChangeModel.builder()
                .type("external-services-availability")
                .build());

        sendNotificationMessageToAllUsers(NotificationService.toMessages(messages));
    }

    /**
     * Send settings notification to reload user settings
     *
     * @param username username
     */
    public void sendUserSettingsNotificationMessage(String username) {
        ChangeModel changeModel = ChangeModel.builder()
                .type("settings")
                .build();

        List<ChangeModel> models = new ArrayList<>();
        models.add(changeModel);

        sendNotificationMessageToUser(NotificationService.toMessages(models), username);
    }

    /**
     * Send map status notification for a scenario
     *
     * @param username   username
     * @param scenarioId id of scenario
     */
    public void sendScenarioMapStatusNotificationMessage(String username, long scenarioId) {
        Long projectId = projectManager.getProjectIdByUsername(username);

        ChangeModel changeModel = ChangeModel.builder()
                .type("map-status")
                .projectId(projectId)
                .scenarioId(scenarioId)
                .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Send map status notification for an experiment.
     * This method does the same as {@link com.garlania.service.services.notifications.NotificationService#sendScenarioMapStatusNotificationMessage}
     * but also includes the experiment ID
     *
     * @param username username
     * @param rcId     experiment ID
     */
    public void sendResultMapStatusNotificationMessage(String username, long rcId) {
        Long projectId = projectManager.getProjectIdByUsername(username);
        // Scenario ID comes from the experiment, while the project comes from the user, not from
        // the experiment.
        Long scenarioId = experimentManager.getRC(rcId).getScenario().getId();

        ChangeModel changeModel = ChangeModel.builder()
                .type("map-status")
                .projectId(projectId)
                .rcId(rcId)
                .scenarioId(scenarioId)
                .build();

        sendNotificationMessageToUser(NotificationService.toMessages(List.of(changeModel)), username);
    }

    /**
     * Convert ChangeModels to ChangeModelMessages
     *
     * @param input input ChangeModels
     * @return ready-to-send ChangeModelMessages
     */
    public static List<ChangeModelMessage> toMessages(List<ChangeModel> input) {
        // Converts every ID to a string and keeps null as null. Scenario and rc IDs of -1 become
        // "SELECTED", while all other IDs, including -1 in other fields, stay numeric. For
        // example, projectId 12 with scenarioId -1 becomes ("12", "SELECTED").
        return input.stream()
                .map(m -> new ChangeModelMessage(
                        m.getType(),
                        stringOrNull(m.getProjectId()),
                        stringOrNullOrSelectedOnUI(m.getScenarioId()),
                        stringOrNull(m.getFacilityId()),
                        stringOrNull(m.getExperimentId()),
                        m.getTableId(),
                        stringOrNullOrSelectedOnUI(m.getRcId()),
                        stringOrNull(m.getUnitId()),
                        stringOrNull(m.getDashboardPageId()),
                        stringOrNull(m.getJobId()),
                        m.getFileName(),
                        m.getFileFullPath(),
                        m.getJobType(),
                        m.getFileType(),
                        m.getCustomParams()))
                .collect(Collectors.toList());
    }

    private static String stringOrNull(Long value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String stringOrNullOrSelectedOnUI(Long value) {
        // The null check must come first, because comparing a null Long with -1L would unbox and
        // throw.
        if (value != null && value == -1L)
            return SELECTED;

        return stringOrNull(value);
    }

    @Override
    public void stateUpdated(IExperimentData iExperimentData, ExecutionState s, String username) {
        // The result table refresh depends on the execution state; see
        // sendExperimentNotificationMessage.
        sendExperimentNotificationMessage(iExperimentData, s, username);
    }

    @Override
    public void scenarioStateUpdated(IExperimentData iExperimentData, String username) {
        // A scenario state change is reported as a plain "scenario" refresh for the experiment's
        // project and scenario.
        sendValidationNotificationMessage(iExperimentData.getScenarioId(), iExperimentData.getProjectId(), username);
    }

    @Override
    public void progressUpdated(IExperimentData experimentData, String username) {
        // Progress and model-time updates both send "experiment-type" and are both license-gated.
        sendExperimentProgressMessage(experimentData, username);
    }

    @Override
    public void statisticsUpdated(IExperimentData rc, String username) {
        // License-gated, with one chart refresh per dashboard page.
        sendStatisticsUpdatedMessage(rc, username);
    }

    @Override
    public void modelTimeUpdated(IExperimentData iExperimentData, String username) {
        sendExperimentProgressMessage(iExperimentData, username);
    }

    // PLE mode skips the license check entirely. Otherwise the validator decides per user.
    private boolean checkLicense(String username) {
        return businessConfiguration.isPLE() || licenseValidator.hasValidLicense(username);
    }

    private void notifyUser(List<CustomServerMessageModel> notificationMessage, String targetUsername) {
        // All-or-nothing check: if any model is invalid, none is sent and the call throws, even
        // when the target user is not connected. An empty list passes and is sent as empty.
        if (notificationMessage.stream().allMatch(CustomServerMessageModel::valid)) {
            String wsUsername = websocketNotificationTopicUsersHolder.getWsUsername(targetUsername);
            if (!StringUtilities.isEmpty(wsUsername)) {
                validationStompController.sendNotificationToUser(notificationMessage, wsUsername);
            }
            return;
        }
        throw new IllegalArgumentException("Incorrect notification message: " + notificationMessage);
    }

    /**
     * Send given message to targetUsername and every other user that has project retrieved by id from given message.
     *
     * @param message Message to be sent
     * @param targetUsername Username of user that have triggered notification's sending
     */
    private void sendNotificationMessageToUser(List<ChangeModelMessage> message, String targetUsername) {
        // Collects the distinct project IDs named in the batch, parsed back from their string
        // form. Messages without a project add no one beyond the target user.
        List<Long> projectIdList = message.stream()
                .filter(m -> m.getProjectId() != null).map(ChangeModelMessage::getProjectId).map(Long::parseLong)
                .distinct().collect(Collectors.toList());

        // targetUsername must not be null, because Set.of rejects null. The set makes sure each
        // recipient gets the batch once per call.
        HashSet<String> usernames = new HashSet<>(Set.of(targetUsername));
        appendProjectOccupiedUsernames(usernames, projectIdList, targetUsername);

        // Users with no websocket registration are skipped without error.
        for (String username : usernames) {
            String wsUsername = websocketNotificationTopicUsersHolder.getWsUsername(username);
            if (!StringUtilities.isEmpty(wsUsername)) {
                validationStompController.sendMessageToUser(message, wsUsername);
            }
        }
    }

    // Goes to the administration topic and then to every user in the websocket holder. Each of
    // those per-user sends also reaches the current users of the projects in the batch.
    private void sendNotificationMessageToAllUsers(List<ChangeModelMessage> message) {
        sendAdministrationMessage(message);
        for (String username : websocketNotificationTopicUsersHolder.getWsUsernameUserIdMap().keySet()) {
            sendNotificationMessageToUser(message, username);
        }
    }

    private void sendAdministrationMessage(List<ChangeModelMessage> message) {
        this.validationStompController.sendBroadcastAdministrationTopicMessage(message);
    }

    /**
     * Retrieve those projects by id, then gets their current user's username, and appends it to the HashSet if
     * the given exceptedUsername doesn't match with project's username.
     *
     * @param usernames HashSet with usernames that will be notified
     * @param projectIdList List of project id to be queried
     * @param exceptedUsername Username that should be excepted from notification sending
     *
     * @return usernames HashSet with usernames that will be notified
     */
    private Set<String> appendProjectOccupiedUsernames(Set<String> usernames, List<Long> projectIdList,
                                                       String exceptedUsername) {
        List<Project> projects = projectManager.requireProjectsByIdList(projectIdList);

        for (Project project : projects) {
            // A project with no current user adds nobody. The excepted user is already in the set,
            // so skipping them here only avoids a redundant add.
            if (project.getCurrentUser() != null) {
                String occupiedUsername = project.getCurrentUser().getUsername();
                if (!occupiedUsername.equals(exceptedUsername)) {
                    usernames.add(occupiedUsername);
                }
            }
        }
        return usernames;
    }

    @Nullable
    private CustomServerMessageModel getAutofillNotifyModelByResponse(AutofillExecutionResponse response) {
        // Counts requested locations that got a non-null GIS point. The second count is the total
        // number of requested locations, so it is never below the first unless points exist for
        // unrequested locations.
        int successfulLocations = (int) response.getGisPoints().values().stream().filter(Objects::nonNull).count();
        int unsuccessfulLocations = response.getRequest().getLocations().size();

        // A terminated run takes precedence over the error flag. If nothing was found before
        // termination, no toast is shown at all.
        if (response.isTerminated()) {
            if (successfulLocations > 0) {
                // With no terminator the generic "stopped" text is used. Otherwise the terminator
                // becomes the first message parameter, ahead of the two counts.
                if (response.getTerminator().isEmpty()) {
                    return CustomServerMessageModel.builder()
                            .i18nMessage(Messages.CustomNotificationMessage_AutofillStopped)
                            .messageParamList(List.of(String.valueOf(successfulLocations), String.valueOf(unsuccessfulLocations)))
                            .i18nTitle(Messages.CustomNotificationMessageTitles_Warning)
                            .notificationType(CustomServerMessageNotificationType.WARNING)
                            .build();
                } else {
                    return CustomServerMessageModel.builder()
                            .i18nMessage(Messages.CustomNotificationMessage_AutofillStoppedByUser)
                            .messageParamList(List.of(response.getTerminator(), String.valueOf(successfulLocations), String.valueOf(unsuccessfulLocations)))
                            .i18nTitle(Messages.CustomNotificationMessageTitles_Warning)
                            .notificationType(CustomServerMessageNotificationType.WARNING)
                            .build();
                }
            }
            return null;
        }

        // Reached only when the run was not terminated. The two counts are passed so the toast can
        // show how far it got.
        if (response.isError()) {
            return CustomServerMessageModel.builder()
                    .i18nMessage(Messages.CustomNotificationMessage_AutofillError)
                    .messageParamList(List.of(String.valueOf(successfulLocations), String.valueOf(unsuccessfulLocations)))
                    .i18nTitle(Messages.CustomNotificationMessageTitles_Error)
                    .notificationType(CustomServerMessageNotificationType.ERROR)
                    .build();
        }

        if (successfulLocations > 0) {
            // Every requested location was found. The success toast appears only for 10 or more
            // locations; smaller complete runs finish silently.
            if (successfulLocations == unsuccessfulLocations) {
                if (successfulLocations >= 10) {
                    return CustomServerMessageModel.builder()
                            .i18nMessage(Messages.CustomNotificationMessage_AutofillSuccess)
                            .i18nTitle(Messages.CustomNotificationMessageTitles_Success)
                            .notificationType(CustomServerMessageNotificationType.SUCCESS)
                            .withoutAutoClose(false)
                            .build();
                }
                return null;
            }

            // Partial result. For example, 3 of 5 found gives the parameters ("3", "5").
            return CustomServerMessageModel.builder()
                    .i18nMessage(Messages.CustomNotificationMessage_AutofillFoundSome)
                    .messageParamList(List.of(String.valueOf(successfulLocations), String.valueOf(unsuccessfulLocations)))
                    .i18nTitle(Messages.CustomNotificationMessageTitles_Warning)
                    .notificationType(CustomServerMessageNotificationType.WARNING)
                    .build();
        }

        // Nothing was found, and the run was neither terminated nor failed.
        return CustomServerMessageModel.builder()
                .i18nMessage(Messages.CustomNotificationMessage_AutofillNothingFound)
                .i18nTitle(Messages.CustomNotificationMessageTitles_Error)
                .notificationType(CustomServerMessageNotificationType.ERROR)
                .build();
    }

    /**
     * Send table-data message for the given scenario and table when a dialog is closed
     *
     * @param scenarioId scenario id
     * @param tableId table id
     * @param username username
     */
    public void sendDialogCloseNotificationMessage(Long scenarioId, String tableId, String username) {
        long projectId = scenarioManager.getProjectIdByScenarioId(scenarioId);
        // Both project and scenario are set, so project occupants also refresh the table.
        List<ChangeModel> models = List.of(ChangeModel.builder().type("table-data").projectId(projectId).scenarioId(scenarioId).tableId(tableId).build());

        sendChangeModels(models, username);
    }

    /**
     * Send KPI metric results to compare
     *
     * @param projectId project id
     * @param scenarioId scenario id
     * @param rcId       experiment ID
     * @param username   username
     */
    public void sendDashboardKPIMetricsPercentageNotificationMessage(long projectId, long scenarioId, long rcId, String username) {

        ChangeModel changeModelMetric = ChangeModel.builder()
                .projectId(projectId)
                .scenarioId(scenarioId)
                .rcId(rcId)
                .type("dashboard-kpi-compare-results")
                .build();

        // Not sent immediately. The message is queued and delivered by sendNotificationsScheduled
        // within about one NOTIFICATION_INTERVAL. Repeats with the same type and scenario in that
        // window are collapsed.
        enqueueNotificationMessage(NotificationService.toMessages(List.of(changeModelMetric)), username);
    }

    /**
     * Sends scheduled notification messages.
     * <p>
     * This method is scheduled to run at a fixed rate as defined by the NOTIFICATION_INTERVAL.
     * It retrieves messages for all users from the notification queue, distributes these messages to respective users
     * based on their username, filters out duplicate messages by type and scenario, and then sends the filtered messages to each user.
     * </p>
     */
    @Scheduled(fixedRate = NOTIFICATION_INTERVAL)
    public void sendNotificationsScheduled() {
        List<UserMessage> userMessages = new ArrayList<>();

        // Drains everything queued so far into a local list. Messages added while the loop runs
        // are either taken now or left for the next tick, never lost. Sending happens outside the
        // lock, so producers are blocked only for the drain itself.
        synchronized (notificationMessagesQueue) {
            while (!notificationMessagesQueue.isEmpty()) {
                userMessages.add(notificationMessagesQueue.poll());
            }
        }

        if (!userMessages.isEmpty()) {
            // The username is the grouping key. A null username would make groupingBy throw and
            // abort the whole tick, including every other user's messages.
            Map<String, List<UserMessage>> userMessagesMap = userMessages.stream()
                    .collect(Collectors.groupingBy(UserMessage::getUsername));

            for (String username : userMessagesMap.keySet()) {
                List<ChangeModelMessage> messageList = new ArrayList<>();
                for (UserMessage userBatch : userMessagesMap.get(username)) {
                    // Each batch is deduplicated, and then the merged list is deduplicated again.
                    // The second pass is what collapses repeats across batches from the same user
                    // within one interval.
                    List<ChangeModelMessage> messages = distinctMessagesByTypeAndScenario(userBatch.getMessages());
                    messageList.addAll(messages);
                }

                List<ChangeModelMessage> messageToUser = distinctMessagesByTypeAndScenario(messageList);
                // Goes through the normal per-user path, so the current users of any project named
                // in the batch also receive it.
                sendNotificationMessageToUser(messageToUser, username);
            }
        }
    }

    /**
     * Filters a list of ChangeModelMessage objects to remove duplicates based on type and scenario ID.
     * <p>
     * This method creates a map with a composite key of messageType and scenarioId, ensuring that only the first
     * occurrence of each unique type-scenario pair is retained.
     * </p>
     *
     * @param messages The list of messages to filter.
     * @return A list of distinct messages by type and scenario.
     */
    private List<ChangeModelMessage> distinctMessagesByTypeAndScenario(List<ChangeModelMessage> messages) {
        // Keeps one message per type and scenario ID, and the first one seen wins. The result
        // comes from a HashMap, so the outgoing order is not the order the messages were queued
        // in. For example, two "dashboard-kpi-compare-results" messages for scenario 7 with rcIds
        // 3 and 4 share the key "dashboard-kpi-compare-results_7", so only the one with rcId 3 is
        // sent.
        return new ArrayList<>(
                messages.stream()
                        .collect(Collectors.toMap(
                                msg -> msg.getType() + "_" + msg.getScenarioId(),
                                msg -> msg,
                                (existing, replacement) -> existing // Use the first occurrence, do not replace
                        ))
                        .values()
        );
    }

    /**
     * Add a single notification message to the queue
     *
     * @param messages ready-to-send ChangeModelMessage
     * @param username target username
     */
    public void enqueueNotificationMessage(List<ChangeModelMessage> messages, String username) {
        // Queued for the next scheduled run; no lock is needed for the add.
        notificationMessagesQueue.add(new UserMessage(username, messages));
    }

    /**
     * A private inner class representing a user message.
     * <p>
     * This class is used to hold a list of ChangeModelMessage objects associated with a specific username,
     * making it easier to manage and distribute messages to users.
     * </p>
     */
    @Getter
    private static class UserMessage {
        private final String username;
        private final List<ChangeModelMessage> messages;

        public UserMessage(@NotNull String username, List<ChangeModelMessage> messages) {
            this.username = username;
            this.messages = messages;
        }
    }

}
