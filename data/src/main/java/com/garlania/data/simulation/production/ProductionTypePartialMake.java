/*
 * Describes making an order in several runs of bounded size; runs turns a quantity into the number
 * of runs. By default each run makes one unit.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.distribution.DistributionValueGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Makes the ordered quantity in runs of at most a given quantity each. */
@Getter
@Setter
@NoArgsConstructor
public class ProductionTypePartialMake implements IProductionType {

	@Parameter(name = "Production time", type = EditorType.StochasticDoubleEditor)
	private DistributionValueGenerator productionTime;

	@Parameter(name = "Time unit", type = EditorType.MeasurementUnitTimeEditor)
	private MeasurementUnit timeUnit;

	/** largest quantity made in one run, in product units */
	@Parameter(name = "Quantity per run", type = EditorType.DoubleEditor, defaultNumericValue = 1)
	private double quantityPerRun = 1;

	/** @return number of runs needed for the quantity */
	public int runs(double quantity) {
		// Example: quantity 10 at 4 per run gives ceil(2.5) = 3 runs. A non-positive
		// quantityPerRun counts as one run, and quantity 0 gives 0 runs.
		return quantityPerRun > 0 ? (int) Math.ceil(quantity / quantityPerRun) : 1;
	}
}
