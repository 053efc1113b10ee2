/*
 * Virtual group whose member list is rebuilt on every call from the scenario's suppliers through
 * inclParent, so no members are stored.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * Group of all suppliers of the scenario; the members are taken from the scenario.
 */
@DynamicName(code = "i18n-All-suppliers")
@Entity(name = "AllSuppliersGroup")
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class AllSuppliersGroup extends AFacilityGroup {

	public AllSuppliersGroup(Scenario scenario) {
		super(scenario);
		setName("i18n-All-suppliers");
	}

	@Override
	public List<IFacilityData> getFacilities() {
		List<IFacilityData> result = new ArrayList<>();
		Scenario s = getScenario();
		// Without a scenario the list is empty rather than null.
		if (s != null) {
			result.addAll(s.inclParent(Scenario::getSuppliers));
		}
		return result;
	}

	@Override
	public List<SiteData> getSites() {
		// Keeps only the members that are SiteData, so the result can be shorter than
		// getFacilities.
		return getFacilities().stream().filter(SiteData.class::isInstance).map(SiteData.class::cast).toList();
	}
}
