/*
 * Bill-of-materials entity for one end product. It stores the batch size and two ordered lists of
 * lines, components and by-products, held as element collections so they belong to this BOM alone
 * and go with it. E.g. quantity 10 with a component line of 2 means 2 units are consumed for every
 * 10 made. stream() exposes only the components.
 */
package com.garlania.data.basic.production;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Bill of materials: making {@link #quantity} units of the end product consumes the components
 * and yields the sub-products as well.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class BOM extends ASimulationPersistable {

	@ManyToOne
	private Product endProduct;

	/** units of the end product made per batch */
	@ValidationField(rule = ValidationFieldRuleEnum.GREATER_THAN_ZERO_VALIDATION)
	private double quantity = 1;

	/** products consumed per batch */
	@ElementCollection
	@OrderColumn
	private List<BOMString> components = new ArrayList<>();

	/** by-products made per batch */
	@ElementCollection
	@OrderColumn
	private List<BOMString> subProducts = new ArrayList<>();

	/**
	 * Starts with a batch of 1 and no lines.
	 */
	public BOM(Scenario scenario) {
		super(scenario);
	}

	/** The components. */
	public Stream<BOMString> stream() {
		// Sub-products are not included; they are read through getSubProducts.
		return components.stream();
	}
}
