/*
 * Serves five last mile optimization tables, chosen by the table type string: "orders",
 * "milk-runs-update", "scheduled-orders-update", "milk-runs" and "scheduled-orders". Orders come
 * from the running configuration through lastMileOptimizationManager; milk-run and shipment rows
 * come from the nodes of the run's result and render as empty tables until a result exists. Row
 * selection is stored on the running configuration, as exclusion-hash collections for orders and
 * the two update tables and as a single selected hash for milk runs. Changes to the exclusion
 * collections go through compound add/remove commands tagged with a table change model. The
 * generate and export methods reuse the same row builders to push non-excluded rows into the
 * scenario or to write the result tables as workbook bytes.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationHashId;
import com.garlania.data.experiment.lmo.LastMileOptimizationMilkRunHash;
import com.garlania.data.experiment.lmo.LastMileOptimizationOrderHash;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationScheduledOrderHash;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiCheckUncheckResponse;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.charts.ApiChartMetadata;
import com.garlania.service.api.charts.ApiChartType;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.charts.grouping.AggregationType;
import com.garlania.service.api.charts.grouping.ApiIdValueObject;
import com.garlania.service.api.experiment.last_mile_optimization.ApiLastMileOptimizationInvalidRowsCountResponse;
import com.garlania.service.api.experiment.last_mile_optimization.ApiMilkRunsGenerateRequest;
import com.garlania.service.api.experiment.last_mile_optimization.ApiOrdersData;
import com.garlania.service.api.experiment.last_mile_optimization.ApiShipmentGenerateRequest;
import com.garlania.service.api.table.Aggregation;
import com.garlania.service.api.table.ApiTableCollapseGroupRequest;
import com.garlania.service.api.table.ApiTablePreferencesResponse;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.import_export.chart_page.LastMileOptimizationResultsExcelWriter;
import com.garlania.service.business.milk_runs.ALastMileOptimizationEntity;
import com.garlania.service.business.milk_runs.MilkRunTableBaseRow;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.MilkRunUpdateTableRow;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.OrderTableRow;
import com.garlania.service.business.milk_runs.ShipmentTableBaseRow;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.milk_runs.ShipmentUpdateTableRow;
import com.garlania.service.business.milk_runs.Status;
import com.garlania.service.business.table_info.TableRequestData;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.notifications.NotificationService;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements the ATableDataService hooks for all five tables by comparing
 * requestData.getTableType() against fixed strings. Most hooks return null or do nothing for a
 * type they don't handle. Each table type string must match the tableId used in the change models
 * here, or check, uncheck and data requests will name different tables.
 */
@Service
@Slf4j
public class LastMileOptimizationService extends ATableDataService {

    /**
     * Builds order, milk-run and shipment rows, and receives the filtered rows in generateMilkRuns
     * and generateShipments.
     */
    private final LastMileOptimizationManager lastMileOptimizationManager;
    /**
     * Used only to look up the running configuration by id in getLastMileOptimizationData.
     */
    private final ExperimentManager experimentManager;
    /**
     * Used only to look up the run by running configuration id in getLastMileOptimizationRun.
     */
    private final RunManager runManager;
    /**
     * Never queried here directly; it is only handed to each add or remove command built by the
     * include and exclude helpers.
     */
    private final EntityManager entityManager;
    private final CommonManager commonManager;
    /**
     * Notified only when the single milk-run selection is set or cleared.
     */
    private final NotificationService notificationService;
    /**
     * Consulted only in getOrdersData, to choose an orders limit.
     */
    private final BusinessConfiguration businessConfiguration;

    /**
     * messageSource and groupingTableService go to the base class; messageSource is later read
     * here to build LocalizedMessages for metadata and exports.
     */
    public LastMileOptimizationService(IAlxMessageSource messageSource, GroupingTableService groupingTableService, LastMileOptimizationManager lastMileOptimizationManager, ExperimentManager experimentManager, RunManager runManager, EntityManager entityManager, CommonManager commonManager, NotificationService notificationService, BusinessConfiguration businessConfiguration) {
        super(messageSource, groupingTableService);
        this.lastMileOptimizationManager = lastMileOptimizationManager;
        this.experimentManager = experimentManager;
        this.runManager = runManager;
        this.entityManager = entityManager;
        this.commonManager = commonManager;
        this.notificationService = notificationService;
        this.businessConfiguration = businessConfiguration;
    }

    /**
     * Loads the running configuration and throws a conflict ManagerException when it is not a
     * LastMileOptimizationData. The check runs before the cast, so callers get a conflict error
     * instead of a ClassCastException.
     */
    private LastMileOptimizationData getLastMileOptimizationData(@NotNull Long rcId) {
        IExperimentData rc = experimentManager.getRC(rcId);
        ManagerException.throwConflictIf(!(rc instanceof LastMileOptimizationData), "Running configuration with id %d is not a last mile optimization.", rcId);
        return (LastMileOptimizationData) rc;
    }

    /**
     * Same guard for the run found by running configuration id: any run that is not a
     * LastMileOptimizationRun is rejected with a conflict error before the cast.
     */
    private LastMileOptimizationRun getLastMileOptimizationRun(@NotNull Long rcId) {
        IExperimentRun<?> run = runManager.getRunByRcId(rcId);
        ManagerException.throwConflictIf(!(run instanceof LastMileOptimizationRun), "Run with rcId %d is not a last mile optimization run.", rcId);
        return (LastMileOptimizationRun) run;
    }


    /**
     * Adds order hashes to the configuration's excludedOrderHashes. A hash already excluded is
     * skipped, and each remaining id becomes one AddToCollectionCommand; all of them are run
     * together as a single compound command. Example: with {a} already excluded and idsToExclude
     * [a, b, c], only commands for b and c are built. If idsToExclude is empty, an empty compound
     * is still executed.
     */
    private ApiCheckUncheckResponse excludeOrders(@NotNull Long rcId, @NotNull List<String> idsToExclude, @NotNull List<String> allIds, String requestedUsername) {
        LastMileOptimizationData lastMileOptimizationRc = getLastMileOptimizationData(rcId);
        List<LastMileOptimizationOrderHash> excludedOrderHashes = lastMileOptimizationRc.getExcludedOrderHashes();
        // Snapshot of the current exclusions, taken before any command runs, so the filter below
        // only checks against what was stored at entry.
        Set<String> excludedHashes = excludedOrderHashes.stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        // One change model, naming the "orders" table of this scenario, is attached to every
        // sub-command so that listeners of that table hear about the change.
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("orders")
                .type("table-data")
                .build();
        idsToExclude
                .stream()
                .filter(id -> !excludedHashes.contains(id))
                .forEach(id -> {
                    // The new hash entity's composite id pairs the row hash with the configuration
                    // id, and it points back to the configuration through rc.
                    AddToCollectionCommand<LastMileOptimizationOrderHash> addCommand = new AddToCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedOrderHashes",
                            LastMileOptimizationOrderHash
                                    .builder()
                                    .id(LastMileOptimizationHashId
                                            .builder()
                                            .hash(id)
                                            .rcId(lastMileOptimizationRc.getId())
                                            .build())
                                    .rc(lastMileOptimizationRc)
                                    .build());
                    addCommand.addChangeModel(changeModel);
                    addCommand.setNeedToSendChangeModelOnceWhileExecution();
                    command.addCommand(addCommand);
                });
        // Every add is executed under the requesting user's name; the allChecked flag is computed
        // only afterwards, so it reads the exclusions as they stand after execution.
        commonManager.execute(command, requestedUsername);
        // allChecked is true when none of allIds, meaning every visible row id, is in the
        // exclusion list; see areAllOrdersSelected.
        return ApiCheckUncheckResponse.builder().allChecked(areAllOrdersSelected(rc, allIds)).build();
    }

    /**
     * Same algorithm as excludeOrders, applied to the "milk-runs-update" table and its
     * excludedMilkRunsUpdateHashes collection. Ids already excluded are skipped, and the rest are
     * added in one compound command run under requestedUsername.
     */
    private ApiCheckUncheckResponse excludeMilkRunsUpdate(@NotNull Long rcId, @NotNull List<String> idsToExclude, @NotNull List<String> allIds, String requestedUsername) {
        LastMileOptimizationData lastMileOptimizationRc = getLastMileOptimizationData(rcId);
        List<LastMileOptimizationMilkRunHash> excludedMilkRunsHashes = lastMileOptimizationRc.getExcludedMilkRunsUpdateHashes();
        Set<String> excludedHashes = excludedMilkRunsHashes.stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        // The tableId here must equal the "milk-runs-update" table type string so that the change
        // notification names the table the user edited.
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("milk-runs-update")
                .type("table-data")
                .build();
        idsToExclude
                .stream()
                .filter(id -> !excludedHashes.contains(id))
                .forEach(id -> {
                    AddToCollectionCommand<LastMileOptimizationMilkRunHash> addCommand = new AddToCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedMilkRunsUpdateHashes",
                            LastMileOptimizationMilkRunHash
                                    .builder()
                                    .id(LastMileOptimizationHashId
                                            .builder()
                                            .hash(id)
                                            .rcId(lastMileOptimizationRc.getId())
                                            .build())
                                    .rc(lastMileOptimizationRc)
                                    .build());
                    addCommand.addChangeModel(changeModel);
                    addCommand.setNeedToSendChangeModelOnceWhileExecution();
                    command.addCommand(addCommand);
                });
        commonManager.execute(command, requestedUsername);
        // Recomputes allChecked over allIds against the milk-runs-update exclusions after the
        // commands have run.
        return ApiCheckUncheckResponse.builder().allChecked(areAllMilkRunsSelected(rc, allIds)).build();
    }

    /**
     * Same algorithm as excludeOrders for the "scheduled-orders-update" table, adding to
     * excludedScheduledOrdersUpdateHashes only the ids that are not yet excluded.
     */
    private ApiCheckUncheckResponse excludeScheduledOrdersUpdate(@NotNull Long rcId, @NotNull List<String> idsToExclude, @NotNull List<String> allIds, String requestedUsername) {
        LastMileOptimizationData lastMileOptimizationRc = getLastMileOptimizationData(rcId);
        List<LastMileOptimizationScheduledOrderHash> excludedScheduledOrdersHashes = lastMileOptimizationRc.getExcludedScheduledOrdersUpdateHashes();
        Set<String> excludedHashes = excludedScheduledOrdersHashes.stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("scheduled-orders-update")
                .type("table-data")
                .build();
        idsToExclude
                .stream()
                .filter(id -> !excludedHashes.contains(id))
                .forEach(id -> {
                    AddToCollectionCommand<LastMileOptimizationScheduledOrderHash> addCommand = new AddToCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedScheduledOrdersUpdateHashes",
                            LastMileOptimizationScheduledOrderHash
                                    .builder()
                                    .id(LastMileOptimizationHashId
                                            .builder()
                                            .hash(id)
                                            .rcId(lastMileOptimizationRc.getId())
                                            .build())
                                    .rc(lastMileOptimizationRc)
                                    .build());
                    addCommand.addChangeModel(changeModel);
                    addCommand.setNeedToSendChangeModelOnceWhileExecution();
                    command.addCommand(addCommand);
                });
        commonManager.execute(command, requestedUsername);
        // allChecked is computed after execution from the scheduled-orders-update exclusions.
        return ApiCheckUncheckResponse.builder().allChecked(areAllScheduledOrdersSelected(rc, allIds)).build();
    }

    /**
     * The inverse of excludeOrders: it walks the stored exclusion list and removes each entry
     * whose hash is in idsToInclude. Ids that are not currently excluded produce no command.
     * Example: with {a, b} excluded and idsToInclude [b, z], only b's entry is removed and z is
     * ignored.
     */
    private ApiCheckUncheckResponse includeOrders(@NotNull Long rcId, @NotNull List<String> idsToInclude, @NotNull List<String> allIds, String requestedUsername) {
        // A set is used because the lookup runs once for every stored exclusion entry.
        HashSet<String> idsSet = new HashSet<>(idsToInclude);
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("orders")
                .type("table-data")
                .build();
        rc.getExcludedOrderHashes()
                .stream()
                .filter(h -> idsSet.contains(h.getId().getHash()))
                .forEach(h -> {
                    // The stored entity h itself is given to the remove command, rather than a new
                    // entity built from the id.
                    RemoveFromCollectionCommand<LastMileOptimizationOrderHash> removeCommand = new RemoveFromCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedOrderHashes",
                            h);
                    removeCommand.addChangeModel(changeModel);
                    removeCommand.setNeedToSendChangeModelOnceWhileExecution();
                    command.addCommand(removeCommand);
                });
        // All removals run as one compound command under requestedUsername before allChecked is
        // evaluated.
        commonManager.execute(command, requestedUsername);
        return ApiCheckUncheckResponse.builder().allChecked(areAllOrdersSelected(rc, allIds)).build();
    }

    /**
     * The "milk-runs" table allows one selection: checking a row stores its id as the selected
     * hash and replaces any earlier one. The value is set directly on the configuration, not
     * through a command. Paths and facility notifications then go out for the scenario. allChecked
     * is always false because this table has no check-all path.
     */
    private ApiCheckUncheckResponse includeMilkRuns(@NotNull Long rcId, @NotNull String id, String username) {
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        rc.setSelectedMilkRunHash(id);
        notificationService.sendPathsNotificationMessage(rc.getScenarioId(), username);
        notificationService.sendFacilityNotificationMessage(rc.getScenarioId(), username);
        return ApiCheckUncheckResponse.builder().allChecked(false).build();
    }

    /**
     * Clears the single milk-run selection whichever row was unchecked, then sends the same two
     * scenario notifications as includeMilkRuns.
     */
    private ApiCheckUncheckResponse excludeMilkRuns(@NotNull Long rcId, String username) {
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        rc.setSelectedMilkRunHash(null);
        notificationService.sendPathsNotificationMessage(rc.getScenarioId(), username);
        notificationService.sendFacilityNotificationMessage(rc.getScenarioId(), username);
        return ApiCheckUncheckResponse.builder().allChecked(false).build();
    }

    /**
     * Removes milk-runs-update exclusions whose hashes are in idsToInclude, one
     * RemoveFromCollectionCommand per matching stored entry, all run as one compound command.
     */
    private ApiCheckUncheckResponse includeMilkRunsUpdate(@NotNull Long rcId, @NotNull List<String> idsToInclude, @NotNull List<String> allIds, String requestedUsername) {
        HashSet<String> idsSet = new HashSet<>(idsToInclude);
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("milk-runs-update")
                .type("table-data")
                .build();
        rc.getExcludedMilkRunsUpdateHashes()
                .stream()
                .filter(h -> idsSet.contains(h.getId().getHash()))
                .forEach(h -> {
                    RemoveFromCollectionCommand<LastMileOptimizationMilkRunHash> removeCommand = new RemoveFromCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedMilkRunsUpdateHashes",
                            h);
                    removeCommand.setNeedToSendChangeModelOnceWhileExecution();
                    removeCommand.addChangeModel(changeModel);
                    command.addCommand(removeCommand);
                });
        commonManager.execute(command, requestedUsername);
        // allChecked is recomputed after the removals from the milk-runs-update exclusions.
        return ApiCheckUncheckResponse.builder().allChecked(areAllMilkRunsSelected(rc, allIds)).build();
    }

    /**
     * Removes scheduled-orders-update exclusions whose hashes are in idsToInclude; requested ids
     * that are not currently excluded are ignored.
     */
    private ApiCheckUncheckResponse includeScheduledOrdersUpdate(@NotNull Long rcId, @NotNull List<String> idsToInclude, @NotNull List<String> allIds, String requestedUsername) {
        HashSet<String> idsSet = new HashSet<>(idsToInclude);
        CompoundCommand command = new CompoundCommand();
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        Scenario scenario = rc.getScenario();
        ChangeModel changeModel = ChangeModel
                .builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId("scheduled-orders-update")
                .type("table-data")
                .build();
        rc.getExcludedScheduledOrdersUpdateHashes()
                .stream()
                .filter(h -> idsSet.contains(h.getId().getHash()))
                .forEach(h -> {
                    RemoveFromCollectionCommand<LastMileOptimizationScheduledOrderHash> removeCommand = new RemoveFromCollectionCommand<>(
                            entityManager,
                            rc,
                            "excludedScheduledOrdersUpdateHashes",
                            h);
                    removeCommand.addChangeModel(changeModel);
                    removeCommand.setNeedToSendChangeModelOnceWhileExecution();
                    command.addCommand(removeCommand);
                });
        commonManager.execute(command, requestedUsername);
        // allChecked reflects the scheduled-orders-update exclusions after execution.
        return ApiCheckUncheckResponse.builder().allChecked(areAllScheduledOrdersSelected(rc, allIds)).build();
    }


    /**
     * Turns a stored grouping template into the preferences response. A null template gives an
     * empty response, and a null group list or aggregation map is skipped. AggregationType.valueOf
     * throws IllegalArgumentException if a stored aggregation value is not one of that enum's
     * constant names.
     */
    private ApiTablePreferencesResponse getPreferences(GroupingTemplate groupingTemplate) {
        ApiTablePreferencesResponse response = new ApiTablePreferencesResponse();
        if (null == groupingTemplate) {
            return response;
        }
        if (null != groupingTemplate.getGroupIdList()) {
            response.groupIdList.addAll(groupingTemplate
                    .getGroupIdList()
                    .stream()
                    .map(i -> new ApiIdNameObject(i.getId(), i.getName()))
                    .toList());
        }
        if (null != groupingTemplate.getAggregations()) {
            response.aggregation.propertiesList.addAll(groupingTemplate
                    .getAggregations()
                    .stream()
                    .map(a -> new Aggregation.AggregationValue(a.getKey(), AggregationType.valueOf(a.getValue())))
                    .toList());
        }

        return response;
    }

    /**
     * True when no id in ids is an excluded order hash. Example: ids [a, b] with {b} excluded
     * gives false, and with {c} excluded gives true. An empty ids list always gives true, because
     * noneMatch on an empty stream is true.
     */
    private Boolean areAllOrdersSelected(LastMileOptimizationData rc, List<String> ids) {
        Set<String> excludedIds = rc.getExcludedOrderHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        return ids.stream().noneMatch(excludedIds::contains);
    }

    /**
     * Same test against the milk-runs-update exclusions; an empty list yields true.
     */
    private Boolean areAllMilkRunsSelected(LastMileOptimizationData rc, List<String> ids) {
        Set<String> excludedIds = rc.getExcludedMilkRunsUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        return ids.stream().noneMatch(excludedIds::contains);
    }

    /**
     * Same test against the scheduled-orders-update exclusions; an empty list yields true.
     */
    private Boolean areAllScheduledOrdersSelected(LastMileOptimizationData rc, List<String> ids) {
        Set<String> excludedIds = rc.getExcludedScheduledOrdersUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        return ids.stream().noneMatch(excludedIds::contains);
    }

    /**
     * Collects the row ids of the whole orders table by re-running orders() with skip 0 and take
     * Integer.MAX_VALUE. The request's own filters, such as showInvalidRows, still apply, so "all"
     * means all rows the user's current view would include, not just the current page.
     */
    private List<String> ordersIds(@NotNull TableRequestData<ApiTablePropertiesRequest> requestData) {
        ApiTableChartData orders = orders(requestData.toBuilder().skip(0).take(Integer.MAX_VALUE).build());
        return orders.entityList.stream().map(r -> r.id).toList();
    }

    private List<String> milkRunsIds(@NotNull TableRequestData<ApiTablePropertiesRequest> requestData) {
        // Row ids come from the milk-runs context, meaning MilkRunTableRow rows with that table's
        // grouping settings, over every row passed by the request's filters.
        ApiTableChartData milkRuns = milkRuns(requestData.toBuilder().skip(0).take(Integer.MAX_VALUE).build(), getMilkRunGetContextFunction());
        return milkRuns.entityList.stream().map(r -> r.id).toList();
    }

    private List<String> shipmentsIds(@NotNull TableRequestData<ApiTablePropertiesRequest> requestData) {
        // Row ids come from the scheduled-orders context (ShipmentTableRow) over all rows, with no
        // paging limit.
        ApiTableChartData shipments = shipments(requestData.toBuilder().skip(0).take(Integer.MAX_VALUE).build(), getShipmentGetContextFunction());
        return shipments.entityList.stream().map(r -> r.id).toList();
    }

    /**
     * Counts orders for the summary. Invalid orders are counted only as invalid and skipped before
     * the exclusion check, so they never appear in ordersTotal or selectedOrdersTotal. Example: 5
     * orders, 1 invalid, and 1 valid order excluded give ordersTotal 4, invalidOrdersTotal 1 and
     * selectedOrdersTotal 3.
     */
    public ApiOrdersData getOrdersData(@NotNull Long rcId) {
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        List<Order> orders = lastMileOptimizationManager.orders(rc, LocaleContextHolder.getLocale());
        Set<String> excludedOrdersHashesIds = rc.getExcludedOrderHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        int ordersTotal = 0;
        int invalidOrdersTotal = 0;
        int selectedOrdersTotal = 0;
        for (Order order : orders) {
            if (Status.INVALID == order.getStatus()) {
                invalidOrdersTotal++;
                continue;
            }
            ordersTotal++;
            if (!excludedOrdersHashesIds.contains(order.getHash())) {
                selectedOrdersTotal++;
            }
        }
        ApiOrdersData.ApiOrdersDataBuilder ordersDataBuilder = ApiOrdersData.builder()
                .ordersTotal(ordersTotal)
                .invalidOrdersTotal(invalidOrdersTotal)
                .selectedOrdersTotal(selectedOrdersTotal);
        // The limit depends on configuration: 20 for PLE and 150 for sandbox. Otherwise
        // ordersLimit is never set and keeps whatever the builder leaves by default.
        if (businessConfiguration.isPLE()) {
            ordersDataBuilder.ordersLimit(20);
        } else if (businessConfiguration.isSandbox()) {
            ordersDataBuilder.ordersLimit(150);
        }
        return ordersDataBuilder.build();
    }

    /**
     * Builds the orders table. It first prunes exclusions whose orders no longer exist, then drops
     * invalid rows unless the request asks to show them, and hands the rows to the base getData
     * with the orders grouping template and the check and invalid predicates.
     */
    private ApiTableChartData orders(@NotNull TableRequestData<ApiTablePropertiesRequest> requestData) {
        Long rcId = requestData.getRcId();
        LastMileOptimizationData lastMileOptimizationRc = getLastMileOptimizationData(requestData.getRcId());
        TableRowsWithIds<OrderTableRow> ordersTableRowsWithIds = getOrderTableRowsWithIdsFixingInconsistencies(lastMileOptimizationRc);
        ApiTablePropertiesRequest request = requestData.getData();
        boolean showInvalidRows = request.isShowInvalidRows();
        List<OrderTableRow> orderTableRows = ordersTableRowsWithIds
                .orders()
                .stream()
                .filter(o -> showInvalidRows || Status.INVALID != o.getStatus())
                .toList();
        // Lookup by hash used by getData. Collectors.toMap throws IllegalStateException if two
        // visible rows share a hash.
        Map<String, OrderTableRow> orderTableRowIdToOrderMap = orderTableRows
                .stream()
                .map(o -> Map.entry(o.getHash(), o))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Read after the pruning above, so the checked predicate sees only exclusions that still
        // match an existing order.
        Set<String> excludedHashes = lastMileOptimizationRc.getExcludedOrderHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        // Rows are grouped only when both the stored orders flag and the request's group mode are
        // on.
        boolean makeGroups = lastMileOptimizationRc.getOrdersGrouped() && request.isGroupModeEnabled();
        // setOrdersGroupingTemplate is passed so that template changes made inside getData are
        // written back onto the configuration. A row counts as checked when its hash is not
        // excluded, and as invalid when its status is INVALID.
        return getData(request,
                requestData.getSkip(),
                requestData.getTake(),
                lastMileOptimizationRc.getOrdersGroupingTemplate(),
                makeGroups,
                rcId,
                orderTableRows,
                OrderTableRow.class,
                lastMileOptimizationRc::setOrdersGroupingTemplate,
                orderTableRowIdToOrderMap::get,
                r -> !excludedHashes.contains(r.getHash()),
                r -> r.getStatus() == Status.INVALID,
                false,
                requestData.getCollapseExpandEnabled());
    }

    /**
     * Per-table settings that let the generic milkRuns and shipments methods serve both the result
     * tables and the update tables: the row class, the stored grouping flag and template, a writer
     * for template changes, the checked predicate, and an infoTable flag that only milkRuns passes
     * on to the manager.
     */
    record TableContext<T extends ALastMileOptimizationEntity>(Class<T> clazz,
                                                               boolean grouped,
                                                               GroupingTemplate groupingTemplate,
                                                               @Nullable Consumer<GroupingTemplate> groupingTemplatePersistConsumer,
                                                               Function<T, Boolean> isCheckedFunction,
                                                               boolean infoTable) {
        public @Nullable Consumer<GroupingTemplate> groupingTemplatePersistConsumer() {
            return groupingTemplatePersistConsumer;
        }
    }

    /**
     * Context for the "milk-runs" result table. A row is checked only when its hash equals the
     * single selected hash; StringUtils.equals tolerates nulls, so with no selection no row with a
     * non-null hash is checked. infoTable is true.
     */
    private Function<LastMileOptimizationData, TableContext<MilkRunTableRow>> getMilkRunGetContextFunction() {
        return rc -> new TableContext<>(
                MilkRunTableRow.class,
                rc.getMilkRunsGrouped(),
                rc.getMilkRunsGroupingTemplate(),
                rc::setMilkRunsGroupingTemplate,
                o -> StringUtils.equals(rc.getSelectedMilkRunHash(), o.getHash()),
                true);
    }

    /**
     * Context for "milk-runs-update". The exclusion set is captured once, when the function is
     * applied to a configuration, so the predicate reflects the exclusions as they were at that
     * moment. A row counts as checked when its hash is not in that set.
     */
    private Function<LastMileOptimizationData, TableContext<MilkRunUpdateTableRow>> getMilkRunUpdateGetContextFunction() {
        return rc -> {
            Set<String> excludedHashes = rc.getExcludedMilkRunsUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
            return new TableContext<>(MilkRunUpdateTableRow.class,
                    rc.getMilkRunsUpdateGrouped(),
                    rc.getMilkRunsUpdateGroupingTemplate(),
                    rc::setMilkRunsUpdateGroupingTemplate,
                    o -> !excludedHashes.contains(o.getHash()),
                    false);
        };
    }

    /**
     * Context for the "scheduled-orders" result table. Its checked predicate always returns false,
     * and check or uncheck requests for this type return null.
     */
    private Function<LastMileOptimizationData, TableContext<ShipmentTableRow>> getShipmentGetContextFunction() {
        return rc -> new TableContext<>(ShipmentTableRow.class,
                rc.getScheduledOrdersGrouped(),
                rc.getScheduledOrdersGroupingTemplate(),
                rc::setScheduledOrdersGroupingTemplate,
                o -> false,
                true);
    }

    /**
     * Context for "scheduled-orders-update". It takes a snapshot of the scheduled-orders-update
     * exclusions, and a row counts as checked when its hash is not excluded.
     */
    private Function<LastMileOptimizationData, TableContext<ShipmentUpdateTableRow>> getShipmentUpdateGetContextFunction() {
        return rc -> {
            Set<String> excludedHashes = rc.getExcludedScheduledOrdersUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
            return new TableContext<>(ShipmentUpdateTableRow.class,
                    rc.getScheduledOrdersUpdateGrouped(),
                    rc.getScheduledOrdersUpdateGroupingTemplate(),
                    rc::setScheduledOrdersUpdateGroupingTemplate,
                    o -> !excludedHashes.contains(o.getHash()),
                    false);
        };
    }

    /**
     * Table response used before a run has a result: only the id (the running configuration id)
     * and the TABLE chart type are set.
     */
    private ApiTableChartData emptyTableChartData(@NotNull TableRequestData<ApiTablePropertiesRequest> requestData) {
        ApiTableChartData tableChartData = new ApiTableChartData();
        tableChartData.id = requestData.getRcId();
        tableChartData.type = ApiChartType.TABLE;
        return tableChartData;
    }

    /**
     * Builds either milk-run table from the run's result nodes, using the row class and flags in
     * the context. With no result it returns the empty table. Invalid rows are dropped unless
     * requested, then grouping, paging and checks are done by getRowsGroupedAndFiltered.
     */
    private <T extends MilkRunTableBaseRow> ApiTableChartData milkRuns(
            @NotNull TableRequestData<ApiTablePropertiesRequest> requestData,
            @NotNull Function<LastMileOptimizationData, TableContext<T>> getContextFunction) {
        Long rcId = requestData.getRcId();
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            return emptyTableChartData(requestData);
        }
        ApiTablePropertiesRequest request = requestData.getData();
        // The configuration is taken from the run here, not loaded by id, so the context reads the
        // settings attached to this run.
        LastMileOptimizationData lastMileOptimizationRc = run.getExperimentData();
        TableContext<T> context = getContextFunction.apply(lastMileOptimizationRc);
        boolean showInvalidRows = request.isShowInvalidRows();
        List<T> milkRunTableRows = lastMileOptimizationManager
                .getMilkRuns(getLastMileOptimizationRun(rcId).getResult().getNodes(),
                        context.clazz(),
                        LocaleContextHolder.getLocale(),
                        lastMileOptimizationRc,
                        context.infoTable())
                .stream()
                .filter(r -> showInvalidRows || Status.INVALID != r.getStatus())
                .toList();
        return getRowsGroupedAndFiltered(requestData, context, milkRunTableRows);
    }

    /**
     * Builds either shipment table. It passes the result's start time along with the nodes, so row
     * time values are relative to it. The context's infoTable flag is not used on this path.
     */
    private <T extends ShipmentTableBaseRow> ApiTableChartData shipments(
            @NotNull TableRequestData<ApiTablePropertiesRequest> requestData,
            @NotNull Function<LastMileOptimizationData, TableContext<T>> getContextFunction) {
        Long rcId = requestData.getRcId();
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            return emptyTableChartData(requestData);
        }
        ApiTablePropertiesRequest request = requestData.getData();
        LastMileOptimizationData lastMileOptimizationRc = run.getExperimentData();
        TableContext<T> context = getContextFunction.apply(lastMileOptimizationRc);
        boolean showInvalidRows = request.isShowInvalidRows();
        List<T> shipmentsRows = lastMileOptimizationManager
                .getShipments(result.getNodes(),
                        context.clazz(),
                        LocaleContextHolder.getLocale(),
                        result.getStartTime(),
                        lastMileOptimizationRc)
                .stream()
                .filter(r -> showInvalidRows || Status.INVALID != r.getStatus())
                .toList();
        return getRowsGroupedAndFiltered(requestData, context, shipmentsRows);
    }

    /**
     * Common tail of the milk-run and shipment tables. It indexes the rows by hash and calls the
     * base getData with the context's template, template writer and checked predicate. As with
     * orders, toMap throws IllegalStateException on duplicate row hashes.
     */
    private <T extends ALastMileOptimizationEntity> ApiTableChartData getRowsGroupedAndFiltered(
            @NotNull TableRequestData<ApiTablePropertiesRequest> requestData,
            TableContext<T> context,
            List<T> tableRows) {
        ApiTablePropertiesRequest request = requestData.getData();
        Map<String, T> tableRowIdToObjectMap = tableRows
                .stream()
                .map(m -> Map.entry(m.getHash(), m))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Grouping needs both the flag stored for this table and the request's group mode.
        boolean makeGroups = context.grouped() && request.isGroupModeEnabled();
        return getData(request,
                requestData.getSkip(),
                requestData.getTake(),
                context.groupingTemplate(),
                makeGroups,
                requestData.getRcId(),
                tableRows,
                context.clazz(),
                context.groupingTemplatePersistConsumer(),
                tableRowIdToObjectMap::get,
                r -> context.isCheckedFunction().apply(r),
                r -> r.getStatus() == Status.INVALID,
                false,
                requestData.getCollapseExpandEnabled());
    }

    /**
     * Copies the generated milk runs into the scenario. With no result it logs a warning and
     * returns without changes. It builds MilkRunTableRow rows with the locale passed in and drops
     * every row whose hash is excluded in the milk-runs-update table. The request's overwrite flag
     * and the command UUID are passed through to the manager.
     */
    @Transactional
    public void generateMilkRuns(@NotNull Long rcId, @NotNull ApiMilkRunsGenerateRequest request, Locale locale, String requestedUsername, String commandUUID) {
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            log.warn("Can't generate milk runs because the result is null.");
            return;
        }
        Set<String> excludedMilkRunsHashes = rc.getExcludedMilkRunsUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        // Uses the three-argument getMilkRuns overload, without the configuration, and re-reads
        // the result from the run; the excluded set was built from rc just above.
        lastMileOptimizationManager.addMilkRunsToScenario(lastMileOptimizationManager.getMilkRuns(run.getResult().getNodes(), MilkRunTableRow.class, locale)
                .stream()
                .filter(mr -> !excludedMilkRunsHashes.contains(mr.getHash()))
                .toList(), run.getScenario(), request.isOverwriteExistingValues(), locale, requestedUsername, commandUUID);
    }

    /**
     * Copies scheduled orders into the scenario as shipments. With no result it logs and returns.
     * Rows whose hashes are excluded in the scheduled-orders-update table are filtered out, and
     * the request's one-row-per-facility option is passed through.
     */
    @Transactional
    public void generateShipments(@NotNull Long rcId, @NotNull ApiShipmentGenerateRequest request, Locale locale, String requestedUsername, String commandUUID) {
        LastMileOptimizationData rc = getLastMileOptimizationData(rcId);
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            log.warn("Can't generate shipments because the result is null.");
            return;
        }
        Set<String> excludedScheduledOrdersHashes = rc.getExcludedScheduledOrdersUpdateHashes().stream().map(h -> h.getId().getHash()).collect(Collectors.toSet());
        // Passes null where other getShipments calls pass the configuration, and uses the locale
        // parameter instead of the request context locale.
        lastMileOptimizationManager.addShipmentsToScenario(lastMileOptimizationManager.getShipments(result.getNodes(), ShipmentTableRow.class, locale, result.getStartTime(), null)
                .stream()
                .filter(mr -> !excludedScheduledOrdersHashes.contains(mr.getHash()))
                .toList(), run.getScenario(), request.isOneRowPerFacility(), locale, requestedUsername, commandUUID);
    }

    /**
     * Returns the grouping preferences stored for the requested table, or null for an unknown
     * table type. A table with no saved template yields an empty response rather than null.
     */
    @Override
    public ApiTablePreferencesResponse preferences(TableRequestData<Void> requestData, String requestedUsername) {
        LastMileOptimizationData rc = getLastMileOptimizationData(requestData.getRcId());
        if ("orders".equals(requestData.getTableType())) {
            return getPreferences(rc.getOrdersGroupingTemplate());
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            return getPreferences(rc.getMilkRunsUpdateGroupingTemplate());
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            return getPreferences(rc.getScheduledOrdersUpdateGroupingTemplate());
        } else if ("milk-runs".equals(requestData.getTableType())) {
            return getPreferences(rc.getMilkRunsGroupingTemplate());
        } else if ("scheduled-orders".equals(requestData.getTableType())) {
            return getPreferences(rc.getScheduledOrdersGroupingTemplate());
        } else {
            return null;
        }
    }

    /**
     * Returns a resolver for named context arguments used when row classes build their metadata.
     * "rc" reloads the configuration on every lookup, "localizedMessages" uses the current
     * thread's locale, and any other name throws IllegalStateException.
     */
    private Function<String, Object> getContextArgsGetFunction(Long rcId) {
        return argName -> {
            Object contextValue = switch (argName) {
                case "rc" -> getLastMileOptimizationData(rcId);
                case "localizedMessages" -> new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
                default -> throw new IllegalStateException("Unexpected value: " + argName);
            };
            return contextValue;
        };
    }

    /**
     * Column metadata for each table. The orders table's name comes from a Messages constant, and
     * the other tables' names from i18n keys. The milk-runs-update branch uses the
     * getTableMetaData overload without the context-argument resolver. Unknown table types return
     * null.
     */
    @Override
    public ApiChartMetadata metaInformation(TableRequestData<Void> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            return getTableMetaData(String.valueOf(requestData.getRcId()), Messages.LastMileOptimization_OrdersPreviewTableName, OrderTableRow.class, getContextArgsGetFunction(requestData.getRcId()));
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            return getTableMetaData(String.valueOf(requestData.getRcId()), "i18n-StatisticsNames_MilkRuns", MilkRunUpdateTableRow.class);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            return getTableMetaData(String.valueOf(requestData.getRcId()), "i18n-StatisticsNames_ShipmentsLMO", ShipmentUpdateTableRow.class, getContextArgsGetFunction(requestData.getRcId()));
        } else if ("milk-runs".equals(requestData.getTableType())) {
            return getTableMetaData(String.valueOf(requestData.getRcId()), "i18n-StatisticsNames_MilkRuns", MilkRunTableRow.class, getContextArgsGetFunction(requestData.getRcId()));
        } else if ("scheduled-orders".equals(requestData.getTableType())) {
            return getTableMetaData(String.valueOf(requestData.getRcId()), "i18n-StatisticsNames_ShipmentsLMO", ShipmentTableRow.class, getContextArgsGetFunction(requestData.getRcId()));
        } else {
            return null;
        }
    }

    /**
     * Computes footer aggregates. When the request has aggregation parameters, it loads the table
     * data through the base data(...), gathers numeric values per requested key from non-technical
     * rows, and applies each key's aggregation. Example: values 2 and 4 give MEAN 3.0, SUM 6.0,
     * MIN 2.0, MAX 4.0 and COUNT 2. Without aggregation parameters it returns an empty list.
     */
    @Override
    public List<ApiIdValueObject> total(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        ApiTablePropertiesRequest request = requestData.getData();
        if (requestData.getData().containsAggregationParameters()) {
            ApiTableChartData data = data(requestData, requestedUsername);
            Aggregation aggregation = request.tableProperties.aggregation;
            Set<String> keys = aggregation.propertiesList.stream().map(p -> p.key).collect(Collectors.toSet());
            HashMap<String, List<Double>> keyToValues = new HashMap<>();
            // Technical rows and non-numeric values are skipped, so a key with no numeric values
            // never gets a list and is left out of the result entirely instead of being reported
            // as zero.
            data.entityList.stream()
                    .filter(r -> !r.technical)
                    .forEach(r -> r.propertiesList.stream()
                            .filter(p -> keys.contains(p.key) && p.value instanceof Number)
                            .forEach(p -> keyToValues.computeIfAbsent(p.key, k -> new ArrayList<>()).add(((Number) p.value).doubleValue())));
            return aggregation
                    .propertiesList
                    .stream()
                    .filter(p -> keyToValues.containsKey(p.key))
                    .map(p -> {
                        // Each list here holds at least one value, because lists are only created
                        // when a value is added, so the orElse(0D) fallbacks are not reached on
                        // this path.
                        List<Double> values = keyToValues.get(p.key);
                        String key = p.key;
                        // A switch expression over the enum without a default, so adding a new
                        // AggregationType constant stops compilation until it is handled here.
                        // COUNT yields an Integer, and the other cases yield doubles.
                        Number number = switch (p.value) {
                            case MEAN -> values.stream().mapToDouble(x -> x).average().orElse(0D);
                            case SUM -> values.stream().mapToDouble(x -> x).sum();
                            case MIN -> values.stream().mapToDouble(x -> x).min().orElse(0D);
                            case MAX -> values.stream().mapToDouble(x -> x).max().orElse(0D);
                            case COUNT -> values.size();
                        };
                        return new ApiIdValueObject(key, number);
                    })
                    .toList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Maps each table type to a key of row class and running configuration id; unknown types map
     * to null. Unlike the equals-based dispatchers, this switch on a String throws
     * NullPointerException when the table type is null.
     */
    @Override
    public TableKey tableKey(TableRequestData<ApiTablePropertiesRequest> requestData) {
        return switch (requestData.getTableType()) {
            case "orders" -> new TableKey(OrderTableRow.class, requestData.getRcId());
            case "milk-runs-update" ->
                    new TableKey(MilkRunUpdateTableRow.class, requestData.getRcId());
            case "scheduled-orders-update" ->
                    new TableKey(ShipmentUpdateTableRow.class, requestData.getRcId());
            case "milk-runs" ->
                    new TableKey(MilkRunTableRow.class, requestData.getRcId());
            case "scheduled-orders" ->
                    new TableKey(ShipmentTableRow.class, requestData.getRcId());
            default -> null;
        };
    }

    /**
     * Central data dispatch for the five tables. Both milk-run tables share milkRuns and both
     * shipment tables share shipments, and differ only in the context function. An unknown table
     * type returns null.
     */
    @Override
    @Transactional
    public ApiTableChartData dataImpl(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            return orders(requestData);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            return milkRuns(requestData, getMilkRunUpdateGetContextFunction());
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            return shipments(requestData, getShipmentUpdateGetContextFunction());
        } else if ("milk-runs".equals(requestData.getTableType())) {
            return milkRuns(requestData, getMilkRunGetContextFunction());
        } else if ("scheduled-orders".equals(requestData.getTableType())) {
            return shipments(requestData, getShipmentGetContextFunction());
        }
        return null;
    }

    /**
     * Stores the group-mode flag for the requested table directly on the configuration; an unknown
     * table type leaves everything unchanged.
     */
    @Override
    @Transactional
    public void setGroupMode(TableRequestData<Void> requestData, String requestedUsername) {
        LastMileOptimizationData lastMileOptimizationRc = getLastMileOptimizationData(requestData.getRcId());
        if ("orders".equals(requestData.getTableType())) {
            lastMileOptimizationRc.setOrdersGrouped(requestData.getGroupModeEnabled());
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            lastMileOptimizationRc.setMilkRunsUpdateGrouped(requestData.getGroupModeEnabled());
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            lastMileOptimizationRc.setScheduledOrdersUpdateGrouped(requestData.getGroupModeEnabled());
        } else if ("milk-runs".equals(requestData.getTableType())) {
            lastMileOptimizationRc.setMilkRunsGrouped(requestData.getGroupModeEnabled());
        } else if ("scheduled-orders".equals(requestData.getTableType())) {
            lastMileOptimizationRc.setScheduledOrdersGrouped(requestData.getGroupModeEnabled());
        }
    }

    /**
     * Forwards a group collapse to the base collapse with the row class for the table and false as
     * the last argument; unknown types do nothing.
     */
    @Override
    @Transactional
    public void collapseGroup(TableRequestData<ApiTableCollapseGroupRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            collapse(requestData.getRcId(), OrderTableRow.class, requestData.getData(), false);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            collapse(requestData.getRcId(), MilkRunUpdateTableRow.class, requestData.getData(), false);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            collapse(requestData.getRcId(), ShipmentUpdateTableRow.class, requestData.getData(), false);
        } else if ("milk-runs".equals(requestData.getTableType())) {
            collapse(requestData.getRcId(), MilkRunTableRow.class, requestData.getData(), false);
        } else if ("scheduled-orders".equals(requestData.getTableType())) {
            collapse(requestData.getRcId(), ShipmentTableRow.class, requestData.getData(), false);
        }
    }

    /**
     * Checks one row. For the exclusion tables it un-excludes the id and recomputes allChecked
     * over every row id in the table's full unpaged view. For "milk-runs" it sets the single
     * selection. Other types return null. List.of throws NullPointerException if the request id is
     * null.
     */
    @Override
    @Transactional
    public ApiCheckUncheckResponse check(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            // The id list is built before includeOrders runs, and building it also prunes orders
            // exclusions that no longer match an order.
            return includeOrders(requestData.getRcId(), List.of(requestData.getId()), ordersIds(requestData), requestedUsername);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            return includeMilkRunsUpdate(requestData.getRcId(), List.of(requestData.getId()), milkRunsIds(requestData), requestedUsername);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            return includeScheduledOrdersUpdate(requestData.getRcId(), List.of(requestData.getId()), shipmentsIds(requestData), requestedUsername);
        } else if ("milk-runs".equals(requestData.getTableType())) {
            return includeMilkRuns(requestData.getRcId(), requestData.getId(), requestedUsername);
        } else {
            return null;
        }
    }

    /**
     * Unchecks one row. For the exclusion tables the id is added to the table's exclusion list;
     * for "milk-runs" the selection is cleared whichever id was sent. Other types return null.
     */
    @Override
    @Transactional
    public ApiCheckUncheckResponse uncheck(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            return excludeOrders(requestData.getRcId(), List.of(requestData.getId()), ordersIds(requestData), requestedUsername);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            return excludeMilkRunsUpdate(requestData.getRcId(), List.of(requestData.getId()), milkRunsIds(requestData), requestedUsername);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            return excludeScheduledOrdersUpdate(requestData.getRcId(), List.of(requestData.getId()), shipmentsIds(requestData), requestedUsername);
        } else if ("milk-runs".equals(requestData.getTableType())) {
            return excludeMilkRuns(requestData.getRcId(), requestedUsername);
        } else {
            return null;
        }
    }

    /**
     * Checks every row in the current unpaged view of an exclusion table, so the same id list is
     * both the set to include and the set tested for allChecked. The "milk-runs" and
     * "scheduled-orders" tables return null.
     */
    @Override
    @Transactional
    public ApiCheckUncheckResponse checkAll(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            List<String> ids = ordersIds(requestData);
            return includeOrders(requestData.getRcId(), ids, ids, requestedUsername);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            List<String> ids = milkRunsIds(requestData);
            return includeMilkRunsUpdate(requestData.getRcId(), ids, ids, requestedUsername);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            List<String> ids = shipmentsIds(requestData);
            return includeScheduledOrdersUpdate(requestData.getRcId(), ids, ids, requestedUsername);
        } else {
            return null;
        }
    }

    /**
     * Unchecks every row in the current view of an exclusion table; ids already excluded are
     * skipped inside the exclude helpers. Other types return null.
     */
    @Override
    @Transactional
    public ApiCheckUncheckResponse uncheckAll(TableRequestData<ApiTablePropertiesRequest> requestData, String requestedUsername) {
        if ("orders".equals(requestData.getTableType())) {
            List<String> ids = ordersIds(requestData);
            return excludeOrders(requestData.getRcId(), ids, ids, requestedUsername);
        } else if ("milk-runs-update".equals(requestData.getTableType())) {
            List<String> ids = milkRunsIds(requestData);
            return excludeMilkRunsUpdate(requestData.getRcId(), ids, ids, requestedUsername);
        } else if ("scheduled-orders-update".equals(requestData.getTableType())) {
            List<String> ids = shipmentsIds(requestData);
            return excludeScheduledOrdersUpdate(requestData.getRcId(), ids, ids, requestedUsername);
        } else {
            return null;
        }
    }

    /**
     * Pairs the built rows with the set of their hashes; orders() reads only the rows.
     */
    record TableRowsWithIds<T>(List<T> orders,
                               Set<String> ids) {
    }

    // Drops exclusions whose order no longer exists before building the rows.
    private TableRowsWithIds<OrderTableRow> getOrderTableRowsWithIdsFixingInconsistencies(LastMileOptimizationData rc) {
        List<Order> orders = lastMileOptimizationManager.orders(rc, LocaleContextHolder.getLocale());
        Set<String> ids = orders.stream().map(Order::getHash).collect(Collectors.toSet());
        // Changes the configuration's collection in place, not through a command, and runs on
        // every orders table build, including the full rebuilds made to collect ids.
        rc.getExcludedOrderHashes().removeIf(h -> !ids.contains(h.getId().getHash()));
        // Rows are built for every order, invalid ones included; orders() filters out invalid rows
        // afterwards.
        return new TableRowsWithIds<>(orders.stream().map(OrderTableRow::new).toList(), ids);
    }

    /**
     * Counts INVALID rows among all milk runs of the result, without regard to showInvalidRows or
     * exclusions. It returns 0 when the run has no result. Only the row class is taken from the
     * milk-runs-update context.
     */
    public ApiLastMileOptimizationInvalidRowsCountResponse getInvalidMilkRunsRowsCount(Long rcId) {
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            return ApiLastMileOptimizationInvalidRowsCountResponse.builder().invalidRowsTotal(0L).build();
        }
        LastMileOptimizationData lastMileOptimizationRc = run.getExperimentData();
        TableContext<MilkRunUpdateTableRow> context = getMilkRunUpdateGetContextFunction().apply(lastMileOptimizationRc);
        // Uses the three-argument getMilkRuns overload, without the configuration or the infoTable
        // flag.
        return ApiLastMileOptimizationInvalidRowsCountResponse.builder().invalidRowsTotal(lastMileOptimizationManager
                .getMilkRuns(run.getResult().getNodes(),
                        context.clazz(),
                        LocaleContextHolder.getLocale())
                .stream()
                .filter(r -> Status.INVALID == r.getStatus())
                .count()).build();
    }

    /**
     * Counts INVALID shipment rows of the result using the scheduled-orders row class, independent
     * of exclusions and display filters; it returns 0 when the run has no result.
     */
    public ApiLastMileOptimizationInvalidRowsCountResponse getInvalidScheduledOrderRowsCount(Long rcId) {
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            return ApiLastMileOptimizationInvalidRowsCountResponse.builder().invalidRowsTotal(0L).build();
        }
        LastMileOptimizationData lastMileOptimizationRc = run.getExperimentData();
        TableContext<ShipmentTableRow> context = getShipmentGetContextFunction().apply(lastMileOptimizationRc);
        return ApiLastMileOptimizationInvalidRowsCountResponse.builder().invalidRowsTotal(lastMileOptimizationManager
                .getShipments(result.getNodes(), context.clazz(), LocaleContextHolder.getLocale(), result.getStartTime(), run.getExperimentData())
                .stream()
                .filter(r -> Status.INVALID == r.getStatus())
                .count()).build();
    }

    /**
     * Exports the milk-runs result table. It returns the run name paired with the workbook bytes,
     * or paired with null bytes when the run has no result. Column headers resolve
     * "localizedMessages" with the thread's locale through the context resolver, while the rows
     * and the writer's messages use the locale parameter.
     */
    @Transactional(readOnly = true)
    public Pair<String, byte[]> exportMilkRunsResultPage(long rcId, Locale locale) {
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            log.warn("Can't export milk runs table data because the result is null.");
            return Pair.of(run.getName(), null);
        }
        Class<MilkRunTableRow> clazz = MilkRunTableRow.class;
        return Pair.of(run.getName(),
                LastMileOptimizationResultsExcelWriter.writeLastMileResultsBySheetsDataToFile(
                        getColumnNames(clazz, getContextArgsGetFunction(rcId)).stream().<Object>map(s -> s).toList(),
                        getValues(clazz,
                                lastMileOptimizationManager.getMilkRuns(result.getNodes(), clazz, locale, run.getExperimentData())),
                        run.getName(),
                        new LocalizedMessages(locale, messageSource)));
    }

    /**
     * Exports the scheduled-orders result table in the same way, with shipment rows built from the
     * result's nodes and start time. It returns the run name with null bytes when there is no
     * result.
     */
    @Transactional(readOnly = true)
    public Pair<String, byte[]> exportScheduledOrdersResultPage(long rcId, Locale locale) {
        LastMileOptimizationRun run = getLastMileOptimizationRun(rcId);
        LastMileOptimizationResult result = run.getResult();
        if (null == result) {
            log.warn("Can't export scheduled orders table data because the result is null.");
            return Pair.of(run.getName(), null);
        }
        Class<ShipmentTableRow> clazz = ShipmentTableRow.class;
        return Pair.of(run.getName(),
                LastMileOptimizationResultsExcelWriter.writeLastMileResultsBySheetsDataToFile(
                        getColumnNames(clazz, getContextArgsGetFunction(rcId)).stream().<Object>map(s -> s).toList(),
                        getValues(clazz,
                                lastMileOptimizationManager.getShipments(result.getNodes(), clazz, locale, result.getStartTime(), run.getExperimentData())),
                        run.getName(),
                        new LocalizedMessages(locale, messageSource)));
    }

}
