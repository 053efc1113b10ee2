/*
 * Stores, as a JPA entity, the stock of a product at a site within an initial state, in product
 * units. A validation rule checks the site against the inventories that exist.
 */
package com.garlania.data.initial_state;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stock of a product at a site (or each site of a group) in an initial state.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialStock extends ASimulationPersistable implements IInitialObject {

	@ManyToOne
	private InitialState initialState;

	/**
	 * The site is typed by an interface, so targetEntity names the entity class for the foreign
	 * key.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_STOCK_INVENTORY_EXISTANCE_VALIDATION)
	private ISourceData site;

	/**
	 * Typed as AProduct, unlike the Product of orders and productions.
	 */
	@ManyToOne
	private AProduct product;

	/** stock in product units */
	private double initialStock;

	public InitialStock(Scenario scenario) {
		super(scenario);
	}
}
