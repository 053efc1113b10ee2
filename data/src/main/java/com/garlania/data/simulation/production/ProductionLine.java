/*
 * Persists a production line of a factory or factory group, with the changeovers that apply on it
 * and its products in ranked order. Both lists keep their order through an order column.
 * Changeovers are many-to-many references that other lines may share and that outlive the line.
 * Product priorities are owned: saving the line saves them, and removing one from the list deletes
 * its row. Checks reject duplicate changeovers or priorities, empty products and priority numbers
 * that are not positive.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A production line of a factory (or of each factory of a group). */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProductionLine extends ASimulationPersistable {

	/**
	 * Interface-typed, so the relation names AFacilityData as the mapped entity.
	 */
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData factory;

	/** changeovers between products made on this line */
	@ManyToMany
	@JoinTable(name = "ProductionLine_changeoverSettings")
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_CHANGEOVERS_DUPLICATION_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_CHANGEOVERS_EXCLUDED_FILTER_VALIDATION)
	private List<ChangeoverSetting> changeoverSettings = new ArrayList<>();

	/** order in which the line makes the products */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "ProductionLine_productPriorities")
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_PRODUCT_PRIORITIES_EMPTY_PRODUCT_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_PRODUCT_PRIORITIES_NOT_POSITIVE_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.PRODUCTION_LINE_PRODUCT_PRIORITIES_DUPLICATION_VALIDATION)
	private List<ProductPriority> productPriorities = new ArrayList<>();

	/**
	 * Starts with both lists empty and passes the scenario to the superclass.
	 */
	public ProductionLine(Scenario scenario) {
		super(scenario);
	}
}
