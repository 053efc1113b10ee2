/*
 * Virtual group whose member list is rebuilt on every call, dcs first and then factories, both
 * through the scenario's inclParent. getSites filters that list down to SiteData.
 */
package com.garlania.data.basic.facility;

import java.util.ArrayList;
import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * Group of all sites (dcs and factories) of the scenario; the members are taken from the scenario.
 */
@DynamicName(code = "i18n-All-sites")
@Entity(name = "AllSitesGroup")
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class AllSitesGroup extends AFacilityGroup {

	public AllSitesGroup(Scenario scenario) {
		super(scenario);
		setName("i18n-All-sites");
	}

	@Override
	public List<IFacilityData> getFacilities() {
		List<IFacilityData> result = new ArrayList<>();
		Scenario s = getScenario();
		if (s != null) {
			// Members come in order, dcs and then factories, and duplicates are not removed.
			result.addAll(s.inclParent(Scenario::getDcs));
			result.addAll(s.inclParent(Scenario::getFactories));
		}
		return result;
	}

	@Override
	public List<SiteData> getSites() {
		// Casts to raw SiteData; members of any other type are dropped rather than causing an
		// error.
		return getFacilities().stream().filter(SiteData.class::isInstance).map(SiteData.class::cast).toList();
	}
}
