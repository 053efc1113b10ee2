/*
 * Entity describing which product flows the network optimization may use, and how those flows are
 * bounded and penalized. Source, destination, products and period are each one reference that may
 * be a group. The scenario constructor fills them with the scenario's all-sites, all-customers,
 * all-products and all-periods groups, and getFlatSites and getFlatDestinations expand groups into
 * fresh lists of members. Units, distance and time limits, and the optional internal expression
 * refine the flows; an assigned name makes the constraint usable as an expression variable.
 */
package com.garlania.data.no.constraint;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.ANOPersistable;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Allows product flows from the source to the destination in the periods (only flows some flow
 * constraint allows exist), within [minThroughput, maxThroughput] per source, destination, product
 * and period, or exactly fixedValue when fixed. Leaving the bounds costs the penalties per unit.
 * The expand flags (all set by default) say over which dimensions an internal expression is built
 * one constraint each.
 */
@Entity(name = "LinearFlowConstraint")
@Getter
@Setter
@NoArgsConstructor
public class LinearFlowConstraint extends ANOPersistable implements IPossiblyLinearExpression, ILinearConstraint {

	/**
	 * Both interface-typed facility fields need targetEntity so that the persistence provider can
	 * map them to the AFacilityData entity.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	/**
	 * With expandSources off, a source group is covered by one internal-expression constraint
	 * instead of one constraint per source.
	 */
	private boolean expandSources = true;

	@ManyToOne(targetEntity = AFacilityData.class)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCT_FLOWS_IDENTICAL_DESTINATION_SOURCE_ERROR)
	private IDestinationData destination;

	private boolean expandDestinations = true;

	/**
	 * Despite the plural name, this holds one product or one product group.
	 */
	@ManyToOne
	private AProduct products;

	private boolean expandProducts = true;

	@ManyToOne
	private ATimePeriod timePeriod;

	private boolean expandPeriods = true;

	/** Vehicle types the flows may use; empty for all of the scenario. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany
	@JoinTable(name = "LinearFlowConstraint_vehicleTypes")
	private List<VehicleType> vehicleTypes = new ArrayList<>();

	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCT_FLOWS_MIN_MAX_ERROR)
	private double minThroughput;

	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCT_FLOWS_MIN_MAX_ERROR)
	private double maxThroughput;

	/** Cost per unit below minThroughput, in costUnit. */
	private double downPenalty;

	/** Cost per unit above maxThroughput, in costUnit; 0 makes maxThroughput a hard bound. */
	private double upPenalty;

	private boolean fixed;

	@ValidationField(rule = ValidationFieldRuleEnum.FIXED_VALUE_LINEAR_FLOW_CONSTR_VALIDATION)
	private double fixedValue;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit productUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	/** Longest path a flow may take, in distanceUnit; 0 for no limit. */
	private double distanceLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit distanceUnit;

	/** Longest travel time a flow may take, in timeUnit; 0 for no limit. */
	private double timeLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/**
	 * A non-empty name makes the interface's default isExpression true, so expression members can
	 * then reference this constraint through IPLEWrapper.
	 */
	private String assignedName;

	/** Comparison of the flows with the internal expression. */
	@Enumerated(EnumType.STRING)
	private ConstraintType constraintType = ConstraintType.LE;

	/** Stock terms the flows are compared with; null for none. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private LinearExpression internalExpression;

	public LinearFlowConstraint(Scenario scenario) {
		super(scenario);
		// With a null scenario all four references stay null, and the flat lists are then empty.
		if (scenario != null) {
			source = scenario.getAllSitesGroup();
			destination = scenario.getAllCustomersGroup();
			products = scenario.getAllProductsGroup();
			timePeriod = scenario.getAllPeriodsGroup();
		}
	}

	/** The sources, groups expanded. */
	public List<ISourceData> getFlatSites() {
		// A group yields its flat sources copied into a new list, so callers may modify the
		// result; a single source gives a one-element list and no source an empty one.
		if (source instanceof IFacilityGroup g) {
			return new ArrayList<>(g.getFlatSources());
		}
		List<ISourceData> result = new ArrayList<>();
		if (source != null) {
			result.add(source);
		}
		return result;
	}

	/** The destinations, groups expanded. */
	public List<IDestinationData> getFlatDestinations() {
		// Mirrors getFlatSites, but asks the group for its flat destinations.
		if (destination instanceof IFacilityGroup g) {
			return new ArrayList<>(g.getFlatDestinations());
		}
		List<IDestinationData> result = new ArrayList<>();
		if (destination != null) {
			result.add(destination);
		}
		return result;
	}
}
