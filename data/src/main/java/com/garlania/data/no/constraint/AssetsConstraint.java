/*
 * Entity that bounds how many sites of a facility group may be open per period. The group is an
 * interface-typed field, so it is mapped through targetEntity to the AFacilityData entity. The
 * scenario-based constructor defaults the period to the scenario's all-periods group, and both
 * bounds start at zero.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.no.ANOPersistable;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Between minSites and maxSites of the group's sites must be open in each of the periods.
 */
@Entity(name = "AssetsConstraint")
@Getter
@Setter
@NoArgsConstructor
public class AssetsConstraint extends ANOPersistable {

	@ManyToOne(targetEntity = AFacilityData.class)
	private IFacilityGroup sites;

	@ManyToOne
	private ATimePeriod timePeriod;

	@ValidationField(rule = ValidationFieldRuleEnum.ASSETS_CONSTRAINT_BOUNDS_ERROR)
	private int minSites;

	@ValidationField(rule = ValidationFieldRuleEnum.ASSETS_CONSTRAINT_BOUNDS_ERROR)
	private int maxSites;

	public AssetsConstraint(Scenario scenario) {
		super(scenario);
		// With a null scenario the period stays unset, so the constructor can also be used before
		// a scenario exists.
		if (scenario != null) {
			timePeriod = scenario.getAllPeriodsGroup();
		}
	}
}
