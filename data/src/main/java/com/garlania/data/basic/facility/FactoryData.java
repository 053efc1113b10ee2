package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IFactory;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A factory: a site that also produces products.
 */
@Entity(name = "FactoryData")
@Getter
@Setter
@NoArgsConstructor
public class FactoryData extends SiteData<IFactory> {

	/** Products in production priority order (first = highest). */
	@ManyToMany
	@JoinTable(name = "FactoryData_productPriorities")
	@OrderColumn
	private List<Product> productPriorities = new ArrayList<>();

	public FactoryData(Scenario scenario) {
		super(scenario);
	}

	public FactoryData(Class<? extends IFactory> customTypeClass, Scenario scenario) {
		super(customTypeClass, scenario);
	}

	@Override
	public FacilityType getFacilityType() {
		return FacilityType.FACTORY;
	}

	@Override
	public Class<IFactory> getSingleCustomTypeClass() {
		return IFactory.class;
	}
}
