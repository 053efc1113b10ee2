/*
 * A persisted cash account that links an ordered list of facilities to one starting cash balance,
 * its unit and a loan interest rate. The scenario passed to the constructor ties the row to its
 * scenario through ASimulationPersistable, and the no-argument constructor serves JPA.
 */
package com.garlania.data.simulation.cash;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A cash account shared by sites (DCs and factories): the cash it starts with and the interest
 * rate of the loans taken when the cash runs out.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class AccountData extends ASimulationPersistable {

	/**
	 * The list is typed by interface but mapped to the concrete AFacilityData entity. The join
	 * table with an order column keeps the list order across loads, and validation requires at
	 * least one site in the list.
	 */
	@ManyToMany(targetEntity = AFacilityData.class)
	@JoinTable(name = "AccountData_facilities")
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.ACCOUNT_AT_LEAST_ONE_SITE_EXISTS_VALIDATION)
	private List<IFacilityData> facilities = new ArrayList<>();

	/** cash at the start of the simulation, in cashUnit */
	private double initialCash;

	/**
	 * Validation allows this to be left empty.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit cashUnit;

	/** interest rate of loans */
	private double interests;

	/**
	 * Creates the account inside a scenario with no facilities and zero cash and interest, since
	 * the list starts empty and the doubles default to 0.
	 */
	public AccountData(Scenario scenario) {
		super(scenario);
	}
}
