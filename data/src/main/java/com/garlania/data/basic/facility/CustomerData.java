/*
 * Customer facility whose custom type implements ICustomer. It reports the CUSTOMER type and, as
 * an IDestinationData, can be the customer of a DemandData.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ICustomer;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * A customer: places demand.
 */
@Entity(name = "CustomerData")
@NoArgsConstructor
public class CustomerData extends FacilityData<ICustomer> implements IDestinationData {

	public CustomerData(Scenario scenario) {
		super(scenario);
	}

	/**
	 * Creates the custom type at once from the given class; a null class leaves it unset.
	 */
	public CustomerData(Class<? extends ICustomer> customTypeClass, Scenario scenario) {
		super(customTypeClass, scenario);
	}

	@Override
	public FacilityType getFacilityType() {
		return FacilityType.CUSTOMER;
	}

	@Override
	public Class<ICustomer> getSingleCustomTypeClass() {
		return ICustomer.class;
	}
}
