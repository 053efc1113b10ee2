/*
 * Undoable command that removes a batch of KPI metrics; it mirrors the add command with the
 * repository calls swapped. Callers fill the batch through addMetrics, and init registers the same
 * two change notifications. Execute and redo delete the batch, and undo saves the same objects
 * back. The batch must be complete before execute, because undo restores only what is in the list.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeleteKpiMetricCommand extends AbstractCommand {

    private final KPIMetricRepository kpiMetricRepository;
    private final Long rcId;
    private final Long scenarioId;
    /**
     * The held metric objects are what undo saves back, so they must carry the state that should
     * be restored.
     */
    private final List<KpiMetric> metrics = new ArrayList<>();

    public DeleteKpiMetricCommand(@NotNull KPIMetricRepository kpiMetricRepository, @NotNull Long rcId,@NotNull Long scenarioId) {
        this.kpiMetricRepository = kpiMetricRepository;
        this.rcId = rcId;
        this.scenarioId = scenarioId;
    }

    @Override
    public void init() {
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(rcId).type("kpi-metrics-results").build());
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(rcId).type("dashboard-kpi-compare-results").build());
        setNeedToSendChangeModelOnceWhileExecution();
    }

    @Override
    public void execute() {
        kpiMetricRepository.deleteAll(metrics);
    }

    @Override
    public void undo() {
        // Re-saves the held objects as they are, without reloading them from the repository.
        kpiMetricRepository.saveAll(metrics);
    }

    @Override
    public void redo() {
        execute();
    }

    public void addMetrics(@NotNull List<KpiMetric> metrics) {
        // Appends, so several calls build one batch; an empty batch leaves nothing to delete or
        // restore.
        this.metrics.addAll(metrics);
    }
}
