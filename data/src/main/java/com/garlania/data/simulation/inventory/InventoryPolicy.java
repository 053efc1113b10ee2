/*
 * A persisted inventory policy of a site, product and time period: initial stock, the basis its
 * levels are measured in, and periodic-check settings, with the rule itself held as an
 * IInventoryPolicyType custom type. The scenario constructor fills in the all-periods group and
 * the default time unit. The copy constructor duplicates the settings for a new row, and
 * getPeriodDays converts the stored period to days.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How a site replenishes products in a time period; the rule itself is the custom type
 * ({@link IInventoryPolicyType}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InventoryPolicy extends ASimulationCustomizedPersistable<IInventoryPolicyType> {

	/**
	 * Typed by interface and mapped to AFacilityData. It may be a group, which getFlatSites
	 * expands.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData site;

	/**
	 * A single product reference, mapped as AProduct.
	 */
	@ManyToOne
	private AProduct products;

	/**
	 * This rule is checked only in last-mile optimization experiments.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_INVENTORY_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ManyToOne
	private ATimePeriod timePeriod;

	/** stock at the start of the simulation, in product units */
	private double initialStock;

	/**
	 * Stored by constant name, so renaming a constant breaks stored rows; Quantity by default.
	 */
	@Enumerated(EnumType.STRING)
	private InventoryPolicyBasis basis = InventoryPolicyBasis.Quantity;

	/** days of past demand the DaysOfSupplyHistoric basis looks back on */
	@ValidationField(rule = ValidationFieldRuleEnum.SIM_INVENTORY_POLICY_TIME_WINDOW_VALIDATION)
	private double timeWindow;

	/** true to check the stock every period rather than on every change */
	@ValidationField(rule = ValidationFieldRuleEnum.REGULAR_POLICY_PERIODIC_ENABLED_VALIDATION)
	private boolean periodic;

	/** check period, in timeUnit */
	@ValidationField(rule = ValidationFieldRuleEnum.INVENTORY_POLICY_PERIOD_VALIDATION)
	private double period = 1;

	/**
	 * Time unit of period; validation allows it to be empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	/** date of the first periodic check; none for the start of the simulation */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalDateTime firstCheck;

	/** A policy over all periods. */
	public InventoryPolicy(Scenario scenario) {
		super(scenario);
		// A null scenario leaves the time period unset instead of failing.
		if (scenario != null) {
			this.timePeriod = scenario.getAllPeriodsGroup();
		}
		// Runs even when the scenario is null, leaving defaultUnit to decide the result in that
		// case.
		this.timeUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultTimeUnit);
	}

	/**
	 * A new, not yet stored policy with the settings of the other one; it gets its own copy of the
	 * custom type.
	 */
	public InventoryPolicy(InventoryPolicy other) {
		// The copy belongs to the same scenario as the original.
		super(other.getScenario());
		setName(other.getName());
		setInclusionType(other.getInclusionType());
		if (other.getCustomType() != null) {
			// The custom type is copied and re-owned, so editing one policy's rule does not alter
			// the other's.
			CustomType<IInventoryPolicyType> customType = other.getCustomType().copy();
			customType.setOwner(this);
			setCustomType(customType);
		}
		// The remaining references, such as site, product, period and unit, are shared with the
		// original rather than copied.
		this.site = other.site;
		this.products = other.products;
		this.timePeriod = other.timePeriod;
		this.initialStock = other.initialStock;
		this.basis = other.basis;
		this.timeWindow = other.timeWindow;
		this.periodic = other.periodic;
		this.period = other.period;
		this.timeUnit = other.timeUnit;
		this.firstCheck = other.firstCheck;
	}

	/**
	 * @return the sites the policy applies to, groups expanded
	 */
	public List<ISourceData> getFlatSites() {
		return PersistableUtilities.getFlatSourcesList(site);
	}

	/**
	 * @return the check period in days
	 */
	public double getPeriodDays() {
		// Needs a scenario; with none, getScenario returns null and this throws
		// NullPointerException. For example, a period of 2 in weeks gives 14 days if the converter
		// uses seven-day weeks.
		return getScenario().getUnitConverter().convertToDays(period, timeUnit);
	}

	@Override
	public Class<IInventoryPolicyType> getSingleCustomTypeClass() {
		return IInventoryPolicyType.class;
	}
}
