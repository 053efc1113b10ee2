/*
 * Factory entity: a site with an ordered list of product priorities that it owns outright. The
 * list cascades and removes orphans, so dropping an entry from it deletes that ProductPriority.
 * Its index column keeps the order across reloads. It reports FACTORY as its type and IFactory as
 * its single custom type class.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.production.ProductPriority;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToMany;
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

	/** Products with their production priority numbers (1 = first). */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "FactoryData_productPriorities")
	@OrderColumn
	private List<ProductPriority> productPriorities = new ArrayList<>();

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
