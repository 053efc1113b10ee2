/*
 * JPA entity holding the steps of a last-mile optimization solution in list order, together with
 * its run, start time and objective. No totals are stored: each getter recomputes from nodes on
 * every call. Costs and CO2 come from departure or processing steps, revenue and slack from all
 * steps, and times from per-vehicle routes that routes() builds by grouping non-dropped steps by
 * vehicle number and sorting them by index.
 */
package com.garlania.data.experiment.lmo;

import com.garlania.data.experiment.lmo.LastMileOptimizationNode.Type;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The routes found by a last-mile optimization: the route steps of all vehicles and the dropped
 * orders. The totals are summed up from the steps.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class LastMileOptimizationResult {

	@Id
	@GeneratedValue
	private Long id;

	@OneToOne
	private LastMileOptimizationRun run;

	@OneToMany(mappedBy = "result", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<LastMileOptimizationNode> nodes = new ArrayList<>();

	/** Start of the optimization horizon, in epoch seconds. */
	private Long startTime;

	/** Objective value of the solution. */
	private Long objective;

	private LocalDateTime createdDateTime;

	/**
	 * Copies the given list, so later changes to it do not reach this result, and null becomes
	 * empty; each node's result field is not set here and must point to this result for the link
	 * to be stored.
	 */
	public void setNodes(List<LastMileOptimizationNode> nodes) {
		this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
	}

	/**
	 * Includes every step, dropped orders too.
	 */
	public long getTotalSlackTimeSec() {
		return nodes.stream().mapToLong(LastMileOptimizationNode::getSlackValue).sum();
	}

	/** Driving time: from each departure to the next step of the vehicle, less the waiting time. */
	public long getTotalDriveTimeSec() {
		long total = 0;
		for (List<LastMileOptimizationNode> route : routes()) {
			for (int i = 0; i + 1 < route.size(); i++) {
				LastMileOptimizationNode node = route.get(i);
				if (node.getType().isOneOf(Type.DC_DEPARTURE, Type.ORDER_DEPARTURE)) {
					// A departure's drive time runs to the next step less the departure's slack,
					// never below zero: a departure at 1000 with slack 120 and the next step at
					// 1600 adds 480; the last step of a route has no successor and adds nothing.
					total += Math.max(0, route.get(i + 1).getTimeDiff(node) - node.getSlackValue());
				}
			}
		}
		return total;
	}

	/** Time spent at DCs and customers: from each processing step to the following departure. */
	public long getTotalProcessingTimeSec() {
		long total = 0;
		for (List<LastMileOptimizationNode> route : routes()) {
			LastMileOptimizationNode processing = null;
			// A departure closes the last processing step seen: processing at 500 and departure at
			// 800 add 300; a departure with no open processing adds nothing, and a second
			// processing step before a departure replaces the first.
			for (LastMileOptimizationNode node : route) {
				if (node.getType().isOneOf(Type.DC_PROCESSING, Type.ORDER_PROCESSING)) {
					processing = node;
				} else if (processing != null && node.getType().isOneOf(Type.DC_DEPARTURE, Type.ORDER_DEPARTURE)) {
					total += Math.max(0, node.getTimeDiff(processing));
					processing = null;
				}
			}
		}
		return total;
	}

	/** Transportation cost is kept on the departure steps. */
	public double getTotalTransportationCost() {
		return sum(departures().map(LastMileOptimizationNode::getCost));
	}

	public double getTotalTransportationCO2() {
		return sum(departures().map(LastMileOptimizationNode::getCo2));
	}

	/** Processing cost is kept on the processing steps. */
	public double getTotalProcessingCost() {
		return sum(processings().map(LastMileOptimizationNode::getCost));
	}

	public double getTotalProcessingCO2() {
		return sum(processings().map(LastMileOptimizationNode::getCo2));
	}

	public double getTotalRevenue() {
		return sum(nodes.stream().map(LastMileOptimizationNode::getRevenue));
	}

	public long getSatisfiedOrdersCount() {
		return nodes.stream().filter(n -> n.getType() == Type.ORDER_PROCESSING).count();
	}

	public long getUnsatisfiedOrdersCount() {
		return nodes.stream().filter(LastMileOptimizationNode::isDroppedOrderNode).count();
	}

	/** Vehicles that serve at least one order. */
	public long getNumberOfUsedVehicles() {
		// Counts distinct vehicle numbers among order-processing steps, so a vehicle with only
		// depot or DC steps is not counted.
		return nodes.stream().filter(n -> n.getType() == Type.ORDER_PROCESSING)
				.map(LastMileOptimizationNode::getVehicleNumber).distinct().count();
	}

	/** Steps without a value (an order's processing has no cost of its own) add nothing. */
	private static double sum(java.util.stream.Stream<Double> values) {
		return values.filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
	}

	private java.util.stream.Stream<LastMileOptimizationNode> departures() {
		return nodes.stream().filter(n -> n.getType().isOneOf(Type.DC_DEPARTURE, Type.ORDER_DEPARTURE));
	}

	private java.util.stream.Stream<LastMileOptimizationNode> processings() {
		return nodes.stream().filter(n -> n.getType().isOneOf(Type.DC_PROCESSING, Type.ORDER_PROCESSING));
	}

	/** The steps of each vehicle in route order, dropped orders left out. */
	private List<List<LastMileOptimizationNode>> routes() {
		// groupingBy uses a hash map, so the order of the routes is not defined; the totals do not
		// depend on it.
		Map<Integer, List<LastMileOptimizationNode>> byVehicle = nodes.stream()
				.filter(n -> !n.isDroppedOrderNode())
				.collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber));
		return byVehicle.values().stream()
				.map(l -> l.stream().sorted(Comparator.comparingInt(LastMileOptimizationNode::getIndex)).toList())
				.toList();
	}
}
