/*
 * Supplier entity: a source facility whose supplied-products list may mix single products and
 * product groups. getFlatProducts expands the groups into single products. It reports SUPPLIER as
 * its type and ISupplier as its single custom type class.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A supplier: supplies products (or product groups).
 */
@Entity(name = "SupplierData")
@Getter
@Setter
@NoArgsConstructor
public class SupplierData extends FacilityData<ISupplier> implements ISourceData {

	/**
	 * The products are shared with other owners and are not cascaded, so removing one here drops
	 * only the join-table row.
	 */
	@ManyToMany
	@JoinTable(name = "SupplierData_products")
	private List<AProduct> products = new ArrayList<>();

	/** whether the supplier is open at the start of the first period; an included closed one is refused */
	@ValidationField(rule = ValidationFieldRuleEnum.INITIALLY_CLOSED_INCLUDED_SUPPLIERS_VALIDATION_NO, experimentType = ExperimentType.NETWORK_OPTIMIZATION)
	private boolean initiallyOpened = true;

	public SupplierData(Scenario scenario) {
		super(scenario);
	}

	public SupplierData(Class<? extends ISupplier> customTypeClass, Scenario scenario) {
		super(customTypeClass, scenario);
	}

	/**
	 * Takes only a single Product; groups are added through the products list.
	 */
	public void addProduct(Product product) {
		products.add(product);
	}

	/** Supplied products, with groups expanded. */
	public Set<Product> getFlatProducts() {
		Set<Product> result = new LinkedHashSet<>();
		// Each entry's list() gives its single products; e.g. a group of A and B followed by A
		// alone yields {A, B}, each once and in first-seen order.
		products.forEach(p -> result.addAll(p.list()));
		return result;
	}

	@Override
	public FacilityType getFacilityType() {
		return FacilityType.SUPPLIER;
	}

	@Override
	public Class<ISupplier> getSingleCustomTypeClass() {
		return ISupplier.class;
	}
}
