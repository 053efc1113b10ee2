/*
 * Distribution-center site whose custom type implements IDC and whose facility type is DC.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.IDC;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * A distribution center.
 */
@Entity(name = "DCData")
@NoArgsConstructor
public class DCData extends SiteData<IDC> {

	public DCData(Scenario scenario) {
		super(scenario);
	}

	/**
	 * A null class leaves the custom type unset, as the scenario-only constructor does.
	 */
	public DCData(Class<? extends IDC> customTypeClass, Scenario scenario) {
		super(customTypeClass, scenario);
	}

	@Override
	public FacilityType getFacilityType() {
		return FacilityType.DC;
	}

	@Override
	public Class<IDC> getSingleCustomTypeClass() {
		return IDC.class;
	}
}
