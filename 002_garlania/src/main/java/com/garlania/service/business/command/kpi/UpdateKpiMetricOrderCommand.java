/*
 * Keeps two snapshots of metric order values so that undo and redo can switch a list of KPI
 * metrics between them. The first snapshot is taken from the list in the constructor. The second
 * is taken on the first execute, so callers must build the command before changing the metrics'
 * order values and execute it afterwards. Undo and redo write one snapshot back onto the same
 * metric objects and save the whole list through the repository. init registers one change model
 * of type "kpi-metrics-results" for the scenario and rcId.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * undo & redo for changing order of kpi metrics
 */

public class UpdateKpiMetricOrderCommand extends AbstractCommand {

    private final KPIMetricRepository kpiMetricRepository;

    private final Long rcId;
    private final Long scenarioId;

    private List<KpiMetric> metrics;

    private Map<Long,Integer> initialMetricIdToOrder;
    private Map<Long,Integer> modifiedMetricIdToOrder = null;


    public UpdateKpiMetricOrderCommand(
            @NotNull KPIMetricRepository kpiMetricRepository,
            @NotNull Long rcId,
            @NotNull Long scenarioId,
            @NotNull List<KpiMetric> metrics) {

        this.kpiMetricRepository = kpiMetricRepository;

        this.rcId = rcId;
        this.scenarioId = scenarioId;

        this.metrics = metrics;

        // Collectors.toMap throws IllegalStateException if two metrics share an id, and
        // NullPointerException if any order is null.
        this.initialMetricIdToOrder = metrics.stream().collect(Collectors.toMap(KpiMetric::getId, KpiMetric::getOrder));
    }

    @Override
    public void init() {
        addChangeModel(ChangeModel.builder()
                .scenarioId(scenarioId)
                .rcId(rcId)
                .type("kpi-metrics-results")
                .build());

        setNeedToSendChangeModelOnceWhileExecution();
    }


    @Override
    public void execute() {

        // Only the first run captures the reordered values; redo calls execute again after
        // restoring them, and the null check keeps that first snapshot from being replaced.
        if (null == modifiedMetricIdToOrder)
            modifiedMetricIdToOrder = metrics.stream().collect(Collectors.toMap(KpiMetric::getId, KpiMetric::getOrder));

        kpiMetricRepository.saveAll(metrics);
    }

    @Override
    public void undo() {
        setOrders(initialMetricIdToOrder);
        kpiMetricRepository.saveAll(metrics);
    }

    @Override
    public void redo() {
        setOrders(modifiedMetricIdToOrder);
        execute();
    }


    /**
     * Metrics whose id has no entry in the map keep their current order value rather than being
     * cleared.
     */
    private void setOrders(@NotNull Map<Long,Integer> ordersMap) {
        metrics.forEach(m -> {
            Integer order = ordersMap.get(m.getId());
            if (null != order)
                m.setOrder(order);
        });
    }

}
