/*
 * Product group standing for every product its scenario gives through Scenario.inclParent, named
 * by an i18n key.
 */
package com.garlania.data.basic.product;

import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * All products of the scenario.
 */
@DynamicName(code = "i18n-All-products")
@Entity(name = "AllProductsGroup")
@NoArgsConstructor
public class AllProductsGroup extends AProduct implements IGroup {

	public AllProductsGroup(Scenario scenario) {
		super(scenario);
		setName("i18n-All-products");
	}

	@Override
	public List<Product> list() {
		Scenario s = getScenario();
		// Empty without a scenario; unlike AllLocationsGroup, the list is passed back without
		// copying.
		return s == null ? List.of() : s.inclParent(Scenario::getProducts);
	}
}
