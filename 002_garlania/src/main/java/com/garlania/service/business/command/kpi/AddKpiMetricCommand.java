/*
 * Undoable command that persists a batch of KPI metrics. Callers collect metrics with addMetrics,
 * and init registers two change notifications for the scenario and rc. Execute and redo save the
 * whole batch, and undo deletes the same entity objects. The metrics list is the only state these
 * steps share, so it must be filled before execute runs.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddKpiMetricCommand extends AbstractCommand {

    private final KPIMetricRepository kpiMetricRepository;
    private final Long rcId;
    private final Long scenarioId;
    /**
     * Grows with each addMetrics call and is handed unchanged to both saveAll and deleteAll, so
     * undo removes exactly what execute saved.
     */
    private final List<KpiMetric> metrics = new ArrayList<>();

    public AddKpiMetricCommand(@NotNull KPIMetricRepository kpiMetricRepository, @NotNull Long rcId,@NotNull Long scenarioId) {
        this.kpiMetricRepository = kpiMetricRepository;
        this.rcId = rcId;
        this.scenarioId = scenarioId;
    }

    @Override
    public void init() {
        // Both notification types are registered once here and are reused for execute, undo and
        // redo.
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(rcId).type("kpi-metrics-results").build());
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(rcId).type("dashboard-kpi-compare-results").build());
        setNeedToSendChangeModelOnceWhileExecution();
    }

    @Override
    public void execute() {
        kpiMetricRepository.saveAll(metrics);
    }

    @Override
    public void undo() {
        kpiMetricRepository.deleteAll(metrics);
    }

    @Override
    public void redo() {
        execute();
    }

    /**
     * Appends rather than replaces, so repeated calls grow the batch and duplicates are kept.
     */
    public void addMetrics(@NotNull List<KpiMetric> metrics) {
        this.metrics.addAll(metrics);
    }
}
