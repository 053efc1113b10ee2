/*
 * Runs coordinate autofill for batches of locations as tracked, stoppable background processes. A
 * caller first registers a request with prepareAutofillLocationsAsync, which stores a pending
 * ApiProcess keyed by that request object. executeAutofillLocationsAsync then resolves each
 * location on a fixed pool of ten threads, saves the points found through one compound command and
 * unregisters the process. terminateProcessById may run in between: it marks the process as
 * stopped and records who stopped it, and both the worker tasks and the execute step check that
 * record.
 */
package com.garlania.service.business.gis.geo_search;

import com.garlania.data.DateUtils;
import com.garlania.data.auth.User;
import com.garlania.data.basic.location.Location;
import com.garlania.data.util.Pair;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.api.process.ApiProcessState;
import com.garlania.service.api.process.ApiProcessType;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.gis.search.GisPoint;
import com.garlania.service.business.processes.AWaitingStatusProcessStorage;
import com.garlania.service.business.processes.IAdministrationProcesses;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ALXLocationManager extends AWaitingStatusProcessStorage implements IAdministrationProcesses {

    public static final int THREAD_NUMBER = 10;
    public static final int UNSUCCESSFUL_LOCATIONS_TO_LOG = 10;

    private final ALXLocationProvider alxLocationProvider;
    private final PersistableManager persistableManager;
    private final CommonManager commonManager;
    /**
     * Keyed by the request object itself. The request class declares no equals or hashCode, so
     * execute must receive the same instance that prepare stored.
     */
    private final ConcurrentHashMap<AutofillExecutionRequest, ApiProcess> processes;
    /**
     * Processes stopped through terminateProcessById; worker tasks and execute test membership in
     * this list.
     */
    private final List<ApiProcess> terminatedProcesses;
    /**
     * Display name of whoever stopped each request; it is empty for the desktop user.
     */
    private final Map<AutofillExecutionRequest, String> requestTerminateInitiators;

    private final ExecutorService loadExecutor;
    private final AtomicLong idCounter = new AtomicLong(0);

    public ALXLocationManager(ALXLocationProvider alxLocationProvider, PersistableManager persistableManager, CommonManager commonManager) {
        this.alxLocationProvider = alxLocationProvider;
        this.persistableManager = persistableManager;
        this.commonManager = commonManager;
        this.processes = new ConcurrentHashMap<>();
        this.terminatedProcesses = new ArrayList<>();
        this.requestTerminateInitiators = new HashMap<>();
        this.loadExecutor = Executors.newFixedThreadPool(THREAD_NUMBER);
    }

    public void prepareAutofillLocationsAsync(final AutofillExecutionRequest request) {
        log.info("--- autofill async prepared ---");
        // The process starts in the pending step, which lets terminateProcessById drop it from the
        // map before execution begins.
        processes.put(request, createProcess(request));
    }

    @Transactional
    public AutofillExecutionResponse executeAutofillLocationsAsync(final AutofillExecutionRequest request) {
        LinkedHashMap<Location, GisPoint> autofilled = new LinkedHashMap<>();
        // A null here means the request was never prepared or was stopped while still pending, and
        // the result is reported as terminated.
        ApiProcess process = processes.get(request);
        boolean isError = false;
        boolean isTerminated = false;
        if (process != null) {
            ConcurrentLinkedQueue<Future<Pair<Location, GisPoint>>> loadQueue = new ConcurrentLinkedQueue<>();
            process.setStep(AutofillProcessStep.AUTOFILL_PROCESSING.name());
            log.info("--- started async autofill ---");
            for (Location location : request.getLocations()) {
                // One task is submitted per location. A task that starts after termination returns
                // null instead of querying, and such results are skipped below.
                loadQueue.add(loadExecutor.submit(() -> {
                    if (terminatedProcesses.contains(process)) {
                        return null;
                    }
                    return new Pair<>(location, alxLocationProvider.getLocationCoordinates(location));
                }));
            }
            try {
                // Futures are drained in submission order, so the LinkedHashMap keeps the order of
                // request.getLocations(). A location the provider could not resolve is stored with
                // a null point.
                while (!loadQueue.isEmpty()) {
                    Future<Pair<Location, GisPoint>> future = loadQueue.poll();
                    Pair<Location, GisPoint> pair = future.get();
                    if (pair != null) {
                        autofilled.put(pair.getFirst(), pair.getSecond());
                    }
                }
            } catch (Exception exception) {
                isError = true;
                loadQueue.forEach(t -> t.cancel(true));
                log.error("--- async autofill error ---", exception);
            }

            // Termination is checked only after draining, so a stopped process still returns
            // whatever was collected.
            if (terminatedProcesses.contains(process)) {
                isTerminated = true;
                log.warn(getTerminateLogMessage(requestTerminateInitiators.get(request)));
            }
        } else {
            isTerminated = true;
            log.warn(getTerminateLogMessage(requestTerminateInitiators.get(request)));
        }
        AutofillExecutionResponse response = AutofillExecutionResponse.builder()
                .gisPoints(autofilled)
                .request(request)
                .isError(isError)
                .isTerminated(isTerminated)
                .terminator(isTerminated ? requestTerminateInitiators.get(request) : null)
                .build();
        // Saving also runs for processes that errored or were terminated, so partial results are
        // written.
        if (process != null) {
            List<Map.Entry<Location, GisPoint>> unsuccessful = autofilled.entrySet().stream().filter(e -> e.getValue() == null).toList();
            if (!unsuccessful.isEmpty()) {
                log.warn("--- The coordinated of the following locations could not be found: ---");
                int i;
                // At most ten unresolved locations are listed by name; with 14, ten are printed
                // and the rest appear as "and 4 more".
                for (i = 0; i < unsuccessful.size() && i < UNSUCCESSFUL_LOCATIONS_TO_LOG; i++) {
                    log.warn(String.format("\t%s", unsuccessful.get(i).getKey().toString()));
                }
                if (i < unsuccessful.size()) {
                    log.warn(String.format("\tand %d more...", unsuccessful.size() - i));
                }
            }
            log.info(String.format("--- saving async autofill result [%d/%d] ---", autofilled.values().stream().filter(Objects::nonNull).count(), request.getLocations().size()));
            process.setStep(AutofillProcessStep.AUTOFILL_SAVING.name());
            processAutofillLocationsResponse(response);
            log.info("--- completed async autofill ---");
            // Once removed, the process no longer appears in getProcesses or
            // getProcessesByProjectId.
            processes.remove(request);
        }

        return response;
    }

    public void terminateProcessById(final User user, final String id) {
        ApiProcess process = processes.values().stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
        AutofillExecutionRequest request = processes.keySet().stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
        if ((process != null) && (request != null)) {
            // Only a pending process is removed at once. A running one stays listed until execute
            // finishes, and its remaining tasks skip their queries once they see it in the
            // terminated list.
            if (process.getStep().equals(AutofillProcessStep.AUTOFILL_PENDING.name())) {
                processes.remove(request);
            }
            process.setState(ApiProcessState.WAITING);
            terminatedProcesses.add(process);
            requestTerminateInitiators.put(request, getAutofillTerminateUserName(user));
        }
    }

    /**
     * Ids come from a per-instance counter that starts at 1, so they are unique only within this
     * manager's lifetime.
     */
    public String getAutofillRequestId() {
        return String.valueOf(idCounter.incrementAndGet());
    }

    private void processAutofillLocationsResponse(final AutofillExecutionResponse response) {
        AutofillExecutionRequest request = response.getRequest();
        CompoundCommand autofillCommand = new CompoundCommand();
        for (Map.Entry<Location, GisPoint> entry : response.getGisPoints().entrySet()) {
            GisPoint gisPoint = entry.getValue();
            if (gisPoint != null) {
                Location location = entry.getKey();
                // The stored entity's coordinates are copied onto the request's location object
                // before the set commands are built. The commands therefore get the persisted
                // values rather than the ones the request carried.
                Location upToDateLocation = persistableManager.getPersistable(location.getClass(), location.getId());
                location.setLatitude(upToDateLocation.getLatitude());
                location.setLongitude(upToDateLocation.getLongitude());
                ICommand setLatitudeCommand = persistableManager.createSetCommand(request.getCommandUUID(), request.getTableId(), request.getScenario(),
                        location, "latitude", gisPoint.getLatitude(), request.getLocalizedMessages());
                ICommand setLongitudeCommand = persistableManager.createSetCommand(request.getCommandUUID(), request.getTableId(), request.getScenario(),
                        location, "longitude", gisPoint.getLongitude(), request.getLocalizedMessages());
                autofillCommand.addCommand(setLatitudeCommand);
                autofillCommand.addCommand(setLongitudeCommand);
            }
        }
        // All latitude and longitude updates run as one command under the requesting user's name,
        // and nothing runs when no point was found.
        if (!autofillCommand.isEmpty()) {
            commonManager.execute(autofillCommand, request.getRequestedUsername());
        }
    }

    private ApiProcess createProcess(final AutofillExecutionRequest request) {
        return ApiProcess.builder()
                .type(ApiProcessType.LOCATIONS_AUTOFILLING)
                .state(ApiProcessState.RUNNING)
                .id(request.getId())
                .username(request.getRequestedUsername())
                .projectId(request.getProjectId())
                .scenarioId(request.getScenario().getId())
                .name(request.getScenario().getName())
                .step(AutofillProcessStep.AUTOFILL_PENDING.name())
                .creationDateTime(DateUtils.LocalDateTimeToOffsetDateTime(request.getCreationDateTime(), ZoneOffset.UTC))
                .build();
    }

    private String getAutofillTerminateUserName(final User user) {
        String terminator;
        // The desktop user gets an empty name, which makes getTerminateLogMessage leave out the
        // "by" part.
        if (user.getUsername().equals("desktop")) {
            terminator = "";
        } else {
            terminator = String.format("%s %s", user.getFirstName(), user.getLastName());
            // When both first and last name are empty, the format yields a single space, and the
            // username is used instead.
            if (terminator.equals(" ")) {
                terminator = user.getUsername();
            }
        }
        return terminator;
    }

    private String getTerminateLogMessage(final String username) {
        return String.format("--- terminated async autofill%s ---", username.isEmpty() ? username : " by " + username);
    }

    @Override
    public List<ApiProcess> getProcesses() {
        return processes.values().stream().toList();
    }

    @Override
    public Boolean isEnableToStop(String step) {
        // Every step can be stopped.
        return true;
    }

    @Override
    public List<ApiProcess> getProcessesByProjectId(final long projectId) {
        return processes.values().stream().filter(p -> p.projectId == projectId).toList();
    }
}
