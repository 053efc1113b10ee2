/*
 * Persists one production rule for a factory or factory group in a time period. It records the
 * product, bill of materials, cost, CO2, amount bounds with penalties, an optional fixed amount
 * and the line used. The custom type, an IProductionType such as ProductionTypeMake or
 * ProductionTypePartialMake, describes how an order is made. The class also implements
 * IPossiblyLinearExpression.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a factory makes in a time period, from which bill of materials, at what cost and in what
 * amounts; how an order is made is the custom type ({@link IProductionType}). The network
 * optimization treats the production amount as a variable bounded by min and max.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProductionPolicy extends ASimulationCustomizedPersistable<IProductionType>
		implements IPossiblyLinearExpression {

	/** name of the production variable in optimization expressions */
	private String assignedName;

	/**
	 * Interface-typed and may be a single factory or a group, which getFlatSites expands.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData site;

	@ManyToOne
	private Product product;

	/**
	 * Validation checks that the contents are positive, and checks sourcing and inventory for its
	 * components.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.BOM_CONTENTS_ARE_GREATER_THAN_ZERO)
	@ValidationField(rule = ValidationFieldRuleEnum.NO_SOURCING_FOR_BOM_COMPONENTS_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.NO_INVENTORY_FOR_BOM_COMPONENTS_VALIDATION)
	@ManyToOne
	private BOM bom;

	@ManyToOne
	private ATimePeriod timePeriod;

	/** production cost per product unit, in costUnit */
	private double cost;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit costUnit;

	/** CO2 emitted per product unit */
	private double co2Emissions;

	/**
	 * Checked against maxProduction by the bounds rule.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_POLICY_BOUNDS_ERROR)
	private double minProduction;

	private double maxProduction;

	/** penalty per unit below minProduction, in costUnit */
	private double downPenalty;

	/** penalty per unit above maxProduction, in costUnit */
	private double upPenalty;

	/** true to force the production amount to fixedValue */
	private boolean fixed;

	/**
	 * Has its own validation rule; it takes effect only when fixed is true.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.FIXED_VALUE_PRODUCTION_VALIDATION)
	private double fixedValue;

	/**
	 * Stored by constant name; new policies occupy a single line.
	 */
	@Enumerated(EnumType.STRING)
	private LineOccupyType lineOccupyType = LineOccupyType.SINGLE_LINE;

	/** the line the product is made on; none for a factory without lines */
	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.DEFAULT_PRODUCTION_LINE_HAS_SINGLE_TYPE_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_SETTINGS_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_POLICY_LINES_EXCLUDED_FILTER_VALIDATION)
	private ProductionLine productionLine;

	public ProductionPolicy(Scenario scenario) {
		super(scenario);
	}

	/** @return the factories of the policy, groups expanded */
	public List<ISourceData> getFlatSites() {
		// Delegates to PersistableUtilities, so callers can iterate factories without handling
		// groups themselves.
		return PersistableUtilities.getFlatSourcesList(site);
	}

	@Override
	public Class<IProductionType> getSingleCustomTypeClass() {
		// Tells the customized-persistable base which interface custom types must implement.
		return IProductionType.class;
	}
}
