/*
 * Undoable command that adds destination types to, or removes them from, one KPI metric and also
 * sets its order. Init computes both the before and after destination lists and orders from the
 * held metric. Execute, undo and redo then write one of these pairs onto a freshly loaded copy of
 * the entity. One change notification is registered for the metrics results.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.repository.kpi.KPIMetricRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class UpdateKpiMetricDestinationCommand extends AbstractCommand {

    private final KPIMetricRepository kpiMetricRepository;
    private final Long rcId;
    private final Long scenarioId;
    private final KpiMetric metric;
    private final Integer order;
    private final List<KpiMetricDestinationType> destinations;
    private final boolean append;
    /**
     * Filled in init as a copy of the metric's destinations before the change; undo restores from
     * it.
     */
    private List<KpiMetricDestinationType> initialMetricIdToDestination = new ArrayList<>();
    /**
     * Filled in init with the computed destinations; execute and redo write it.
     */
    private List<KpiMetricDestinationType> modifiedMetricIdToDestination = new ArrayList<>();

    private Integer initialOrder = null;
    private Integer modifiedOrder = null;

    public UpdateKpiMetricDestinationCommand(@NotNull KPIMetricRepository kpiMetricRepository, @NotNull Long rcId, @NotNull Long scenarioId, @NotNull KpiMetric metric, @NotNull List<KpiMetricDestinationType> destinations, Integer order, boolean append) {
        this.kpiMetricRepository = kpiMetricRepository;
        this.rcId = rcId;
        this.scenarioId = scenarioId;
        this.metric = metric;
        this.order = order;
        this.destinations = new ArrayList<>(destinations);
        this.append = append;
    }

    @Override
    public void init() {
        // A null destination list is treated as empty, so the add and remove steps below always
        // have a list to work on.
        List<KpiMetricDestinationType> oldDestinations = metric.getDestination() == null ? new ArrayList<>() : new ArrayList<>(metric.getDestination());
        this.initialMetricIdToDestination = new ArrayList<>(oldDestinations);
        List<KpiMetricDestinationType> newDestinations = new ArrayList<>(oldDestinations);
        if (append) {
            // Appends only destinations not yet present, keeping the existing order; for example,
            // old [A, B] with [B, C] gives [A, B, C].
            destinations.stream().filter(d -> !newDestinations.contains(d)).forEach(newDestinations::add);
        } else {
            // Remove mode deletes the first occurrence of each given destination; for example, old
            // [A, B] with [B, C] gives [A], and C is ignored.
            destinations.forEach(newDestinations::remove);
        }
        this.modifiedMetricIdToDestination = new ArrayList<>(newDestinations);
        // The order is taken from the held metric at init time; the requested order may be null
        // and is then stored as null.
        this.initialOrder = metric.getOrder();
        this.modifiedOrder = order;
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(rcId).type("kpi-metrics-results").build());
        setNeedToSendChangeModelOnceWhileExecution();
    }


    @Override
    public void execute() {
        saveData(metric, modifiedMetricIdToDestination, modifiedOrder);
    }


    @Override
    public void undo() {
        saveData(metric, initialMetricIdToDestination, initialOrder);
    }


    @Override
    public void redo() {
        // Only redo also updates the in-memory metric; execute and undo change just the reloaded
        // entity.
        setDestination(modifiedMetricIdToDestination);
        execute();
    }

    private void setDestination(@NotNull List<KpiMetricDestinationType> destination) {
        this.metric.setDestination(destination);
    }

    public void saveData(KpiMetric metric, List<KpiMetricDestinationType> destinations, Integer newOrder) {
        // Loads the entity by id instead of saving the held object, so the fields not set here
        // keep their stored values.
        Optional<KpiMetric> optionalMetric = kpiMetricRepository.findById(metric.getId());
        // If no entity has this id, nothing is saved and the command has no effect.
        if (optionalMetric.isPresent()) {
            KpiMetric obj = optionalMetric.get();
            // Stores a fresh copy, so the entity never shares the command's list instance.
            obj.setDestination(new ArrayList<>(destinations));
            obj.setOrder(newOrder);
            kpiMetricRepository.save(obj);
        }
    }

}
