/*
 * Describes making the whole order in one run, with a sampled production time and the time unit it
 * is measured in. It holds parameters only and has no logic.
 */
package com.garlania.data.simulation.production;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.distribution.DistributionValueGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Makes the whole ordered quantity in one run. */
@Getter
@Setter
@NoArgsConstructor
public class ProductionTypeMake implements IProductionType {

	/**
	 * Edited as a stochastic value rather than a single number.
	 */
	@Parameter(name = "Production time", type = EditorType.StochasticDoubleEditor)
	private DistributionValueGenerator productionTime;

	@Parameter(name = "Time unit", type = EditorType.MeasurementUnitTimeEditor)
	private MeasurementUnit timeUnit;
}
