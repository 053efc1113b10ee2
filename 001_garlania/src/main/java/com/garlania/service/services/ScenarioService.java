/*
 * Spring service that turns API calls about scenarios into ScenarioManager work and maps the
 * results to API response objects. Removal flags a scenario as deleted, publishes a
 * ScenarioRemoveEvent, stops running import and export jobs that target it, and then removes it.
 * If the transaction rolls back, the AFTER_ROLLBACK listener clears the flag again. The two
 * listing methods build READY entries first and then overlay the live job maps kept by
 * ImportScenarioService and ExportScenarioService. Updates, closing and ordering go through
 * undoable manager methods keyed by a command UUID, and copy/convert checks project access before
 * starting an asynchronous import.
 */
package com.garlania.service.services;

import com.garlania.data.Project;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.mapper.scenario.ScenarioBasicWithStatusToApiMapper;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiScenario;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.scenario.ApiScenarioUpdate;
import com.garlania.service.api.scenario.ApiValidationStatus;
import com.garlania.service.business.DataGenerationType;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.Country;
import com.garlania.service.business.presentation.structure.NetworkStructureService;
import com.garlania.service.business.validation.ValidationStatus;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.scenario.ScenarioBasic;
import com.garlania.service.services.notifications.NotificationService;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Needs both constructor injection and the ApplicationEventPublisherAware callback before remove
 * can publish its event.
 */
@Component
@Slf4j
public class ScenarioService implements ApplicationEventPublisherAware {

    private final ApiModelMapper mapper;
    private final ScenarioManager scenarioManager;
    private final CommandStack commandStack;
    private final IAlxMessageSource messageSource;
    private final ValidationService validationService;
    private final AuxDataProvider auxDataProvider;
    private final ImportScenarioService importScenarioService;
    private final ExportScenarioService exportScenarioService;
    private final NetworkStructureService networkStructureService;
    private final NotificationService notificationService;
    private final UserManager userManager;

    /**
     * Not final because Spring sets it through setApplicationEventPublisher after construction; it
     * stays null until that callback has run.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public ScenarioService(ApiModelMapper mapper, ScenarioManager scenarioManager,
                           CommandStack commandStack, IAlxMessageSource messageSource,
                           ValidationService validationService, AuxDataProvider auxDataProvider,
                          ImportScenarioService importScenarioService,
                          ExportScenarioService exportScenarioService, NetworkStructureService networkStructureService,
                          NotificationService notificationService, UserManager userManager) {
        this.mapper = mapper;
        this.scenarioManager = scenarioManager;
        this.commandStack = commandStack;
        this.messageSource = messageSource;
        this.validationService = validationService;
        this.auxDataProvider = auxDataProvider;
        this.importScenarioService = importScenarioService;
        this.exportScenarioService = exportScenarioService;
        this.networkStructureService = networkStructureService;
        this.notificationService = notificationService;
        this.userManager = userManager;
    }

    /**
     * Builds one two-entry map per ScenarioType constant, in declaration order: "id" holds the
     * enum name and "name" holds getFullName(). For a constant named X the result is {"id": "X",
     * "name": X.getFullName()}.
     */
    @Transactional(readOnly = true)
    public List<Map<String, String>> scenarioTypes() {
        return Arrays.stream(ScenarioType.values())
                .map(type -> {
                    var element = new HashMap<String, String>(2);
                    element.put("id", type.name());
                    element.put("name", type.getFullName());
                    return element;
                })
                .collect(Collectors.toList());
    }

    /**
     * Delegates directly and applies no visibility or project filter, so it can include scenarios
     * that are flagged for deletion.
     */
    @Transactional
    public List<ScenarioBasic> scenarios() {
        return scenarioManager.getScenariosBasic();
    }

    /**
     *
     * @param projectId project id for removal scenarios
     * @return true if all project scenario were successfully removed
     */
    @Transactional
    public boolean removeAllProjectScenarios(Long projectId) {
        // Passing a null username means remove skips the command stack flush and the rollback
        // notification goes to a null user.
        return this.removeAllProjectScenarios(projectId, null);
    }

    /**
     * @param projectId project id for removal scenarios
     * @param requestedUsername accept a user initiating scenario removal process
     * @return true if all project scenario were successfully removed
     */
    @Transactional
    public boolean removeAllProjectScenarios(Long projectId, @Nullable String requestedUsername) {
        // The reduce consumes every element, so every scenario of the project gets a removal
        // attempt even after one returns false. The result is true only if all attempts return
        // true, and a project with no scenarios yields the identity value true.
        return scenarioManager.getScenarioIdsByProjectId(projectId).stream()
                .map(scenarioId -> remove(scenarioId, requestedUsername))
                .reduce(true, (e1, e2) -> e1 && e2);
    }

    /**
     * The order matters. Load, flag as deleted, publish the event, stop running jobs, remove,
     * flush the command stack, then delete layouts. The return value comes only from
     * scenarioManager.removeScenario.
     */
    @Transactional
    public boolean remove(long id, @Nullable String requestedUsername) {
        // Loaded before flagging so the event carries the entity that the rollback listener needs
        // to read the id from.
        Scenario scenario = scenarioManager.getScenario(id);
        scenarioManager.setScenarioDeleted(id, true);
        // Published inside the transaction. afterScenarioRemoveRollback receives it only if that
        // transaction rolls back.
        applicationEventPublisher.publishEvent(new ScenarioRemoveEvent(this, scenario, requestedUsername));
        // Only jobs that are neither cancelled nor done are considered. Each job is matched by the
        // scenario id in its details, and termination uses that scenario id with the job's project
        // id.
        ConcurrentHashMap<Long, Future<ApiImportResult>> importResultsProcesses = importScenarioService.getAsyncImportResult();
        importResultsProcesses.keySet().forEach(jobId -> {
            // getOrDefault tolerates a job entry disappearing from the concurrent map between key
            // iteration and lookup.
            Future<ApiImportResult> progress = importResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
                // The primitive id is boxed to Long for equals, and jobs with no scenario id are
                // skipped.
                if (importResultDetails != null && importResultDetails.getScenarioId() != null && importResultDetails.getScenarioId().equals(id)) {
                    importScenarioService.terminateScenarioImportingThreadById(id, importResultDetails.getProjectId());
                }
            }
        });
        // Same sweep as for imports, applied to running export jobs.
        ConcurrentHashMap<Long, Future<ExportResult>> exportResultsProcesses = exportScenarioService.getAsyncExportResult();
        exportResultsProcesses.keySet().forEach(jobId -> {
            Future<ExportResult> progress = exportResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO exportResultDetails = exportScenarioService.getExportResultDetailsByIdOrNull(jobId);
                if (exportResultDetails != null && exportResultDetails.getScenarioId() != null && exportResultDetails.getScenarioId().equals(id)) {
                    exportScenarioService.terminateScenarioExportingThreadById(id, exportResultDetails.getProjectId());
                }
            }
        });
        boolean resultOperation = scenarioManager.removeScenario(id);
        // Flushes the user's command stack only when removal succeeded and a requesting user is
        // known.
        if (resultOperation && null != requestedUsername) {
            commandStack.flush(requestedUsername);
        }
        // Runs whatever removeScenario returned, so layouts are deleted even when the removal
        // result is false.
        networkStructureService.deleteLayouts(id);
        return resultOperation;
    }

    /**
     * Runs only after the removal transaction rolls back. It un-flags the scenario and notifies
     * the requesting user, who may be null when the call came through the single-argument
     * removeAllProjectScenarios.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_ROLLBACK)
    public void afterScenarioRemoveRollback(ScenarioRemoveEvent event) {
        var scenarioId = event.getScenario().getId();
        var username = event.getRequestedUsername();
        scenarioManager.setScenarioDeleted(scenarioId, false);
        notificationService.sendScenarioNotificationMessage(scenarioId, username);
    }

    /**
     * Creates a scenario using one of two manager overloads, chosen by isAdvancedScenarioCreation,
     * and maps the result to the basic response.
     */
    @Transactional
    public ApiScenarioBasicResponse add(ApiAdditionalScenarioData data, Locale locale, String requestedUsername) {

        // A missing scenario type is rejected up front as an internal error, before any manager
        // call.
        ManagerException.throwInternal(data.selectedScenarioType == null, "scenario type");

        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        // The advanced path passes generation counts, countries and costs, and collects non-fatal
        // warnings into a list that the manager fills. Unlike the simple path, it does not flush
        // the command stack.
        if(data.isAdvancedScenarioCreation){
            ArrayList<String> warnings = new ArrayList<>();

            // demandGenerationMode is used as an index into DataGenerationType.values(), so it
            // must lie between 0 and the number of constants minus one, otherwise
            // ArrayIndexOutOfBoundsException is thrown.
            Scenario scenario = scenarioManager.addScenario(data.name, data.description,
                    data.selectedScenarioType, data.startDate, data.endDate, DataGenerationType.values()[data.demandGenerationMode],
                    data.numberOfLocations, data.numberOfProducts, data.numberOfCustomers, data.numberOfSites,
                    data.selectedCountryList, data.siteOpeningCost, data.siteCarryingCost,
                    data.demandPeriod, data.demandQuantity, data.createCountryGroups,
                    data.projectId, requestedUsername, localizedMessages, warnings);

            ApiScenarioBasicResponse response = mapper.map(scenario, ApiScenarioBasicResponse.class);

            // Warnings are attached only when at least one was produced, otherwise the field keeps
            // whatever the mapper set.
            if(warnings.size() > 0)
                response.warnings = warnings;

            return response;
        }else {
            Scenario scenario = scenarioManager.addScenario(data.name, data.description,
                    data.selectedScenarioType, data.startDate, data.endDate, data.projectId,
                    requestedUsername, localizedMessages);
            // After a plain creation the requesting user's command stack is flushed.
            commandStack.flush(requestedUsername);
            return mapper.map(scenario, ApiScenarioBasicResponse.class);
        }
    }

    /**
     * Returns every country from AuxDataProvider as an id/name option, with the ISO3 code as id.
     */
    public ApiOptionList countries() {
        var list = new ApiOptionList();

        List<Country> countries = auxDataProvider.getCountries();
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive and "Zimbabwe"
        // sorts before "Åland".
        countries.sort((c1, c2) -> c1.getName().compareTo(c2.getName()));

        // size is the full count, since no country is filtered out.
        list.size = countries.size();
        list.list = new ArrayList<>();

        for (Country country : countries) {
            var apiCountry = new ApiIdNameObject();
            list.list.add(apiCountry);

            apiCountry.name = country.getName();
            apiCountry.id = country.getIso3();
        }

        return list;
    }

    /**
     * Applies an undoable property update under commandUUID and notifies server admins when the
     * name changes.
     */
    @Transactional
    public ApiScenarioBasicResponse updateScenario(String commandUUID, Long id, ApiScenarioUpdate data, String requestedUsername) {

        Scenario scenario = scenarioManager.getScenario(id);

        // Unknown ids raise a not-found error naming the scenario id.
        ManagerException.throwNotFoundIf(scenario == null, "Scenario", id);

        List<AbstractCommand> reorderCommands = null;

        // Reopening a closed scenario moves it to the end of the project order. The other
        // scenarios are sorted by orderIndex with nulls last, then the reopened one is appended.
        // For example, others with indexes 2, null and 1 give [1, 2, null, reopened]. The
        // resulting reorder commands join the same undoable update.
        if (scenario.isScenarioClosed() && !data.scenarioClosed) {
            var activeScenarios = scenarioManager.getScenariosByProjectId(scenario.getProjectId()).stream()
                    .filter(s -> !s.getId().equals(id))
                    .sorted(Comparator.comparing(Scenario::getOrderIndex, Comparator.nullsLast(Comparator.naturalOrder())));
            reorderCommands = scenarioManager.getReorderCommands(commandUUID,
                    Stream.of(activeScenarios, Stream.of(scenario)).flatMap(Function.identity()).collect(Collectors.toList()));
        }

        // Computed before the update, because the update changes the scenario and a later
        // comparison would no longer see the old name. StringUtils.equals treats two nulls as
        // equal.
        var shouldNotifyServerAdmin = !StringUtils.equals(data.name, scenario.getName());
        scenarioManager.updateScenarioPropertiesUndoable(commandUUID, scenario, data, reorderCommands, requestedUsername);
        if (shouldNotifyServerAdmin) {
            // Every user in the ServerAdmin group gets a notification for this scenario.
            userManager.findByUsergroup(UserGroup.ServerAdmin)
                    .forEach(u -> notificationService.sendScenarioNotificationMessage(id, u.getUsername()));
        }

        // Mapped after the update, so the response shows the new values.
        var scenarioBasicResponse =  mapper.map(scenario, ApiScenarioBasicResponse.class);
        return scenarioBasicResponse;
    }

    @Transactional
    public void closeScenarios(String commandUUID, Collection<Long> scenarioIds, String requestedUsername) {
        // Loads the scenarios by id and closes them in one undoable command.
        scenarioManager.closeScenariosUndoable(commandUUID, scenarioManager.getScenarios(scenarioIds), requestedUsername);
    }

    @Transactional
    public void orderScenarios(String commandUUID, Collection<Long> scenarioIds, String requestedUsername) {
        // The lookup is keyed by getScenarioId so the list passed on follows the caller's id
        // order. Collectors.toMap throws IllegalStateException if two loaded scenarios share a
        // key, and an id with no loaded scenario becomes a null element.
        var scenarios = scenarioManager.getScenarios(scenarioIds).stream().collect(Collectors.toMap(Scenario::getScenarioId, Function.identity()));
        scenarioManager.orderScenariosUndoable(commandUUID, scenarioIds.stream().map(scenarios::get).collect(Collectors.toList()), requestedUsername);
    }

    @Transactional
    public ApiScenario getScenario(Long id) {

        // Fills ApiScenario field by field instead of using the mapper. The id is turned into a
        // string, and ownerUserId is null when the scenario has no owner.
        Scenario scenario = scenarioManager.getScenario(id);

        ManagerException.throwNotFoundIf(scenario == null, "Scenario", id);

        ApiScenario apiScenario = new ApiScenario();
        apiScenario.id = String.valueOf(scenario.getId());
        apiScenario.ownerUserId = Optional.ofNullable(scenario.getOwnerUser()).map(User::getId).orElse(null);
        apiScenario.name = scenario.getName();
        apiScenario.type = scenario.getType();
        apiScenario.description = scenario.getDescription();
        apiScenario.creationDate = scenario.getCreationDate();
        apiScenario.startDate = scenario.getStartDate();
        apiScenario.endDate = scenario.getEndDate();
        apiScenario.projectId = scenario.getProjectId();
        apiScenario.lastViewedDate = scenario.getLastViewedDate();
        return apiScenario;
    }

    @Transactional
    public ApiScenarioBasicResponse openScenario(Long id) {
        Scenario scenario = scenarioManager.getScenario(id);

        ManagerException.throwNotFoundIf(scenario == null, "Scenario", id);
        // Records the current UTC time with a zero offset as the last view and saves it before
        // mapping the response.
        scenario.setLastViewedDate(OffsetDateTime.of(LocalDateTime.now(ZoneOffset.UTC), ZoneOffset.UTC));
        scenarioManager.save(scenario);
        return mapper.map(scenario, ApiScenarioBasicResponse.class);
    }

    public ApiImportResponse convertOrCopyScenario(long scenarioId, ScenarioType newType, ApiConvertAndCopyParameters parameters, String username){
        // Defaults the locale to English.
        return convertOrCopyScenario(scenarioId, newType, parameters, username, Locale.ENGLISH);
    }

    public ApiImportResponse convertOrCopyScenario(long scenarioId, ScenarioType newType, ApiConvertAndCopyParameters parameters, String username, Locale locale) {
        User user = userManager.findByUsername(username);
        Long sourceScenarioProjectId = scenarioManager.getScenario(scenarioId).getProjectId();

        // Collects the ids of the user's accessible and owned projects, with duplicates removed.
        List<Long> acceptableProjects = Stream.concat(user.getAccessibleProjects().stream(), user.getOwnedProjects().stream())
                .collect(Collectors.toList())
                .stream()
                .map(Project::getId)
                .distinct()
                .collect(Collectors.toList());

        // The source scenario's project must be one the user can reach, otherwise a
        // ForbiddenException carrying the i18n key is thrown and logged.
        if (!acceptableProjects.contains(sourceScenarioProjectId)) {
            log.warn("i18n-AnErrorDuringImportOccurred_NotAccessibleProject");
            throw new ManagerException.ForbiddenException("i18n-AnErrorDuringImportOccurred_NotAccessibleProject");
        } else {
            // The copy or conversion is created in the user's current project, not in the source
            // scenario's project, because this overwrites any projectId the caller supplied.
            parameters.projectId = user.getCurrentProjectId();
            return importScenarioService.internalImportScenarioInAsyncThread(scenarioId, newType, parameters, username, locale);
        }
    }

    /**
     * An invisible scenario counts as being deleted, and a null entry counts as not being deleted.
     */
    private boolean isScenarioDeleting(ScenarioBasic scenarioBasic) {
        if (scenarioBasic != null) {
            return !scenarioBasic.getVisible();
        }
        return false;
    }

    /**
     * Lists the visible scenarios of one project as READY entries, then overlays running jobs.
     * Imports for this project update an existing entry or append a placeholder, and exports mark
     * the matching entry EXPORTING with its job id.
     */
    @Transactional(readOnly = true)
    public List<ApiScenarioBasicResponse> getScenarioBasicWithStatusApi(Long projectId) {
        List<ApiScenarioBasicResponse> scenariosList = new ArrayList<>();
        ScenarioBasicWithStatusToApiMapper scenarioBasicMapper = new ScenarioBasicWithStatusToApiMapper();
        List<ScenarioBasic> scenarioBasicList = scenarioManager.getScenariosBasic();
        for (var scenarioBasic : scenarioBasicList) {
            if (!isScenarioDeleting(scenarioBasic) && (scenarioBasic.getProjectId() == projectId)) {
                ValidationStatus validationStatus = validationService.getScenarioValidationStatus(scenarioBasic.getId());
                // Start date, end date and closed flag come from the full Scenario, loaded through
                // getScenario for each of the three values.
                scenariosList.add(scenarioBasicMapper.createScenarioBasicWithStatusApi(scenarioBasic, validationStatus, ApiImportingExportingStatus.READY, scenarioManager.getScenario(scenarioBasic.getId()).getStartDate(), scenarioManager.getScenario(scenarioBasic.getId()).getEndDate(), scenarioManager.getScenario(scenarioBasic.getId()).isScenarioClosed()));
            }
        }
        ConcurrentHashMap<Long, Future<ApiImportResult>> importResultsProcesses = importScenarioService.getAsyncImportResult();
        importResultsProcesses.keySet().forEach(jobId -> {
            Future<ApiImportResult> progress = importResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
                // Only jobs whose details name the requested project are applied to the list.
                if (importResultDetails != null && projectId.equals(importResultDetails.getProjectId())) {
                    updateListWithImportingScenarios(scenariosList, jobId, importResultDetails, projectId);
                }
            }
        });
        ConcurrentHashMap<Long, Future<ExportResult>> exportResultsProcesses = exportScenarioService.getAsyncExportResult();
        exportResultsProcesses.keySet().forEach(jobId -> {
            Future<ExportResult> progress = exportResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO exportResultDetails = exportScenarioService.getExportResultDetailsByIdOrNull(jobId);
                if (exportResultDetails != null && projectId.equals(exportResultDetails.getProjectId())) {
                    for (var scenario : scenariosList) {
                        if (exportResultDetails.getScenarioId().equals(scenario.id)) {
                            scenario.status = ApiImportingExportingStatus.EXPORTING;
                            scenario.jobId = jobId;
                            // Returning from the lambda ends the work for this job only, so the
                            // next job is still processed. Each export job marks at most the first
                            // matching entry.
                            return;
                        }
                    }
                }
            }
        });
        return scenariosList;
    }

    /**
     * Works like getScenarioBasicWithStatusApi but selects by id list instead of project. Import
     * jobs are applied with their own project ids, so a job creating a new scenario appends a
     * placeholder whatever its project.
     */
    @Transactional(readOnly = true)
    public List<ApiScenarioBasicResponse> getScenariosByIdList(List<Long> idList) {
        List<ApiScenarioBasicResponse> scenariosList = new ArrayList<>();
        ScenarioBasicWithStatusToApiMapper scenarioBasicMapper = new ScenarioBasicWithStatusToApiMapper();

        // idList.contains runs a linear search for each scenario.
        List<ScenarioBasic> scenarioBasicList = scenarioManager.getScenariosBasic().
                stream()
                .filter(s -> idList.contains(s.getId()))
                .toList();

        for (var scenarioBasic : scenarioBasicList) {
            if (!isScenarioDeleting(scenarioBasic)) {
                ValidationStatus validationStatus = validationService.getScenarioValidationStatus(scenarioBasic.getId());
                scenariosList.add(scenarioBasicMapper.createScenarioBasicWithStatusApi(scenarioBasic, validationStatus, ApiImportingExportingStatus.READY, scenarioManager.getScenario(scenarioBasic.getId()).getStartDate(), scenarioManager.getScenario(scenarioBasic.getId()).getEndDate(), scenarioManager.getScenario(scenarioBasic.getId()).isScenarioClosed()));
            }
        }
        ConcurrentHashMap<Long, Future<ApiImportResult>> importResultsProcesses = importScenarioService.getAsyncImportResult();
        importResultsProcesses.keySet().forEach(jobId -> {
            Future<ApiImportResult> progress = importResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO importResultDetails = importScenarioService.getAsyncImportResultDetails(jobId);
                if (importResultDetails != null) {
                    // Each job's placeholder uses the project id from its own details, because
                    // there is no requested project here.
                    long projectId  = importResultDetails.getProjectId();
                    updateListWithImportingScenarios(scenariosList, jobId, importResultDetails, projectId);
                }
            }
        });
        ConcurrentHashMap<Long, Future<ExportResult>> exportResultsProcesses = exportScenarioService.getAsyncExportResult();
        exportResultsProcesses.keySet().forEach(jobId -> {
            Future<ExportResult> progress = exportResultsProcesses.getOrDefault(jobId, null);
            if (progress != null && !progress.isCancelled() && !progress.isDone()) {
                ImportExportResultsDetailsDTO exportResultDetails = exportScenarioService.getExportResultDetailsByIdOrNull(jobId);
                // Any running export whose scenario is in the list marks that entry EXPORTING,
                // with no project check.
                if(exportResultDetails != null) {
                    for(var scenario : scenariosList) {
                        if (exportResultDetails.getScenarioId().equals(scenario.id)) {
                            scenario.status = ApiImportingExportingStatus.EXPORTING;
                            scenario.jobId = jobId;
                            return;
                        }
                    }
                }
            }
        });
        return scenariosList;
    }

    /**
     * Applies one running import job to the list. A job into an existing scenario updates the
     * first entry with that id, and a job creating a new scenario appends a placeholder entry.
     */
    private void updateListWithImportingScenarios(List<ApiScenarioBasicResponse> scenariosList, Long jobId, ImportExportResultsDetailsDTO importResultDetails, Long projectId) {
        if(importResultDetails.isExisting()) {
            // If no entry has the job's scenario id, for example because the scenario was filtered
            // out as deleting, the list is left unchanged.
            scenariosList.stream()
                    .filter(s -> s.getId() == importResultDetails.getScenarioId().longValue())
                    .findFirst()
                    .ifPresent(
                            apiScenario -> {
                                apiScenario.status = importResultDetails.getImportingExportingStatus();
                                apiScenario.jobId = jobId;
                            }
                    );
        } else {
            // The placeholder has id 0 and NO_RESULT validation, and takes its name, status and
            // job id from the job details.
            scenariosList.add(new ApiScenarioBasicResponse(0L, projectId, null, importResultDetails.getScenarioName(), importResultDetails.getImportingExportingStatus(), ApiValidationStatus.NO_RESULT, jobId, false));
        }
    }

    /**
     * Called by Spring before the bean is used, supplying the publisher that remove needs.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public ApiImportResult getImportResult(long jobId) {
        // Delegates the lookup by job id to ImportScenarioService.
        return  importScenarioService.getResult(jobId);
    }

    public ApiImportResult getExportResult(long jobId) {
        // Export results are also returned as ApiImportResult, as ExportScenarioService.getResult
        // supplies them.
        return  exportScenarioService.getResult(jobId);
    }
}
