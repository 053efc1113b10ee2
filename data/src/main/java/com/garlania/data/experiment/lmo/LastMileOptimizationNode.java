/*
 * JPA entity for one step of a vehicle's route, or a dropped order, in a last-mile optimization
 * result. It carries times, distance, money and CO2 values and the order's demand settings.
 * Facility, product and vehicle type are each kept three ways: an unconstrained reference, an id
 * and a name. The wrapper getters resolve the current scenario object from these through find, and
 * the combined getters choose between the stored reference and that object in a fixed order;
 * hasSameFacility and the id getters build on them.
 */
package com.garlania.data.experiment.lmo;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.BackorderBehavior;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;

/**
 * One step of a vehicle's route in a last-mile optimization result: a depot visit, the processing,
 * loading and departure at a DC, the processing, unloading and departure at an order's customer, or
 * an order that was dropped.
 * <p>
 * The facility, product and vehicle type are referenced without a database constraint, so the
 * scenario objects can be deleted; their ids and names are kept as well. A "wrapper" is the object
 * with the kept id (or name) as it is found in the scenario now, null when it no longer exists.
 */
@Getter
@Setter
@Entity
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LastMileOptimizationNode implements IModelObject {

	/** Kind of route step. */
	public enum Type {
		DEPOT, DC_PROCESSING, DC_LOADING, DC_DEPARTURE, ORDER_PROCESSING, ORDER_UNLOADING, ORDER_DEPARTURE,
		ORDER_DROPPED;

		/**
		 * Linear check against the given types; with no arguments it returns false.
		 */
		public boolean isOneOf(Type... types) {
			return Arrays.asList(types).contains(this);
		}
	}

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	@ManyToOne
	private LastMileOptimizationResult result;

	@Enumerated(EnumType.STRING)
	private Type type;

	/** Number of the vehicle driving the route; -1 for dropped orders. */
	private int vehicleNumber;

	/** Position of the step in the vehicle's route. */
	private int index;

	@ManyToOne(targetEntity = AFacilityData.class)
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private IFacilityData facility;

	private Long facilityId;

	private String facilityName;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Product product;

	private Long productId;

	private String productName;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private VehicleType vehicleType;

	private Long vehicleTypeId;

	private String vehicleName;

	/** Quantity of the order in the product's unit. */
	private Double quantity;

	/** Quantity of the order in the statistics product unit. */
	private Double quantityInStatsUnit;

	/** Date and time of the order. */
	private LocalDateTime dateTime;

	/** Time of the step in seconds from the start of the optimization. */
	private long cumulativeValue;

	/** Waiting time in seconds after the step. */
	private long slackValue;

	/** Distance in meters to the next step (departure steps). */
	private Long distance;

	private Double revenue;

	private Double cost;

	private Double co2;

	/** Number of the gate used at the facility. */
	private Integer gate;

	private Long gateDataId;

	private String gateName;

	// ---- the order's demand settings, for rebuilding demand from a result

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private MeasurementUnit demandCostUnit;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private ATimePeriod timePeriod;

	private double demandRevenue;

	private double minSplitRatio;

	private double expectedLeadTime;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private MeasurementUnit timeUnit;

	@Enumerated(EnumType.STRING)
	private BackorderBehavior backorderBehavior;

	public boolean isDroppedOrderNode() {
		return type == Type.ORDER_DROPPED;
	}

	/** Seconds between the other step and this one. */
	public long getTimeDiff(LastMileOptimizationNode other) {
		// Positive when this step comes later, e.g. this at 900 and the other at 600 give 300;
		// other must not be null.
		return cumulativeValue - other.getCumulativeValue();
	}

	public boolean hasSameFacility(LastMileOptimizationNode other) {
		// Compares the resolved ids, not the objects; two nodes whose facility ids both resolve to
		// null count as the same facility.
		return other != null && Objects.equals(getFacilityIdOrFromWrapper(), other.getFacilityIdOrFromWrapper());
	}

	// ---- wrappers: the objects as found in the scenario now

	public IFacilityData getFacilityWrapper() {
		// The kept facilityId wins over the reference's id; the name is passed too but is used
		// only when neither id exists.
		return find(IFacilityData.class, facilityId != null ? facilityId : idOf(facility), facilityName);
	}

	public Product getProductWrapper() {
		return find(Product.class, productId != null ? productId : idOf(product), productName);
	}

	public VehicleType getVehicleTypeWrapper() {
		return find(VehicleType.class, vehicleTypeId != null ? vehicleTypeId : idOf(vehicleType), vehicleName);
	}

	/**
	 * Prefers the stored reference and asks the scenario only when it is null, while
	 * getWrapperOrFacility below prefers the scenario's current object; pick by whether the stored
	 * or the current object matters.
	 */
	public IFacilityData getFacilityOrWrapper() {
		return facility != null ? facility : getFacilityWrapper();
	}

	public IFacilityData getWrapperOrFacility() {
		IFacilityData wrapper = getFacilityWrapper();
		return wrapper != null ? wrapper : facility;
	}

	public Product getProductOrWrapper() {
		return product != null ? product : getProductWrapper();
	}

	public VehicleType getVehicleTypeOrWrapper() {
		return vehicleType != null ? vehicleType : getVehicleTypeWrapper();
	}

	public VehicleType getWrapperOrVehicleType() {
		VehicleType wrapper = getVehicleTypeWrapper();
		return wrapper != null ? wrapper : vehicleType;
	}

	/**
	 * Order: kept id, then the current scenario object's id, then the stored reference's id; null
	 * when none resolves.
	 */
	public Long getFacilityIdOrFromWrapper() {
		return facilityId != null ? facilityId : idOf(getWrapperOrFacility());
	}

	public Long getProductIdOrFromWrapper() {
		if (productId != null) {
			return productId;
		}
		Product wrapper = getProductWrapper();
		return idOf(wrapper != null ? wrapper : product);
	}

	public Long getVehicleTypeIdOrFromWrapper() {
		return vehicleTypeId != null ? vehicleTypeId : idOf(getWrapperOrVehicleType());
	}

	/**
	 * Null, and objects that are not IModelObject, give null.
	 */
	private static Long idOf(Object object) {
		return object instanceof IModelObject m ? m.getId() : null;
	}

	/** The scenario object of the given type with the id, or else with the name; null if none. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T find(Class<T> type, Long id, String name) {
		// With no scenario to search, or nothing to search by, the result is null at once.
		if (scenario == null || (id == null && name == null)) {
			return null;
		}
		// Types outside IPersistable are not listed from the scenario, so they always resolve to
		// null.
		if (!IPersistable.class.isAssignableFrom(type)) {
			return null;
		}
		T byName = null;
		for (Object candidate : scenario.getPersistables(true, (Class) type)) {
			IPersistable p = (IPersistable) candidate;
			// An id match returns at once; otherwise the first object with the kept name is
			// remembered.
			if (id != null && id.equals(p.getId())) {
				return (T) p;
			}
			if (byName == null && name != null && name.equals(p.getName())) {
				byName = (T) p;
			}
		}
		// The name match is used only when no id was kept: with id 7 and name "A", an object named
		// "A" with id 9 is ignored, and the result is null if id 7 is gone.
		return id == null ? byName : null;
	}
}
