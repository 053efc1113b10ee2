/*
 * Turns an OR-Tools routing solution into a flat list of LastMileOptimizationNode records, and
 * builds the statistics tables that read that list. createResult follows each vehicle's route from
 * routing.start through nextVar. For each stop it writes a processing node, then a loading or
 * unloading node, then a departure node. It then reworks each vehicle's nodes for consolidation
 * and costs, renumbers vehicles by start time, appends dropped orders and assigns gates by
 * overlapping time windows. The table builders depend on that node layout. clone copies a result
 * into another scenario by matching entities by position and name.
 */
package com.garlania.service.business.milk_runs.util;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.kpi.KpiMetricTypeLMO;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRow;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.util.Pair;
import com.garlania.service.business.milk_runs.Depot;
import com.garlania.service.business.milk_runs.GateHolder;
import com.garlania.service.business.milk_runs.LastMileOptimizationConstants;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.Node;
import com.garlania.service.business.milk_runs.Order;
import com.garlania.service.business.milk_runs.ProcessingNode;
import com.garlania.service.business.milk_runs.Result;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.milk_runs.Status;
import com.garlania.service.business.milk_runs.Task;
import com.garlania.service.business.milk_runs.Vehicle;
import com.garlania.service.business.milk_runs.VirtualDC;
import com.garlania.service.business.milk_runs.VirtualOrder;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.google.ortools.constraintsolver.RoutingDimension;
import com.google.ortools.constraintsolver.RoutingIndexManager;
import com.google.ortools.constraintsolver.RoutingModel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and keeps no state of its own. The Slf4j logger is used by
 * getTargetPersistable when a cloned entity cannot be matched.
 */
@Slf4j
public class ResultUtils {

	/**
	 * Finds the name of the nearest node before or after index whose facility differs, stepping
	 * one node at a time in the direction of increment; callers pass 1 or -1. For facilities [A,
	 * A, B], index 0 and increment 1, index 1 is skipped as the same A and B's name is returned.
	 * When no other facility is found, the dash placeholder is returned.
	 */
	private static String getSubsequentNodeName(int index, int increment, @NotNull List<LastMileOptimizationNode> nodeAndIndices) {
		LastMileOptimizationNode node = nodeAndIndices.get(index);
		// Going forward the last index is the bound, going backward 0 is; the loop test applies
		// only the bound that matches the sign of increment.
		int stopInclusive = increment > 0 ? (nodeAndIndices.size() - 1) : 0;
		for (int i = index + increment; (increment <= 0 || i <= stopInclusive) && (increment >= 0 || i >= stopInclusive); i += increment) {
			LastMileOptimizationNode otherNode = nodeAndIndices.get(i);
			// Facilities are compared by reference, so only a different object counts as a change
			// of location.
			if (node.getFacility() != otherNode.getFacility()) {
				return otherNode.getFacility().getName();
			}
		}
		return KpiMetricTypeLMO.NO_VALUE_DASH;
	}

	/**
	 * Solver times are second offsets from the time window start. Adding the offset to the epoch
	 * start and converting in the JVM default time zone gives the wall-clock time: a start of
	 * 1,000 and an offset of 3,600 give the instant at epoch second 4,600.
	 */
	private static LocalDateTime getLocalDateTime(long startDateTimeEpochSec, long varValueSec) {
		return LocalDateTime.ofInstant(Instant.ofEpochSecond(startDateTimeEpochSec + varValueSec), ZoneId.systemDefault());
	}

	/**
	 * Returns the task's orders that have no routed part. Without a solution every order is
	 * returned. Otherwise each vehicle's route is followed and the original order behind every
	 * VirtualOrder on it is collected. The remaining task orders are kept in their original order.
	 */
	private static List<Order> getUnsatisfiedOrders(@NotNull Result modelResult) {
		if (!modelResult.isSolutionFound()) {
			return modelResult.getTask().getOrders();
		}
		Task task = modelResult.getTask();

		RoutingModel routing = task.getRouting();
		RoutingIndexManager manager = task.getManager();
		List<Node> nodes = task.getNodes();

		HashSet<Object> existingOrders = new HashSet<>();
		for (int i = 0; i < modelResult.getTask().getVehicles().size(); i++) {

			/* *******************************************************************************
			 * Collect the original orders of all virtual orders on every route.
			 * An order counts as unsatisfied only if none of its parts is routed.
			 * Order parts amounts are not monitored here
			 *********************************************************************************/
			long index = -1L;

			// -1 marks a route not yet started, so the first pass reads the vehicle's start index.
			// The do-while tests isEnd only after handling the current index, so the end node is
			// also checked.
			do {
				if (-1L == index) {
					index = routing.start(i);
				} else {
					// The solver's nextVar value at the current index is the index of the next
					// stop on this vehicle's route.
					index = modelResult.getVarValue(routing.nextVar(index));
				}
				Node modelNode = ResultUtils.getNodeAtIndex(manager, nodes, index);
				if (modelNode instanceof VirtualOrder virtualOrder) {
					existingOrders.add(virtualOrder.getOriginalOrder());
				}

			} while (!routing.isEnd(index));
		}

		// Membership goes through the HashSet, so orders are matched by their equals and hashCode.
		return modelResult.getTask().getOrders().stream().filter(o -> !existingOrders.contains(o)).toList();
	}

	/**
	 * Maps a solver node class to its result node type. Any Node that is not a Depot, VirtualDC or
	 * VirtualOrder makes it throw, so a new node class has to be added here.
	 */
	private static LastMileOptimizationNode.Type getType(@NotNull Node node) {
		if (node instanceof Depot) {
			return LastMileOptimizationNode.Type.DEPOT;
		} else if (node instanceof VirtualDC) {
			return LastMileOptimizationNode.Type.DC_PROCESSING;
		} else if (node instanceof VirtualOrder) {
			return LastMileOptimizationNode.Type.ORDER_PROCESSING;
		} else {
			throw new RuntimeException("Invalid node class: " + node.getClass().getName());
		}
	}

	/**
	 * Objective, creation time and start time are set in every case, but nodes are produced only
	 * when a solution exists. Each vehicle's route is read into vehicleNodes, then trimmed and
	 * expanded before being added. Vehicles are then renumbered, dropped orders appended and
	 * finally gates assigned across all nodes. Each step relies on the node layout left by the
	 * step before, so the order must be kept.
	 */
	public static LastMileOptimizationResult createResult(@NotNull Result modelResult, @NotNull LastMileOptimizationData data) {
		LastMileOptimizationResult result = new LastMileOptimizationResult();
		result.setObjective(modelResult.getObjectiveValue());
		result.setCreatedDateTime(LocalDateTime.now());
		Task task = modelResult.getTask();
		// All cumulative values below are second offsets from this start; the tables later turn
		// them back into dates.
		long startDateTimeEpochSec = task.getTimeWindow().getStartDateTimeEpochSec();
		result.setStartTime(startDateTimeEpochSec);

		if (modelResult.isSolutionFound()) {
			Scenario scenario = data.getScenario();
			ScenarioUnitConverter scenarioUnitConverter = scenario.getUnitConverter();

			HashSet<Order> satisfiedOrders = new HashSet<>();
			RoutingModel routing = modelResult.getTask().getRouting();

			ArrayList<LastMileOptimizationNode> nodes = new ArrayList<>();
			// Cumul vars of the time dimension give the start second at each index, and its fixed
			// transit vars give the time of each leg.
			RoutingDimension timeDimension = routing.getMutableDimension(LastMileOptimizationConstants.TIME_DIMENSION_NAME);

			// Numbers start at 1 and grow only for vehicles that carry an order, so idle vehicles
			// get no number and no nodes.
			int vehicleNumber = 1;
			List<Node> taskNodes = task.getNodes();
			for (int i = 0; i < modelResult.getTask().getVehicles().size(); i++) {

				ArrayList<LastMileOptimizationNode> vehicleNodes = new ArrayList<>();
				Vehicle vehicle = modelResult.getTask().getVehicles().get(i);
				// -1 means the route has not started yet, so the first pass reads routing.start
				// for this vehicle.
				long index = -1L;
				boolean hasOrder = false;

				do {
					if (-1L == index) {
						index = routing.start(i);
					} else {
						index = modelResult.getVarValue(routing.nextVar(index));
					}
					Node modelNode = ResultUtils.getNodeAtIndex(task.getManager(), taskNodes, index);

					boolean isEndNode = routing.isEnd(index);
					// The next index and node are read ahead for this stop's slack and distance.
					// The end index has no successor, so they become -1 and null.
					long nextIndex = isEndNode ? -1 : modelResult.getVarValue(routing.nextVar(index));
					Node nextNode = isEndNode ? null : ResultUtils.getNodeAtIndex(task.getManager(), taskNodes, nextIndex);

					boolean isDepot = modelNode instanceof Depot;
					// When vehicles do not return to depots, only the opening depot is kept and
					// later depot visits are skipped. A continue in a do-while still evaluates
					// isEnd, so skipping the end depot ends the loop.
					if (isDepot && !vehicleNodes.isEmpty() && !modelResult.getTask().isReturnVehiclesToDepots()) {
						continue;
					}

					LastMileOptimizationNode.Type type = getType(modelNode);
					LastMileOptimizationNode node = new LastMileOptimizationNode();
					node.setScenario(scenario);
					node.setType(type);
					node.setResult(result);
					node.setVehicleNumber(vehicleNumber);

					// Any routed part marks its original order as satisfied, so an order is
					// dropped only if none of its parts is routed. The order data comes from the
					// virtual order and its demand.
					if (modelNode instanceof VirtualOrder virtualOrder) {
						hasOrder = true;
						satisfiedOrders.add(virtualOrder.getOriginalOrder());

						node.setProduct(virtualOrder.getProduct());
						node.setProductId(virtualOrder.getProduct().getId());
						node.setProductName(virtualOrder.getProduct().getName());

						// Quantity is kept both in the product's own unit and in the statistics
						// unit. Cost, CO2 and revenue further down use the product-unit quantity.
						node.setQuantity(virtualOrder.getQuantityInProductUnit());
						node.setQuantityInStatsUnit(virtualOrder.getQuantity());

						node.setDateTime(virtualOrder.getDateTime());

						DemandData demand = virtualOrder.getDemand();
						node.setDemandCostUnit(demand.getCostUnit());
						node.setTimePeriod(demand.getTimePeriod());
						node.setDemandRevenue(demand.getRevenue());
						node.setMinSplitRatio(demand.getMinSplitRatio());
						node.setExpectedLeadTime(demand.getExpectedLeadTime());
						node.setTimeUnit(demand.getTimeUnit());
						node.setBackorderBehavior(demand.getBackorderBehavior());
					}

					// Only non-universal gates are recorded. Nodes at universal gates keep a null
					// gate data id and are therefore left out of the gate assignment at the end.
					if (modelNode instanceof GateHolder gateHolder && !gateHolder.getGate().isUniversal()) {
						node.setGateDataId(gateHolder.getGate().getGateDataId());
						node.setGateName(gateHolder.getGate().getName());
					}

					// Every node, depot included, takes the facility of its model node. The
					// vehicle type comes from the route's vehicle.
					node.setFacility(modelNode.getFacilityData());
					node.setFacilityId(modelNode.getFacilityData().getId());
					node.setFacilityName(modelNode.getFacilityData().getName());

					node.setVehicleType(vehicle.getType());
					node.setVehicleTypeId(vehicle.getType().getId());
					node.setVehicleName(vehicle.getType().getName());

					// An unbound cumul var leaves the time at 0.
					if (modelResult.isVarBound(timeDimension.cumulVar(index))) {
						node.setCumulativeValue(modelResult.getVarValue(timeDimension.cumulVar(index)));
					} else {
						node.setCumulativeValue(0L);
					}
					// Slack is the wait before the next stop: next start minus this start minus
					// the fixed transit. A start of 100, a transit of 300 and a next start of 500
					// give 100 seconds. It is computed only for stops between start and end, where
					// a next index exists.
					long slack = 0L;
					if (!routing.isEnd(index) && !routing.isStart(index)) {
						if (modelResult.isVarBound(timeDimension.cumulVar(nextIndex)) && modelResult.isVarBound(timeDimension.fixedTransitVar(index))) {
							long nextCumulVarValue = modelResult.getVarValue(timeDimension.cumulVar(nextIndex));
							long transitVarValue = modelResult.getVarValue(timeDimension.fixedTransitVar(index));
							slack = nextCumulVarValue - node.getCumulativeValue() - transitVarValue;
						}
					}

					// The processing node goes in first, so each processing stop is laid out as
					// processing, then loading or unloading, then departure. Later steps count on
					// this three-node group.
					vehicleNodes.add(node);
					/* *******************************************************************************
					 * Add DC Loading and DC Departure nodes after DC processing and
					 * order Unloading and Departure nodes after order processing.
					 *********************************************************************************/
					if (type.isOneOf(LastMileOptimizationNode.Type.DC_PROCESSING, LastMileOptimizationNode.Type.ORDER_PROCESSING)) {
						ProcessingNode processingModelNode = (ProcessingNode) modelNode;
						// toBuilder copies every field, so the derived nodes keep the order,
						// facility, gate and vehicle data; only type and time change. Loading or
						// unloading begins once processing ends: a start of 1,000 and 120 seconds
						// of processing give 1,120.
						LastMileOptimizationNode.LastMileOptimizationNodeBuilder builder = node.toBuilder();
						builder.type(switch (type) {
									case DC_PROCESSING -> LastMileOptimizationNode.Type.DC_LOADING;
									case ORDER_PROCESSING -> LastMileOptimizationNode.Type.ORDER_UNLOADING;
									default -> throw new RuntimeException("Incorrect type");
								})
								.cumulativeValue(node.getCumulativeValue() + processingModelNode.getTimeProcessingSec());
						vehicleNodes.add(builder.build());

						// The departure comes after processing plus gate time, and the departure
						// node carries the slack toward the next stop.
						builder = node.toBuilder();
						LastMileOptimizationNode.LastMileOptimizationNodeBuilder builder2 = builder
								.type(switch (type) {
									case DC_PROCESSING -> LastMileOptimizationNode.Type.DC_DEPARTURE;
									case ORDER_PROCESSING -> LastMileOptimizationNode.Type.ORDER_DEPARTURE;
									default -> throw new RuntimeException("Incorrect type");
								})
								.cumulativeValue(node.getCumulativeValue() + processingModelNode.getTimeProcessingPlusGateProcessingSec())
								.slackValue(slack);
						// DC departures always get the distance to the next stop. Order departures
						// get it only when vehicles return to depots or the next stop is not a
						// depot, so without returns the closing leg gets no distance.
						builder2.distance(switch (type) {
									case DC_PROCESSING -> task.getDistanceInMeters(modelNode, nextNode, node.getVehicleType(), scenarioUnitConverter);
									case ORDER_PROCESSING -> task.isReturnVehiclesToDepots() || !(nextNode instanceof Depot)
											? task.getDistanceInMeters(modelNode, nextNode, node.getVehicleType(), scenarioUnitConverter)
											: null;
									default -> null;
								})
								.revenue(switch (type) {
									case ORDER_PROCESSING ->
											task.getRevenue(node.getProduct(), node.getDemandRevenue(), node.getDemandCostUnit(), node.getQuantity(), scenarioUnitConverter);
									default -> null;
								});
						vehicleNodes.add(builder2.build());
						// For processing stops the slack lives on the departure node and the
						// processing node's slack is set to 0. Depots keep their own slack.
						node.setSlackValue(0L);
					} else {
						node.setSlackValue(slack);
					}
				} while (!routing.isEnd(index));

				// Vehicles without any order skip all of this, so their nodes never reach the
				// result.
				if (hasOrder) {

					/* *******************************************************************************
					 * Cleanup: drop the trailing DC node group of a vehicle returning to a DC.
					 * When vehicles return to depots, its processing node becomes the final depot node.
					 *********************************************************************************/
					int vehicleNodesCount = vehicleNodes.size();
					// A DC group is its processing, loading and departure nodes.
					int dcGroupNodesCount = 3;
					if (vehicleNodesCount > dcGroupNodesCount) {
						// Locates the processing node of the last DC group, one position earlier
						// when a final depot node follows. With returns and 10 nodes, the group
						// sits at 6 to 8 and the depot at 9, so index1 is 6; removing at 7 three
						// times drops 7, 8 and 9, leaving node 6 as the depot. Without returns and
						// 9 nodes, index1 is 6 and removing at 6 three times drops the whole
						// group.
						int index1 = vehicleNodesCount - dcGroupNodesCount - (task.isReturnVehiclesToDepots() ? 1 : 0);
						LastMileOptimizationNode node = vehicleNodes.get(index1);
						if (LastMileOptimizationNode.Type.DC_PROCESSING == node.getType()) {
							node.setType(LastMileOptimizationNode.Type.DEPOT);
							node.setGate(null);
							node.setGateName(null);
							node.setGateDataId(null);
							// Each removal shifts the following nodes down, so all removals use
							// the same position.
							for (int j = 0; j < dcGroupNodesCount; j++) {
								vehicleNodes.remove(vehicleNodesCount - dcGroupNodesCount);
							}
							// The count must follow the list, because the consolidation loop below
							// uses it as its bound.
							vehicleNodesCount -= dcGroupNodesCount;
						}
					}

					/* *******************************************************************************
					 * Consolidation of orders from the same DC is visualized by 2 extra nodes
					 * per additional order: DC Processing and DC Loading.
					 * Processing cost and CO2 are set per order, transportation cost and CO2
					 * per leg for all consolidated products.
					 *********************************************************************************/

					for (int j = 0; j < vehicleNodesCount; j++) {
						LastMileOptimizationNode node = vehicleNodes.get(j);
						// A DC group is followed by the three-node order groups it serves. These
						// are scanned to split the DC processing per order and to price each leg.
						if (LastMileOptimizationNode.Type.DC_PROCESSING == node.getType()) {
							// Positions j+1 and j+2 hold this group's loading and departure nodes.
							// The list itself is immutable, but its nodes are still changed
							// through setters.
							List<LastMileOptimizationNode> originalDcNodes = List.of(node, vehicleNodes.get(j + 1));
							LastMileOptimizationNode dcDepartureNode = vehicleNodes.get(j + 2);
							ArrayList<LastMileOptimizationNode> additionalDCNodes = new ArrayList<>();
							boolean handledOriginal = false;

							ArrayList<Pair<Product, Double>> productVolumePairs = new ArrayList<>();
							ArrayList<LastMileOptimizationNode> nodesForCostCo2Calculation = new ArrayList<>();
							// The leg chain starts at the DC departure and adds each order
							// departure. It may end at the next DC processing node or at the final
							// depot node.
							nodesForCostCo2Calculation.add(dcDepartureNode);
							// Steps through three-node groups, stopping at the first group that
							// does not start with order processing.
							for (int k = j + dcGroupNodesCount; k < vehicleNodesCount; k += dcGroupNodesCount) {
								LastMileOptimizationNode orderCandidateNode = vehicleNodes.get(k);
								if (LastMileOptimizationNode.Type.ORDER_PROCESSING == orderCandidateNode.getType()) {
									// Every order's product and quantity are summed on every leg
									// of the chain, since the cost loop below adds up all pairs
									// for each leg.
									productVolumePairs.add(Pair.of(orderCandidateNode.getProduct(), orderCandidateNode.getQuantity()));
									nodesForCostCo2Calculation.add(vehicleNodes.get(k + 2));

									LastMileOptimizationNode processingNode;
									// The first order reuses the original DC processing and
									// loading nodes. Each further order gets copies of them with
									// its own product and quantity, which are inserted later.
									if (!handledOriginal) {
										processingNode = originalDcNodes.get(0);
										originalDcNodes.forEach(n -> {
											n.setProduct(orderCandidateNode.getProduct());
											n.setQuantity(orderCandidateNode.getQuantity());
											n.setQuantityInStatsUnit(orderCandidateNode.getQuantityInStatsUnit());
										});
										handledOriginal = true;
									} else {
										processingNode = originalDcNodes.get(0).toBuilder()
												.product(orderCandidateNode.getProduct())
												.quantity(orderCandidateNode.getQuantity())
												.quantityInStatsUnit(orderCandidateNode.getQuantityInStatsUnit())
												.build();
										additionalDCNodes.add(processingNode);
										additionalDCNodes.add(originalDcNodes.get(1).toBuilder()
												.product(orderCandidateNode.getProduct())
												.quantity(orderCandidateNode.getQuantity())
												.quantityInStatsUnit(orderCandidateNode.getQuantityInStatsUnit())
												.build());
									}
									// The processing node's start time is turned into a date for
									// the time-dependent processing cost and CO2 lookups.
									LocalDateTime localDateTime = getLocalDateTime(startDateTimeEpochSec, processingNode.getCumulativeValue());
									// The facility must implement IDestinationData, or the cast
									// throws a ClassCastException.
									processingNode.setCost(
											task.getProcessingCost(
													(IDestinationData) processingNode.getFacility(),
													processingNode.getProduct(),
													localDateTime,
													processingNode.getVehicleType(),
													processingNode.getQuantity()));
									processingNode.setCo2(
											task.getCO2(
													(IDestinationData) processingNode.getFacility(),
													processingNode.getProduct(),
													localDateTime,
													processingNode.getQuantity(),
													scenarioUnitConverter));
								} else if (task.isReturnVehiclesToDepots() || LastMileOptimizationNode.Type.DC_PROCESSING == orderCandidateNode.getType()) {
									// With depot returns, or when another DC group follows, the
									// stopping node becomes the last leg's destination. Either way
									// the scan ends at the first group that is not an order.
									nodesForCostCo2Calculation.add(orderCandidateNode);
									break;
								} else {
									break;
								}
							}

							// Each leg runs from one chain node to the next, and its summed cost
							// and CO2 are stored on the from node; the last node is only a
							// destination. For the chain [DC departure, order 1 departure, order 2
							// departure] with two products, both legs sum the cost of both
							// products. A chain of one node prices nothing.
							for (int k = 0; k < nodesForCostCo2Calculation.size() - 1; k++) {
								LastMileOptimizationNode from = nodesForCostCo2Calculation.get(k);
								LastMileOptimizationNode to = nodesForCostCo2Calculation.get(k + 1);
								from.setCost(productVolumePairs.stream()
										.mapToDouble(p -> task.getTransportationCost(
												from.getFacility(),
												to.getFacility(),
												p.getFirst(),
												dcDepartureNode.getVehicleType(),
												p.getSecond(),
												scenarioUnitConverter))
										.sum());
								from.setCo2(productVolumePairs.stream()
										.mapToDouble(p -> task.getTransportationCO2(
												from.getFacility(),
												to.getFacility(),
												p.getFirst(),
												dcDepartureNode.getVehicleType(),
												p.getSecond(),
												scenarioUnitConverter))
										.sum());
							}
							int additionalNodesCount = additionalDCNodes.size();
							if (additionalNodesCount > 0) {
								// The copies go at j+2, between the original DC loading and the DC
								// departure. For a DC group at 0 with two orders, the list becomes
								// processing 1, loading 1, processing 2, loading 2, departure. j
								// moves forward by 2, so the loop passes over the inserted
								// processing copy instead of treating it as a new group.
								vehicleNodes.addAll(j + dcGroupNodesCount - 1, additionalDCNodes);
								vehicleNodesCount += additionalNodesCount;
								j = j + additionalNodesCount;
							}
						}
					}

					// Indices start at 0 for each vehicle and are set only after all removals and
					// insertions. The schedule table orders each vehicle's nodes by them.
					int nodeIndex = 0;
					for (int j = 0; j < vehicleNodes.size(); j++) {
						vehicleNodes.get(j).setIndex(nodeIndex++);
					}
					nodes.addAll(vehicleNodes);
					vehicleNumber++;
				}
			}

			/* ******************************************************
			 * Reassign vehicleNumbers - sort shipments by start time
			 * (approximately sort shipment by start time as consolidated shipment start approximated by DC processing node start time).
			 * Shipment start time is first DC processing node cumulative value.
			 ********************************************************/
			AtomicInteger index = new AtomicInteger(1);
			// Maps each vehicle number to a new rank based on that vehicle's earliest DC
			// processing start. If vehicle 1 first starts DC processing at 5,000 and vehicle 2 at
			// 1,000, vehicle 2 becomes 1 and vehicle 1 becomes 2. Only vehicles that have a DC
			// processing node appear in the map.
			HashMap<Integer, Integer> oldVehicleNumberToNewVehicleNumber = new HashMap<>();
			nodes.stream()
					.filter(n -> n.getType() == LastMileOptimizationNode.Type.DC_PROCESSING)
					.collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
					.values().stream()
					.map(vehicleNodes1
							-> vehicleNodes1.stream().min(Comparator.comparing(LastMileOptimizationNode::getCumulativeValue)).orElse(vehicleNodes1.get(0)))
					.sorted(Comparator.comparing(LastMileOptimizationNode::getCumulativeValue))
					.map(LastMileOptimizationNode::getVehicleNumber)
					.forEach(n -> oldVehicleNumberToNewVehicleNumber.computeIfAbsent(n, k -> index.getAndIncrement()));
			// This runs before dropped orders are added, so their -1 vehicle number never goes
			// through the map.
			nodes.forEach(n -> n.setVehicleNumber(oldVehicleNumberToNewVehicleNumber.get(n.getVehicleNumber())));

			// Orders with no routed part become ORDER_DROPPED nodes with vehicle number -1 and
			// index 0, filled from the order and its demand. The orders table reports them with
			// the dropped status.
			nodes.addAll(task.getOrders().stream()
					.filter(o -> !satisfiedOrders.contains(o))
					.map(o -> {
						LastMileOptimizationNode node = new LastMileOptimizationNode();
						node.setScenario(scenario);
						node.setType(LastMileOptimizationNode.Type.ORDER_DROPPED);
						node.setResult(result);
						node.setVehicleNumber(-1);
						node.setIndex(0);

						node.setProduct(o.getProduct());
						node.setProductId(o.getProduct().getId());
						node.setProductName(o.getProduct().getName());

						node.setQuantity(o.getQuantityInProductUnit());

						node.setDateTime(o.getDateTime());

						DemandData demand = o.getDemand();
						node.setDemandCostUnit(demand.getCostUnit());
						node.setTimePeriod(demand.getTimePeriod());
						node.setDemandRevenue(demand.getRevenue());
						node.setMinSplitRatio(demand.getMinSplitRatio());
						node.setExpectedLeadTime(demand.getExpectedLeadTime());
						node.setTimeUnit(demand.getTimeUnit());
						node.setBackorderBehavior(demand.getBackorderBehavior());

						IDestinationData facility = o.getFacilityData();

						node.setFacility(facility);
						node.setFacilityId(facility.getId());
						node.setFacilityName(facility.getName());
						return node;
					}).toList());

			result.setNodes(nodes);
		} else {
			// Without a solution the node list is empty, so the gate assignment below has nothing
			// to work on.
			result.setNodes(Collections.emptyList());
		}

		// Gates are assigned per facility and gate definition, using only loading, unloading and
		// departure nodes that have both ids set. Groups keep the node list's order, vehicle by
		// vehicle. A run of loading or unloading nodes plus the departure after it form one gate
		// use, from the first loader's time to the departure's time. That use goes to the lowest
		// gate, counted from 0, that is free for the whole span.
		result.getNodes().stream()
				.filter(n -> n.getType().isOneOf(
						LastMileOptimizationNode.Type.DC_LOADING,
						LastMileOptimizationNode.Type.DC_DEPARTURE,
						LastMileOptimizationNode.Type.ORDER_UNLOADING,
						LastMileOptimizationNode.Type.ORDER_DEPARTURE))
				.filter(n -> Objects.nonNull(n.getFacilityId()) && Objects.nonNull(n.getGateDataId()))
				.collect(Collectors.groupingBy(n -> List.of(n.getFacilityId(), n.getGateDataId())))
				.values()
				.forEach(
						nodes -> {
							// The search for a free gate always starts from gate 0.
							int gate = 0;
							HashMap<Integer, List<Long[]>> gatesOccupied = new HashMap<>();
							// The last node cannot start a use on its own, so the loop stops one
							// short.
							for (int i = 0; i < nodes.size() - 1; i++) {
								ArrayList<LastMileOptimizationNode> froms = new ArrayList<>();
								int j = i;
								LastMileOptimizationNode node = nodes.get(j);
								// Collects consecutive loading or unloading nodes, such as the
								// several DC loading nodes of a consolidated group. The first
								// other node reached is the departure that ends the use.
								for (; j < nodes.size()
										&& node.getType().isOneOf(
										LastMileOptimizationNode.Type.DC_LOADING,
										LastMileOptimizationNode.Type.ORDER_UNLOADING);
										j++, node = nodes.get(j)) {
									froms.add(node);
								}
								LastMileOptimizationNode to = node;
								LastMileOptimizationNode from = froms.get(0);
								Long[] tw = new Long[] { from.getCumulativeValue(), to.getCumulativeValue() };
								int gateToAssign = gate;
								List<Long[]> occupied;
								while (true) {
									occupied = gatesOccupied.computeIfAbsent(gateToAssign, k -> new ArrayList<>());
									boolean inRange = false;
									for (Long[] otw : occupied) {
										// Two spans overlap only when each starts before the other
										// ends, so spans that merely touch share a gate. [100,
										// 200] and [200, 300] both get gate 0, while [150, 250]
										// after [100, 200] moves to gate 1.
										if (tw[0] < otw[1] && otw[0] < tw[1]) {
											inRange = true;
											break;
										}
									}
									if (inRange) {
										gateToAssign++;
										continue;
									} else {
										break;
									}
								}
								// The span is recorded on the chosen gate, so later uses in this
								// group avoid it.
								occupied.add(tw);
								for (LastMileOptimizationNode f : froms) {
									f.setGate(gateToAssign);
								}
								to.setGate(gateToAssign);
								// incremented on next iteration, so it continues after the assigned node
								i = j;
							}
						});

		return result;
	}

	/**
	 * Shipment and order labels combine a localized counter text with a 1-based number.
	 */
	private static String generateShipmentId(int shipmentNumber) {
		return String.format("%s #%d", Messages.ALXManager_Shipment_with_counter, shipmentNumber);
	}

	private static String generateOrderId(int orderNumber) {
		return String.format("%s #%d", Messages.ALXManager_Order_with_counter, orderNumber);
	}

	/**
	 * Builds the name, value and unit rows of the run statistics. Totals come from the stored
	 * result, and times are converted from seconds into the statistics time unit. Without a
	 * solution, value cells show the dash.
	 */
	public static CustomTableData getStatisticsCustomTableData(@NotNull Result modelResult, @NotNull LastMileOptimizationResult result, LocalizedMessages localizedMessages) {
		boolean hasSolution = modelResult.isSolutionFound();
		// The objective shown is the one stored on result, not the one read from the solver
		// result.
		Long objectiveValue = result.getObjective();
		LastMileOptimizationData rc = result.getRun().getExperimentData();
		MeasurementUnit timeUnit = rc.getStatisticsSettings().getTimeUnit();
		MeasurementUnit financesUnit = rc.getStatisticsSettings().getFinancesUnit();
		Scenario scenario = result.getRun().getScenario();
		ScenarioUnitConverter unitConverter = scenario.getUnitConverter();

		double totalSlackTime = 0.0;
		double totalDriveTime = 0.0;
		double totalProcessingTime = 0.0;
		double totalTransportationCost = 0.0;
		double totalProcessingCost = 0.0;
		double totalTransportationCO2 = 0.0;
		double totalProcessingCO2 = 0.0;
		double totalRevenue = 0.0;
		long numberOfUsedVehicles = 0L;
		long satisfiedOrdersCount = 0L;
		// Starts at the full order count, so a run without a solution reports every order as
		// unsatisfied and none as satisfied.
		long unsatisfiedOrdersCount = modelResult.getTask().getOrders().size();

		if (hasSolution) {
			totalSlackTime = unitConverter.convertFromSeconds(result.getTotalSlackTimeSec(), timeUnit);
			totalDriveTime = unitConverter.convertFromSeconds(result.getTotalDriveTimeSec(), timeUnit);
			totalProcessingTime = unitConverter.convertFromSeconds(result.getTotalProcessingTimeSec(), timeUnit);
			totalProcessingCost = result.getTotalProcessingCost();
			totalTransportationCost = result.getTotalTransportationCost();
			totalTransportationCO2 = result.getTotalTransportationCO2();
			totalProcessingCO2 = result.getTotalProcessingCO2();
			totalRevenue = result.getTotalRevenue();
			satisfiedOrdersCount = result.getSatisfiedOrdersCount();
			unsatisfiedOrdersCount = result.getUnsatisfiedOrdersCount();
			numberOfUsedVehicles = result.getNumberOfUsedVehicles();
		}
		String[] names = new String[] {
				"i18n-CustomTableHeaders_Name", "i18n-CustomTableHeaders_Value", "i18n-CustomTableHeaders_Unit"
		};

		// The objective function row picks its message from whether all vehicle spans are
		// minimized. The strategy row shows the first-solution strategy's enum name.
		return new CustomTableData(
				"i18n-StatisticsNames_LastMileOptimizationStatistics",
				Arrays.stream(names)
						.map(n -> new CustomTableColumnMeta(n, CustomTableColumnMeta.ColumnType.STRING))
						.toList(),
				new ArrayList<>(
						List.of(
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_Objective),
										hasSolution ? String.valueOf(objectiveValue) : KpiMetricTypeLMO.NO_VALUE_DASH,
										"")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage("i18n-CustomTableHeader_ObjectiveFunction"),
										rc.isMinimizeAllVehiclesSpan() ? Messages.LastMileOptimization_Message_MinimizeTotalDriveTimeAndShipmentDuration
												: Messages.LastMileOptimization_Message_MinimizeTotalDriveTime,
										"")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage("i18n-CustomTableHeader_SolutionStrategy"),
										(hasSolution ? modelResult.getFirstSolutionStrategy().name() : KpiMetricTypeLMO.NO_VALUE_DASH),
										"")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_DriveTime),
										hasSolution ? UserAwareFormatters.format(totalDriveTime) : KpiMetricTypeLMO.NO_VALUE_DASH,
										timeUnit.getName())),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_SlackTime),
										hasSolution ? UserAwareFormatters.format(totalSlackTime) : KpiMetricTypeLMO.NO_VALUE_DASH,
										timeUnit.getName())),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_TransportationCosts),
										hasSolution ? UserAwareFormatters.format(totalTransportationCost) : KpiMetricTypeLMO.NO_VALUE_DASH,
										financesUnit.getName())),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_CO2),
										hasSolution ? UserAwareFormatters.format(totalTransportationCO2) : KpiMetricTypeLMO.NO_VALUE_DASH,
										"i18n-Project-Unit-CO2")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_CO2_FromProcessing),
										hasSolution ? UserAwareFormatters.format(totalProcessingCO2) : KpiMetricTypeLMO.NO_VALUE_DASH,
										"i18n-Project-Unit-CO2")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_ProcessingTime),
										hasSolution ? UserAwareFormatters.format(totalProcessingTime) : KpiMetricTypeLMO.NO_VALUE_DASH,
										timeUnit.getName())),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_ProcessingCost),
										hasSolution ? UserAwareFormatters.format(totalProcessingCost) : KpiMetricTypeLMO.NO_VALUE_DASH,
										financesUnit.getName())),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_NumberOfUsedVehicles),
										hasSolution ? String.valueOf(numberOfUsedVehicles) : KpiMetricTypeLMO.NO_VALUE_DASH,
										"i18n-Project-Unit-Vehicle")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_SatisfiedOrdersCount),
										String.valueOf(satisfiedOrdersCount),
										"i18n-Project-Unit-Order")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_UnsatisfiedOrdersCount),
										String.valueOf(unsatisfiedOrdersCount),
										"i18n-Project-Unit-Order")),
								new CustomTableDataRow(List.of(localizedMessages.getMessage(Messages.KPI_StatisticsName_RevenueLMO),
										hasSolution ? UserAwareFormatters.format(totalRevenue) : KpiMetricTypeLMO.NO_VALUE_DASH,
										financesUnit.getName()))
						)),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Gate numbers are stored from 0 and shown from 1, with the gate name included when it is not
	 * null or empty. Gate 0 without a name gives the action followed by "at gate #1". Without a
	 * gate, the action is returned alone.
	 */
	private static String getGateStatus(String baseAction, LastMileOptimizationNode node) {
		if (null != node.getGate()) {
			if (StringUtils.isEmpty(node.getGateName())) {
				return String.format("%s at gate #%d", baseAction, node.getGate() + 1);
			} else {
				return String.format("%s at '%s' gate #%d", baseAction, node.getGateName(), node.getGate() + 1);
			}
		} else {
			return baseAction;
		}
	}

	/**
	 * Builds a shipment event log with rows for arrival, idle time, creation, processing start,
	 * loading or unloading, departure and return. Non-dropped nodes are grouped by vehicle, taken
	 * in ascending vehicle order and walked in index order. Vehicles with no order processing
	 * node, or with only one node, give no rows. Shipment ids are Integer counters while rows are
	 * built; they are then replaced by labels ranked by creation time, and all rows are sorted by
	 * date.
	 */
	public static CustomTableData getShipmentScheduleCustomTableData(@NotNull LastMileOptimizationResult result, @NotNull LastMileOptimizationData data) {
		Scenario scenario = data.getScenario();
		ScenarioUnitConverter scenarioUnitConverter = scenario.getUnitConverter();
		MeasurementUnit productUnit = data.getStatisticsSettings().getProductUnit();
		MeasurementUnit timeUnit = data.getStatisticsSettings().getTimeUnit();
		MeasurementUnit financeUnit = data.getStatisticsSettings().getFinancesUnit();

		String[] names = new String[] {
				"i18n-CustomTableHeaders_ID",
				"i18n-CustomTableHeaders_Source",
				"i18n-CustomTableHeaders_VehicleType",
				"i18n-CustomTableHeaders_VehicleNumber",
				"i18n-CustomTableHeaders_PreviousLocation",
				"i18n-CustomTableHeaders_CurrentLocation",
				"i18n-CustomTableHeaders_NextLocation",
				"i18n-CustomTableHeaders_Status",
				"i18n-CustomTableHeaders_Date",
				"i18n-CustomTableHeaders_Product",
				String.format("%s, %s", "i18n-CustomTableHeaders_Amount", productUnit.getName()),
				String.format("%s, %s", "i18n-CustomTableHeaders_Duration", timeUnit.getName()),
				String.format("%s, %s", "i18n-CustomTableHeaders_Cost", financeUnit.getName()),
				String.format("%s, %s", "i18n-CustomTableHeaders_CO2", "i18n-Project-Unit-CO2"),
				String.format("%s, %s", "i18n-CustomTableHeaders_Revenue", financeUnit.getName())
		};
		// Column 8 holds dates and columns 10 to 14 hold numbers; all other columns are strings.
		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.of(8, CustomTableColumnMeta.ColumnType.DATE,
				10, CustomTableColumnMeta.ColumnType.NUMBER,
				11, CustomTableColumnMeta.ColumnType.NUMBER,
				12, CustomTableColumnMeta.ColumnType.NUMBER,
				13, CustomTableColumnMeta.ColumnType.NUMBER,
				14, CustomTableColumnMeta.ColumnType.NUMBER);

		ArrayList<Object[]> lines = new ArrayList<>();
		if (null != result.getNodes()) {
			AtomicInteger shipmentNumber = new AtomicInteger(1);
			// Revenue is summed per shipment id from order departure nodes. Each departed row
			// shows the sum reached so far for its shipment.
			HashMap<Integer, Double> shipmentNumberToRevenue = new HashMap<>();
			Long startDateTimeEpochSec = result.getStartTime();
			result.getNodes().stream()
					.filter(n -> !n.isDroppedOrderNode())
					.collect(Collectors.groupingBy(LastMileOptimizationNode::getVehicleNumber))
					.entrySet().stream()
					.sorted(Comparator.comparingInt(Map.Entry::getKey))
					.forEach(e -> {
						Integer vehicleNumber = e.getKey();
						List<LastMileOptimizationNode> nodes = e.getValue().stream().sorted(Comparator.comparing(LastMileOptimizationNode::getIndex)).toList();
						boolean hasOrders = nodes.stream().anyMatch(n -> n.getType() == LastMileOptimizationNode.Type.ORDER_PROCESSING);
						int nodesCount = nodes.size();
						if (!hasOrders || nodesCount <= 1) {
							return;
						}

						ArrayList<Object[]> shipmentLines = new ArrayList<>();
						// The first node's facility is kept as the shipper on every row of this
						// vehicle.
						String originalShipper = null;
						Integer shipmentId = null;
						LastMileOptimizationNode node;
						LastMileOptimizationNode nextNode;

						LastMileOptimizationNode firstNode = nodes.get(0);
						String vehicleName = firstNode.getVehicleType().getName();
						// The index advances inside the body by the number of nodes each step
						// handles. That is 2 per DC processing node, 2 for an order's processing
						// and unloading, and 1 otherwise.
						for (int currentNodeIndex = 0; currentNodeIndex < nodesCount; ) {
							node = nodes.get(currentNodeIndex);
							String facilityName = node.getFacility().getName();
							boolean isDepot = LastMileOptimizationNode.Type.DEPOT == node.getType();
							Long cumulValue = node.getCumulativeValue();
							nextNode = currentNodeIndex < (nodesCount - 1) ? nodes.get(currentNodeIndex + 1) : null;
							LastMileOptimizationNode nextNextNode = currentNodeIndex < (nodesCount - 2) ? nodes.get(currentNodeIndex + 2) : null;
							LastMileOptimizationNode previousNode = currentNodeIndex > 0 ? nodes.get(currentNodeIndex - 1) : null;
							// Slack is stored on departure and depot nodes and means waiting at
							// the following stop, so this node's wait comes from the previous
							// node. A start of 5,000 with a slack of 600 gives an actual arrival
							// at 4,400 and 600 seconds of idle time.
							Long slackValue = Optional.ofNullable(previousNode).map(LastMileOptimizationNode::getSlackValue).orElse(0L);
							boolean handledSlack = false;

							String nextFacilityName = getSubsequentNodeName(currentNodeIndex, 1, nodes);
							String previousFacilityName = getSubsequentNodeName(currentNodeIndex, -1, nodes);

							LocalDateTime time = getLocalDateTime(startDateTimeEpochSec, cumulValue);
							LocalDateTime arrivalIdleTime = getLocalDateTime(startDateTimeEpochSec, cumulValue - slackValue);

							// On a vehicle's first row, a shipment id is issued only when the
							// route starts at a depot; otherwise the DC processing step issues it.
							if (shipmentLines.isEmpty()) {
								originalShipper = facilityName;
								if (node.getType() == LastMileOptimizationNode.Type.DEPOT) {
									shipmentId = shipmentNumber.getAndIncrement();
								}
							} else {
								// Arrival rows are written only when the facility changes. A depot
								// with slack gets its arrival and idle rows here, marked as
								// handled so the general idle row is not repeated, followed by a
								// return row at the depot time. Other facilities get an arrival
								// row at the actual arrival time.
								if (!node.hasSameFacility(previousNode)) {
									if (isDepot && slackValue > 0) {
										shipmentLines.add(new Object[]{
												shipmentId, originalShipper, vehicleName, vehicleNumber,
												previousFacilityName, facilityName, nextFacilityName,
												"i18n-ShipmentActions_VehicleArrived", arrivalIdleTime,
												KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH,
												KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
										});

										shipmentLines.add(new Object[]{
												shipmentId, originalShipper, vehicleName, vehicleNumber,
												previousFacilityName, facilityName, nextFacilityName,
												"i18n-ShipmentActions_Idle", arrivalIdleTime,
												KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH,
												scenarioUnitConverter.convertFromSeconds(slackValue, timeUnit),
												KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
										});
										handledSlack = true;
									}

									shipmentLines.add(new Object[]{
											shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
											isDepot ? "i18n-ShipmentActions_VehicleReturned" : "i18n-ShipmentActions_VehicleArrived",
											isDepot ? time : arrivalIdleTime, KpiMetricTypeLMO.NO_VALUE_DASH,
											KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
									});
								}
							}

							/* ****************************************************************
							 * 1) Dropped orders should not be reflected in shipment schedule.
							 * 2) Slack time is shown from arrival to a node.
							 *********************************************************************/

							if (slackValue > 0 && !handledSlack) {
								// When a DC processing node follows an order departure, the new
								// shipment's id is issued only further down. So this row uses the
								// counter's next value, which that step will take.
								shipmentLines.add(new Object[]{
										(null != previousNode && LastMileOptimizationNode.Type.ORDER_DEPARTURE == previousNode.getType() && LastMileOptimizationNode.Type.DC_PROCESSING == node.getType())
												? shipmentNumber.get() : shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
										"i18n-ShipmentActions_Idle", arrivalIdleTime, KpiMetricTypeLMO.NO_VALUE_DASH,
										KpiMetricTypeLMO.NO_VALUE_DASH, scenarioUnitConverter.convertFromSeconds(slackValue, timeUnit), KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
								});
							}

							// Gathers every DC processing node up to the DC departure,
							// consolidated copies included. It sums each product's quantity in the
							// statistics product unit, and sums the processing cost and CO2.
							if (node.getType() == LastMileOptimizationNode.Type.DC_PROCESSING) {
								HashMap<Product, Double> productToLoad = new HashMap<>();

								ArrayList<LastMileOptimizationNode> processingNodes = new ArrayList<>();
								processingNodes.add(node);
								for (int i = currentNodeIndex + 1; i < nodesCount; i++) {
									LastMileOptimizationNode subsequentNode = nodes.get(i);
									if (subsequentNode.getType() == LastMileOptimizationNode.Type.DC_PROCESSING) {
										processingNodes.add(subsequentNode);
									} else if (subsequentNode.getType() == LastMileOptimizationNode.Type.DC_DEPARTURE) {
										break;
									}
								}
								double processingCost = 0.0;
								double processingCO2 = 0.0;
								for (LastMileOptimizationNode n : processingNodes) {
									productToLoad.put(n.getProduct(), productToLoad.getOrDefault(n.getProduct(), 0.0) + scenarioUnitConverter.convertUnits(n.getQuantity(), n.getProduct(), productUnit));
									processingCost += n.getCost();
									processingCO2 += n.getCo2();
								}

								// A new shipment starts here unless the vehicle has just left a
								// depot, whose shipment id was already issued.
								if (null == previousNode || LastMileOptimizationNode.Type.DEPOT != previousNode.getType()) {
									shipmentId = shipmentNumber.getAndIncrement();
								}
								double allProductsVolume = productToLoad.values().stream().mapToDouble(Double::doubleValue).sum();
								assert nextNode != null;
								// Several products are listed with their amounts; a single product
								// is shown by name.
								String productName = productToLoad.size() > 1
										? productToLoad.entrySet().stream().map(entry -> String.format("%s (%s)", entry.getKey(), UserAwareFormatters.format(entry.getValue()))).collect(Collectors.joining(", "))
										: productToLoad.keySet().iterator().next().getName();
								// Created and ProcessingStarted share the same time. Only
								// ProcessingStarted carries the duration until loading, the cost
								// and the CO2.
								for (String action : List.of("i18n-ShipmentActions_Created", "i18n-ShipmentActions_ProcessingStarted")) {
									shipmentLines.add(new Object[]{
											shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
											action, time, productName, allProductsVolume,
											switch (action) {
												case "i18n-ShipmentActions_ProcessingStarted" -> scenarioUnitConverter.convertFromSeconds(nextNode.getCumulativeValue() - cumulValue, timeUnit);
												default -> KpiMetricTypeLMO.NO_VALUE_DASH;
											},
											switch (action) {
												case "i18n-ShipmentActions_ProcessingStarted" -> processingCost;
												default -> KpiMetricTypeLMO.NO_VALUE_DASH;
											},
											switch (action) {
												case "i18n-ShipmentActions_ProcessingStarted" -> processingCO2;
												default -> KpiMetricTypeLMO.NO_VALUE_DASH;
											},
											KpiMetricTypeLMO.NO_VALUE_DASH
									});
								}

								// The next node is the first DC loading node, which holds the gate
								// and the loading start.
								String gateStatus = getGateStatus("i18n-ShipmentActions_Loading", nextNode);
								int nextNodeIndex = currentNodeIndex + 2;
								LastMileOptimizationNode dcDepartureNode = null;
								// After the first pair, processing and loading nodes alternate, so
								// the departure is found by stepping 2 from currentNodeIndex+2.
								// With processing 1, loading 1, processing 2, loading 2 and
								// departure at 0 to 4, index 2 is checked and then 4. The loading
								// duration runs from the first loading start to that departure.
								do {
									dcDepartureNode = nodes.get(nextNodeIndex);
									nextNodeIndex = nextNodeIndex + 2;
								} while (dcDepartureNode.getType() != LastMileOptimizationNode.Type.DC_DEPARTURE && nextNodeIndex < nodesCount);
								assert nextNextNode != null;

								shipmentLines.add(new Object[]{
										shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
										gateStatus,
										getLocalDateTime(startDateTimeEpochSec, nextNode.getCumulativeValue()),
										productName, allProductsVolume, scenarioUnitConverter.convertFromSeconds(dcDepartureNode.getCumulativeValue() - nextNode.getCumulativeValue(), timeUnit),
										KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
								});

								// Lands on the DC departure, which the general branch then
								// handles.
								currentNodeIndex = currentNodeIndex + processingNodes.size() * 2;
							} else if (node.getType() == LastMileOptimizationNode.Type.ORDER_PROCESSING) {
								assert nextNode != null && nextNextNode != null;

								// The next node is the order's unloading node and the one after it
								// the order departure. Processing lasts until unloading starts,
								// and unloading lasts until the departure.
								double volume = scenarioUnitConverter.convertUnits(nextNode.getQuantity(), nextNode.getProduct(), productUnit);
								shipmentLines.add(new Object[]{
										shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
										"i18n-ShipmentActions_ProcessingStarted", time, nextNode.getProduct().getName(), volume,
										scenarioUnitConverter.convertFromSeconds(nextNode.getCumulativeValue() - cumulValue, timeUnit),
										KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
								});

								shipmentLines.add(new Object[]{
										shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
										getGateStatus("i18n-ShipmentActions_Unloading", nextNode),
										getLocalDateTime(startDateTimeEpochSec, nextNode.getCumulativeValue()),
										nextNode.getProduct().getName(), volume,
										scenarioUnitConverter.convertFromSeconds(nextNextNode.getCumulativeValue() - nextNode.getCumulativeValue(), timeUnit),
										KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH
								});

								currentNodeIndex = currentNodeIndex + 2;
							} else {
								// Only order departures carry revenue; it is added to the
								// shipment's running total before the departed row reads it.
								if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType() && null != node.getRevenue()) {
									shipmentNumberToRevenue.put(shipmentId, shipmentNumberToRevenue.getOrDefault(shipmentId, 0.0) + node.getRevenue());
								}
								currentNodeIndex = currentNodeIndex + 1;
							}
							// A departed row is written when leaving a facility. Its duration is
							// the travel time: next start minus this start minus the slack waited
							// at the next stop, so 3,000 − 2,000 − 200 gives 800 seconds. Cost and
							// CO2 are the leg values set in createResult.
							if (!isDepot && !node.hasSameFacility(nextNode)) {
								Double revenue = shipmentNumberToRevenue.get(shipmentId);
								shipmentLines.add(new Object[]{
										shipmentId, originalShipper, vehicleName, vehicleNumber, previousFacilityName, facilityName, nextFacilityName,
										"i18n-ShipmentActions_VehicleDeparted", time, KpiMetricTypeLMO.NO_VALUE_DASH, KpiMetricTypeLMO.NO_VALUE_DASH,
										null != nextNode ? scenarioUnitConverter.convertFromSeconds((nextNode.getCumulativeValue() - cumulValue - node.getSlackValue()), timeUnit) : KpiMetricTypeLMO.NO_VALUE_DASH,
										null != node.getCost() ? node.getCost() : KpiMetricTypeLMO.NO_VALUE_DASH,
										null != node.getCo2() ? node.getCo2() : KpiMetricTypeLMO.NO_VALUE_DASH, null != revenue ? revenue : KpiMetricTypeLMO.NO_VALUE_DASH
								});
							}
						}
						lines.addAll(shipmentLines);
					});
		}

		HashMap<Integer, String> oldShipmentNumberToNewShipmentId = new HashMap<>();
		AtomicInteger index = new AtomicInteger(1);

		/* ******************************************************
		 * Reassign shipmentIds - sort primarily by first created shipment
		 *  1) group by shipmentId
		 *  2) use created row as objects to compare by date
		 ********************************************************/
		lines.stream()
				.collect(Collectors.groupingBy(l -> l[0]))
				.values().stream()
				.map(ll -> {
					// Each shipment is ranked by its Created row. A group without one yields null
					// and is left out of the ranking.
					for (Object[] l : ll)
						if (StringUtils.equals((String) l[7], "i18n-ShipmentActions_Created"))
							return l;
					return null;
				})
				.filter(Objects::nonNull)
				.sorted(Comparator.comparing(l -> (LocalDateTime) l[8]))
				.forEach(l -> oldShipmentNumberToNewShipmentId.computeIfAbsent((Integer) l[0], k -> generateShipmentId(index.getAndIncrement())));
		// Each row's Integer id is replaced by its label. Shipments created at seconds 500 and 100
		// become #2 and #1.
		lines.forEach(l -> l[0] = oldShipmentNumberToNewShipmentId.get(l[0]));

		// Rows are sorted by the date column. The stream sort is stable, so rows with equal dates,
		// such as Created and ProcessingStarted, keep their build order.
		return new CustomTableData(
				"i18n-StatisticsNames_ShipmentsScheduleLMO",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING)))
						.toList(),
				lines.stream().sorted(Comparator.comparing(line -> ((LocalDateTime) line[8]))).map(List::of).map(CustomTableDataRow::new).toList(),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Lists one row per DC or order processing node: facility, vehicle type, product, processing
	 * duration, cost, CO2 and facility type ordinal. The duration runs to the next node's start.
	 * Consolidated DC processing copies share the first node's times, so each has the full
	 * duration. When the next order processing node is reached, that duration is split among them
	 * by quantity: 10 minutes with 30 and 10 units gives 7.5 and 2.5.
	 */
	public static CustomTableData getProcessingTechnicalCustomTableData(@NotNull LastMileOptimizationResult result, @NotNull LastMileOptimizationData data) {
		Scenario scenario = data.getScenario();
		ScenarioUnitConverter scenarioUnitConverter = scenario.getUnitConverter();
		MeasurementUnit timeUnit = data.getStatisticsSettings().getTimeUnit();
		MeasurementUnit volumeUnit = data.getStatisticsSettings().getProductUnit();

		String[] names = new String[] {
				"i18n-CustomTableHeaders_Source",
				"i18n-CustomTableHeaders_VehicleType",
				"i18n-CustomTableHeaders_Product",
				"i18n-CustomTableHeaders_Duration", "i18n-CustomTableHeaders_Cost", "i18n-CustomTableHeaders_CO2", "i18n-CustomTableHeaders_Status"
		};
		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.of(
				4, CustomTableColumnMeta.ColumnType.NUMBER,
				5, CustomTableColumnMeta.ColumnType.NUMBER,
				6, CustomTableColumnMeta.ColumnType.NUMBER,
				7, CustomTableColumnMeta.ColumnType.NUMBER);

		ArrayList<Object[]> lines = new ArrayList<>();
		if (null != result.getNodes()) {
			List<LastMileOptimizationNode> nodes = result.getNodes();
			ArrayList<Double> dcProcessingAmounts = new ArrayList<>();
			ArrayList<Object[]> dcRows = new ArrayList<>();

			for (int i = 0; i < nodes.size(); i++) {
				LastMileOptimizationNode node = nodes.get(i);
				if (node.getType().isOneOf(LastMileOptimizationNode.Type.DC_PROCESSING, LastMileOptimizationNode.Type.ORDER_PROCESSING)) {
					if (LastMileOptimizationNode.Type.ORDER_PROCESSING == node.getType()) {
						// A single DC row keeps its full duration. The pending rows and amounts
						// are reset at every order processing node.
						if (dcRows.size() > 1) {
							double overallAmount = dcProcessingAmounts.stream().mapToDouble(d -> d).sum();
							for (int j = 0; j < dcRows.size(); j++) {
								dcRows.get(j)[3] = ((Double) dcRows.get(j)[3]) * dcProcessingAmounts.get(j) / overallAmount;
							}
						}
						dcRows = new ArrayList<>();
						dcProcessingAmounts = new ArrayList<>();
					}
					// A processing node is always followed by its loading or unloading node.
					LastMileOptimizationNode nextNode = nodes.get(i + 1);
					Object[] row = new Object[] {
							node.getFacility().getName(),
							node.getVehicleType().getName(),
							node.getProduct().getName(),
							scenarioUnitConverter.convertFromSeconds(nextNode.getCumulativeValue() - node.getCumulativeValue(), timeUnit),
							Optional.ofNullable(node.getCost()).orElse(0.0),
							Optional.ofNullable(node.getCo2()).orElse(0.0),
							node.getFacility().getFacilityType().ordinal()
					};
					lines.add(row);
					// Only DC rows are queued for the split, with their quantities in the
					// statistics product unit.
					if (LastMileOptimizationNode.Type.DC_PROCESSING == node.getType()) {
						dcProcessingAmounts.add(scenarioUnitConverter.convertUnits(node.getQuantity(), node.getProduct(), volumeUnit));
						dcRows.add(row);
					}
				}
			}
		}

		return new CustomTableData(
				"i18n-StatisticsNames_ShipmentsProcessingTechnicalCustomTableLMO",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING)))
						.toList(),
				lines.stream().map(List::of).map(CustomTableDataRow::new).toList(),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Lists each order departure with its source DC, taken as the last DC departure before it in
	 * the node list. Order departures that come before any DC departure get a null source.
	 */
	public static CustomTableData getDepartureTechnicalCustomTableData(@NotNull LastMileOptimizationResult result, @NotNull LastMileOptimizationData data) {
		Scenario scenario = data.getScenario();

		String[] names = new String[] {
				"i18n-CustomTableHeaders_Source",
				"i18n-CustomTableHeaders_Product",
				"i18n-CustomTableHeaders_Destination",
				"i18n-CustomTableHeaders_Revenue"
		};
		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.of(4, CustomTableColumnMeta.ColumnType.NUMBER);

		ArrayList<Object[]> lines = new ArrayList<>();
		if (null != result.getNodes()) {
			List<LastMileOptimizationNode> nodes = result.getNodes();
			String dcName = null;

			for (int i = 0; i < nodes.size(); i++) {
				LastMileOptimizationNode node = nodes.get(i);
				if (LastMileOptimizationNode.Type.DC_DEPARTURE == node.getType()) {
					dcName = node.getFacility().getName();
				} else if (LastMileOptimizationNode.Type.ORDER_DEPARTURE == node.getType()) {
					lines.add(new Object[] {
							dcName,
							node.getProduct().getName(),
							node.getFacility().getName(),
							Optional.ofNullable(node.getRevenue()).orElse(0.0),
					});
				}
			}
		}

		return new CustomTableData(
				"i18n-StatisticsNames_ShipmentsDepartureTechnicalCustomTableLMO",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING)))
						.toList(),
				lines.stream().map(List::of).map(CustomTableDataRow::new).toList(),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Builds the shipments table from prepared rows, keeping only APPROVED ones. Column titles
	 * with units come from ShipmentTableRow; columns 5 and 6 are dates and 7 to 15 are numbers.
	 */
	public static CustomTableData getShipmentsCustomTableData(@NotNull List<ShipmentTableRow> shipmentTableRows, @NotNull LastMileOptimizationData data, LocalizedMessages localizedMessages) {
		String[] names = new String[] {
				"i18n-CustomTableHeaders_ID",
				"i18n-CustomTableHeaders_Source",
				"i18n-CustomTableHeaders_Destinations",
				"i18n-CustomTableHeaders_VehicleType",
				"i18n-CustomTableHeaders_VehicleNumber",
				"i18n-CustomTableHeaders_StartDate",
				"i18n-CustomTableHeaders_EndDate",
				ShipmentTableRow.getAmountColumnName(data, localizedMessages),
				ShipmentTableRow.getTotalTravelTimeColumnName(data, localizedMessages),
				ShipmentTableRow.getTotalSlackTimeColumnName(data, localizedMessages),
				ShipmentTableRow.getShipmentDurationTimeColumnName(data, localizedMessages),
				ShipmentTableRow.getTransportationCostColumnName(data, localizedMessages),
				ShipmentTableRow.getProcessingCostColumnName(data, localizedMessages),
				ShipmentTableRow.getTotalRouteCostColumnName(data, localizedMessages),
				ShipmentTableRow.getCO2ColumnName(),
				ShipmentTableRow.getRevenueColumnName(data, localizedMessages)
		};
		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.ofEntries(
				Map.entry(5, CustomTableColumnMeta.ColumnType.DATE),
				Map.entry(6, CustomTableColumnMeta.ColumnType.DATE),
				Map.entry(7, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(8, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(9, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(10, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(11, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(12, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(13, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(14, CustomTableColumnMeta.ColumnType.NUMBER),
				Map.entry(15, CustomTableColumnMeta.ColumnType.NUMBER)
		);

		Scenario scenario = data.getScenario();
		return new CustomTableData(
				"i18n-StatisticsNames_ShipmentsLMO",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING)))
						.toList(),
				new ArrayList<>(
						shipmentTableRows.stream()
								.filter(shipmentTableRow -> Status.APPROVED == shipmentTableRow.getStatus())
								.map(shipmentTableRow -> new Object[] {
										shipmentTableRow.getStringShipmentId(),
										shipmentTableRow.getSourceName(),
										shipmentTableRow.getDestinationsString(),
										shipmentTableRow.getVehicleName(),
										shipmentTableRow.getVehicleNumber(),
										shipmentTableRow.getStartDateTime(),
										shipmentTableRow.getEndDateTime(),
										shipmentTableRow.getAmount(),
										shipmentTableRow.getTravelTime(),
										shipmentTableRow.getSlackTime(),
										shipmentTableRow.getShipmentDurationTime(),
										shipmentTableRow.getTransportationCost(),
										shipmentTableRow.getProcessingCost(),
										shipmentTableRow.getRouteCost(),
										shipmentTableRow.getCo2(),
										shipmentTableRow.getRevenue()
								}).map(List::of).map(CustomTableDataRow::new).toList()),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Builds the milk run table from prepared rows, keeping only APPROVED ones; the duration and
	 * distance columns are numeric.
	 */
	public static CustomTableData getMilkRunsCustomTableData(@NotNull List<MilkRunTableRow> milkRunTableRows, @NotNull LastMileOptimizationData data, LocalizedMessages localizedMessages) {
		Scenario scenario = data.getScenario();
		String[] names = new String[] {
				"i18n-CustomTableHeaders_Source",
				"i18n-CustomTableHeaders_Destinations",
				"i18n-CustomTableHeaders_VehicleType",
				MilkRunTableRow.getShipmentDurationTimeColumnName(data, localizedMessages),
				MilkRunTableRow.getTotalDistanceColumnName(data, localizedMessages)
		};
		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.of(3, CustomTableColumnMeta.ColumnType.NUMBER, 4, CustomTableColumnMeta.ColumnType.NUMBER);

		return new CustomTableData(
				"i18n-StatisticsNames_MilkRuns",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING)))
						.toList(),
				milkRunTableRows.stream()
						.filter(milkRunTableRow -> Status.APPROVED == milkRunTableRow.getStatus())
						.map(milkRunTableRow -> new Object[] {
								milkRunTableRow.getSourceName(),
								milkRunTableRow.getDestinationsCommaSeparatedList(),
								milkRunTableRow.getVehicleName(),
								milkRunTableRow.getDriveTime(),
								milkRunTableRow.getDistance()
						}).map(List::of).map(CustomTableDataRow::new).toList(),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * Lists one row per order departure or dropped order node, sorted by order date, then customer
	 * name, and numbered in that order. Each routed order part gives its own row, so an order
	 * delivered in parts appears once per part. The delivered cell is the departure time. A
	 * dropped order gets an empty delivered cell, which column 6 shows as N/A, and the dropped
	 * status.
	 */
	public static CustomTableData getOrdersCustomTableData(@NotNull LastMileOptimizationResult result, @NotNull LastMileOptimizationData data) {
		Scenario scenario = data.getScenario();
		ScenarioUnitConverter unitConverter = scenario.getUnitConverter();
		MeasurementUnit productUnit = data.getStatisticsSettings().getProductUnit();
		MeasurementUnit timeUnit = data.getStatisticsSettings().getTimeUnit();

		String[] names = new String[] {
				"i18n-CustomTableHeaders_ID",
				"i18n-CustomTableHeaders_Customer",
				"i18n-CustomTableHeaders_Product",
				String.format("%s, %s", "i18n-CustomTableHeaders_Amount", productUnit.getName()),
				"i18n-CustomTableHeaders_Created",
				String.format("%s, %s", "i18n-CustomTableHeaders_ExpectedLeadTime", timeUnit.getName()),
				"i18n-CustomTableHeaders_Delivered",
				"i18n-CustomTableHeaders_Status"
		};

		Map<Integer, CustomTableColumnMeta.ColumnType> types = Map.of(
				3, CustomTableColumnMeta.ColumnType.NUMBER,
				4, CustomTableColumnMeta.ColumnType.DATE,
				6, CustomTableColumnMeta.ColumnType.DATE);

		Set<Integer> showEmptyAsNAColumnIndices = Set.of(6);

		// Cumulative values are turned back into dates from the stored start time.
		Long startDateTimeEpochSec = result.getStartTime();
		AtomicInteger orderId = new AtomicInteger(1);

		return new CustomTableData(
				"i18n-StatisticsNames_Orders",
				IntStream.range(0, names.length)
						.mapToObj(i -> new CustomTableColumnMeta(names[i], types.getOrDefault(i, CustomTableColumnMeta.ColumnType.STRING), showEmptyAsNAColumnIndices.contains(i)))
						.toList(),
				result.getNodes().stream()
						.filter(n -> n.getType().isOneOf(LastMileOptimizationNode.Type.ORDER_DEPARTURE, LastMileOptimizationNode.Type.ORDER_DROPPED))
						.sorted(Comparator.comparing(LastMileOptimizationNode::getDateTime).thenComparing(LastMileOptimizationNode::getFacilityName))
						.map(n -> new Object[] {
								generateOrderId(orderId.getAndIncrement()),
								n.getFacility().getName(),
								n.getProduct().getName(),
								unitConverter.convertUnits((double) n.getQuantity(), n.getProduct(), productUnit),
								n.getDateTime(),
								unitConverter.convertUnits(n.getExpectedLeadTime(), n.getTimeUnit(), timeUnit),
								n.getType() == LastMileOptimizationNode.Type.ORDER_DROPPED ? ""
										: getLocalDateTime(startDateTimeEpochSec, n.getCumulativeValue()),
								n.getType() == LastMileOptimizationNode.Type.ORDER_DROPPED
										? Messages.LastMileOptimization_Status_Dropped
										: Messages.LastMileOptimization_Status_Satisfied
						}).map(o -> new CustomTableDataRow(Arrays.stream(o).toList())).toList(),
				new CustomTableDataRowEntityTimePeriod(
						scenario.getStartDate(),
						scenario.getEndDate()
				),
				false);
	}

	/**
	 * The manager turns a solver index into a node number, which is used as a position in the
	 * task's node list.
	 */
	private static Node getNodeAtIndex(RoutingIndexManager manager, List<Node> nodes, long index) {
		return nodes.get(manager.indexToNode(index));
	}

	/**
	 * Finds the target-scenario entity matching sourcePersistable by position. The source and
	 * target collections must list matching entities at the same index with the same name. Null
	 * input gives null. Results are cached in the shared map; computeIfAbsent does not store a
	 * null result, so an unmatched entity is looked up again on each call.
	 */
	private static IPersistable getTargetPersistable(
			Map<IPersistable, IPersistable> sourcePersistableToTargetPersistable,
			Map<IPersistable, Integer> sourcePersistableToCollectionIndex,
			@Nullable IPersistable sourcePersistable,
			List<? extends IPersistable> sourceCollection,
			List<? extends IPersistable> targetCollection
	) {
		return Optional.ofNullable(sourcePersistable)
				.map(p -> sourcePersistableToTargetPersistable.computeIfAbsent(
						p,
						k -> {
							// The first miss indexes the whole source collection at once. Both
							// maps are shared across entity kinds, which works because the
							// entities themselves are the keys.
							if (!sourcePersistableToCollectionIndex.containsKey(k)) {
								IntStream.range(0, sourceCollection.size())
										.forEach(i -> sourcePersistableToCollectionIndex.put(sourceCollection.get(i), i));
							}
							Integer index = sourcePersistableToCollectionIndex.get(k);
							IPersistable targetPersistable = targetCollection.get(index);
							// A name mismatch at the same index logs a warning and leaves the
							// reference null.
							if (!p.getName().equals(targetPersistable.getName())) {
								// Not a normal situation, cannot find target mapping
								log.warn("Persistables with different names are located at the same index in the source and target scenarios.");
								return null;
							} else {
								return targetPersistable;
							}
						}))
				.orElse(null);
	}

	/**
	 * Only the start time and the nodes are set on the new result. Each node is copied with its id
	 * cleared and linked to the new result. Its facility, vehicle type, product and time period
	 * are then swapped for the target scenario's entities, and the stored ids follow the swapped
	 * entities.
	 */
	public static LastMileOptimizationResult clone(LastMileOptimizationResult sourceResult, Scenario targetScenario) {
		LastMileOptimizationResult targetResult = new LastMileOptimizationResult();
		targetResult.setStartTime(sourceResult.getStartTime());
		Scenario sourceScenario = sourceResult.getRun().getScenario();
		HashMap<IPersistable, IPersistable> sourcePersistableToTargetPersistable = new HashMap<>();
		HashMap<IPersistable, Integer> sourcePersistableToCollectionIndex = new HashMap<>();
		targetResult.setNodes(
				sourceResult.getNodes().stream()
						.map(n -> {
							// Facilities that are neither customers nor DCs keep the source
							// reference copied by toBuilder.
							LastMileOptimizationNode targetNode = n.toBuilder().id(null).result(targetResult).build();
							if (n.getFacility() instanceof CustomerData) {
								targetNode.setFacility((IFacilityData) getTargetPersistable(
										sourcePersistableToTargetPersistable,
										sourcePersistableToCollectionIndex,
										n.getFacility(),
										sourceScenario.getCustomers(),
										targetScenario.getCustomers()
								));
							} else if (n.getFacility() instanceof DCData) {
								targetNode.setFacility((IFacilityData) getTargetPersistable(
										sourcePersistableToTargetPersistable,
										sourcePersistableToCollectionIndex,
										n.getFacility(),
										sourceScenario.getDcs(),
										targetScenario.getDcs()
								));
							}
							targetNode.setVehicleType((VehicleType) getTargetPersistable(
									sourcePersistableToTargetPersistable,
									sourcePersistableToCollectionIndex,
									n.getVehicleType(),
									sourceScenario.getVehicleTypes(),
									targetScenario.getVehicleTypes()
							));
							targetNode.setProduct((Product) getTargetPersistable(
									sourcePersistableToTargetPersistable,
									sourcePersistableToCollectionIndex,
									n.getProduct(),
									sourceScenario.getProducts(),
									targetScenario.getProducts()
							));
							targetNode.setDemandCostUnit(n.getDemandCostUnit());
							targetNode.setTimeUnit(n.getTimeUnit());
							// The all-periods group is taken directly from the target scenario,
							// while period groups and single periods are matched by position.
							if (n.getTimePeriod() instanceof AllPeriodsGroup) {
								targetNode.setTimePeriod(targetScenario.getAllPeriodsGroup());
							} else if (n.getTimePeriod() instanceof TimePeriodGroup) {
								targetNode.setTimePeriod((ATimePeriod) getTargetPersistable(
										sourcePersistableToTargetPersistable,
										sourcePersistableToCollectionIndex,
										n.getTimePeriod(),
										sourceScenario.getPeriodGroups(),
										targetScenario.getPeriodGroups()
								));
							} else if (n.getTimePeriod() instanceof TimePeriod) {
								targetNode.setTimePeriod((ATimePeriod) getTargetPersistable(
										sourcePersistableToTargetPersistable,
										sourcePersistableToCollectionIndex,
										n.getTimePeriod(),
										sourceScenario.getPeriods(),
										targetScenario.getPeriods()
								));
							}
							// Ids are refreshed only when a target entity was found. Otherwise the
							// source ids copied by toBuilder stay, next to a null reference.
							if (null != targetNode.getVehicleType()) {
								targetNode.setVehicleTypeId(targetNode.getVehicleType().getId());
							}
							if (null != targetNode.getFacility()) {
								targetNode.setFacilityId(targetNode.getFacility().getId());
							}
							if (null != targetNode.getProduct()) {
								targetNode.setProductId(targetNode.getProduct().getId());
							}
							return targetNode;
						})
						.toList()
		);
		return targetResult;
	}

}
