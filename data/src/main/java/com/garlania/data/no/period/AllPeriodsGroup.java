/*
 * Group standing for every period of its scenario; its list is recomputed from the scenario on
 * each call rather than stored.
 */
package com.garlania.data.no.period;

import java.util.List;

import com.garlania.data.DynamicName;
import com.garlania.data.basic.IGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import lombok.NoArgsConstructor;

/**
 * All time periods of the scenario, its ancestors' included.
 */
@DynamicName(code = "i18n-All-periods")
@Entity(name = "AllPeriodsGroup")
@NoArgsConstructor
public class AllPeriodsGroup extends ATimePeriod implements IGroup {

	public AllPeriodsGroup(Scenario scenario) {
		super(scenario);
		// The stored name is the same code as the one in the DynamicName annotation.
		setName("i18n-All-periods");
	}

	@Override
	public List<TimePeriod> list() {
		Scenario s = getScenario();
		return s == null ? List.of() : s.periodsInclParent();
	}
}
