/*
 * Adds per-unit production cost and time to a batch. Per-batch values are not stored; they are
 * derived from the per-unit values and the batch size, in both directions.
 */
package com.garlania.data.simulation.batch;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A batch a factory produces the product in, with the cost and time per product unit. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ProductionBatch extends ABatch {

	/** production cost of one product unit, in costUnit */
	private double productionCostPerUnit;

	/** production time of one product unit, in timeUnit */
	private double productionTimePerUnit;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToOne
	private MeasurementUnit timeUnit;

	public ProductionBatch(Scenario scenario) {
		super(scenario);
	}

	/** @return the cost of producing a whole batch, in costUnit */
	public double getProductionCostPerBatch() {
		// Example: a cost of 4 per unit and a size of 50 give 200.
		return productionCostPerUnit * getSize();
	}

	public void setProductionCostPerBatch(double cost) {
		// Converts back to a per-unit value: with size 50, a batch cost of 200 stores 4. With size
		// zero or less it stores 0, so the size must be set first; changing the size later changes
		// the per-batch value, not the per-unit one.
		this.productionCostPerUnit = getSize() > 0 ? cost / getSize() : 0;
	}

	/** @return the time of producing a whole batch, in timeUnit */
	public double getProductionTimePerBatch() {
		return productionTimePerUnit * getSize();
	}

	public void setProductionTimePerBatch(double time) {
		// Same conversion for time: with size 20, a batch time of 60 stores 3 per unit.
		this.productionTimePerUnit = getSize() > 0 ? time / getSize() : 0;
	}
}
