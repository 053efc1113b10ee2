/*
 * Abstract JPA root of facility expenses, with all kinds stored in one table and told apart by
 * DTYPE. The constructor sets the period to the scenario's all-periods group and the three units
 * to the scenario's defaults, so a new expense covers all periods in the default units.
 * isAppliable decides for each site whether the expense counts, expanding a group into its flat
 * member list.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An expense (cost or CO2 emission) of a facility during a period. Recurring kinds are rated per
 * {@link #timeUnit}, carrying kinds also per {@link #productUnit}.
 */
@Entity(name = "AFacilityExpense")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class AFacilityExpense implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String name;

	@ManyToOne
	private Scenario scenario;

	/**
	 * Included by default, like facilities.
	 */
	private InclusionType inclusionType = InclusionType.Include;

	@ValidationField(rule = ValidationFieldRuleEnum.FACILITY_EXPENSE_FACILITY_APPLICABLE_VALIDATION)
	@ManyToOne
	private AFacilityData facility;

	@ManyToOne
	private ATimePeriod timePeriod;

	private FacilityExpenseType expenseType;

	private double value;

	@ManyToOne
	private MeasurementUnit costUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.FACILITY_EXPENCE_TIME_UNIT_VALIDATION)
	@ManyToOne
	private MeasurementUnit timeUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.FACILITY_EXPENCE_PRODUCT_UNIT_VALIDATION)
	@ManyToOne
	private MeasurementUnit productUnit;

	protected AFacilityExpense(Scenario scenario) {
		this.scenario = scenario;
		// scenario must not be null, because getAllPeriodsGroup is called on it directly.
		this.timePeriod = scenario.getAllPeriodsGroup();
		this.costUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultCurrencyUnit);
		this.timeUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultTimeUnit);
		this.productUnit = ScenarioUnitConverter.defaultUnit(scenario, ScenarioUnitConverter::getDefaultProductUnit);
	}

	/**
	 * Whether the expense applies to the site: its facility is the site, a group containing it, or
	 * none (all facilities).
	 */
	public boolean isAppliable(SiteData<?> site) {
		// A null facility means the expense applies to all facilities. The identity check matches
		// the site itself without a group lookup.
		if (facility == null || facility == site) {
			return true;
		}
		// Otherwise the expense matches only when facility is a group whose getFlatFacilities
		// contains the site; any other single facility gives false.
		return facility instanceof IFacilityGroup g && g.getFlatFacilities().contains(site);
	}
}
