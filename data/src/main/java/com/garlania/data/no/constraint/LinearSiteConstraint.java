/*
 * Entity describing where stock may be held, and how that stock is bounded and penalized. Site,
 * products and period are single references that may be groups. The scenario constructor fills
 * them with the scenario's all-sites, all-products and all-periods groups, and getFlatSites
 * expands the site group into a fresh list. isDefault recognizes a constraint still equal to that
 * starting state, and an assigned name makes the constraint usable as an expression variable.
 */
package com.garlania.data.no.constraint;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.no.ANOPersistable;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Allows stock of the products at the site in the periods (only stock some site constraint allows
 * exists), with its initial value and the bounds min &lt;= safety &lt;= max (a max below 1e-6 is
 * unset), or exactly fixedValue when fixed. Leaving the bounds costs the penalties per unit. The
 * expand flags (all set by default) say over which dimensions an internal expression is built one
 * constraint each.
 */
@Entity(name = "LinearSiteConstraint")
@Getter
@Setter
@NoArgsConstructor
public class LinearSiteConstraint extends ANOPersistable implements IPossiblyLinearExpression, ILinearConstraint {

	/**
	 * targetEntity maps this interface-typed field to the AFacilityData entity.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData site;

	private boolean expandSites = true;

	@ManyToOne
	private AProduct products;

	private boolean expandProducts = true;

	@ManyToOne
	private ATimePeriod timePeriod;

	private boolean expandPeriods = true;

	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_STOCK_WITH_CONSIDER_SITE_VALIDATION_NO, experimentType = ExperimentType.NETWORK_OPTIMIZATION)
	private double initialStock;

	/**
	 * Two rules are attached to each stock bound, one for each pair of bounds it takes part in:
	 * min with safety, min with max, and safety with max.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_MIN_SAFETY_BOUNDS_ERROR)
	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_MIN_MAX_BOUNDS_ERROR)
	private double minStock;

	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_MIN_SAFETY_BOUNDS_ERROR)
	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_SAFETY_MAX_BOUNDS_ERROR)
	private double safetyStock;

	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_MIN_MAX_BOUNDS_ERROR)
	@ValidationField(rule = ValidationFieldRuleEnum.LINEAR_SITE_CONSTRAINT_SAFETY_MAX_BOUNDS_ERROR)
	private double maxStock;

	/** Cost per unit below minStock, in costUnit. */
	private double stockDownPenalty;

	/** Cost per unit below safetyStock, in costUnit. */
	private double safetyPenalty;

	/** Cost per unit above maxStock, in costUnit. */
	private double stockUpPenalty;

	private boolean fixed;

	@ValidationField(rule = ValidationFieldRuleEnum.FIXED_VALUE_LINEAR_SITE_CONSTR_VALIDATION)
	private double fixedValue;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit productUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	private String assignedName;

	/** Comparison of the stock with the internal expression. */
	@Enumerated(EnumType.STRING)
	private ConstraintType constraintType = ConstraintType.LE;

	/** Flow terms the stock is compared with; null for none. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private LinearExpression internalExpression;

	/** A constraint for all sites, all products and all periods, without bounds. */
	public LinearSiteConstraint(Scenario scenario) {
		super(scenario);
		// Without a scenario the references stay null, and getFlatSites then returns an empty
		// list.
		if (scenario != null) {
			site = scenario.getAllSitesGroup();
			products = scenario.getAllProductsGroup();
			timePeriod = scenario.getAllPeriodsGroup();
		}
	}

	/** The sites, groups expanded. */
	public List<ISourceData> getFlatSites() {
		// A group is expanded into its flat sources, copied into a new list; a single site gives a
		// one-element list.
		if (site instanceof IFacilityGroup g) {
			return new ArrayList<>(g.getFlatSources());
		}
		List<ISourceData> result = new ArrayList<>();
		if (site != null) {
			result.add(site);
		}
		return result;
	}

	/**
	 * Whether this is the scenario's default constraint: all sites, all products, all periods (or
	 * none), no stock bounds and not fixed.
	 */
	public boolean isDefault(Scenario scenario) {
		// Groups are compared by identity, so another object that lists the same sites does not
		// count, and a null period is accepted as well as the all-periods group. All three stock
		// bounds must be exactly 0 with fixed off, e.g. minStock 0 with safetyStock 5 gives false.
		// Initial stock, penalties and the internal expression are not checked. The scenario
		// argument must not be null.
		return site == scenario.getAllSitesGroup() && products == scenario.getAllProductsGroup()
				&& (timePeriod == null || timePeriod == scenario.getAllPeriodsGroup()) && minStock == 0
				&& safetyStock == 0 && maxStock == 0 && !fixed;
	}
}
