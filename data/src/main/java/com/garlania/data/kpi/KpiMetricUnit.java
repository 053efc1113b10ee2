/*
 * Represents a KPI unit as an ordered list of measurement units and converts between two such
 * lists position by position. getConversionFactor multiplies the converter's coefficients for the
 * positions that differ and skips equal ones. Every failure along the way is wrapped in
 * KpiUnitConversionException.
 */
package com.garlania.data.kpi;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.ScenarioUnitConverter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * The unit a KPI value is expressed in: the product of one or more measurement units (usually
 * one, e.g. the finance unit of the statistics settings).
 */
@Getter
public class KpiMetricUnit {

	private final List<MeasurementUnit> measurementUnits;

	public KpiMetricUnit(List<MeasurementUnit> measurementUnits) {
		// The list is copied into an unmodifiable one, so later changes to the caller's list do
		// not reach the unit. List.copyOf rejects a null list and null elements.
		this.measurementUnits = List.copyOf(measurementUnits);
	}

	/**
	 * A unit made of the given measurement unit, or null when it is null.
	 */
	public static KpiMetricUnit of(MeasurementUnit measurementUnit) {
		return null == measurementUnit ? null : new KpiMetricUnit(List.of(measurementUnit));
	}

	/**
	 * Factor turning a value in this unit into a value in the given unit.
	 *
	 * @throws KpiUnitConversionException when the units do not match or no conversion rule
	 *                                    connects them
	 */
	public double getConversionFactor(KpiMetricUnit to, ScenarioUnitConverter scenarioUnitConverter) {
		return getConversionFactor(null, to, scenarioUnitConverter);
	}

	/**
	 * Factor turning an amount of the product in this unit into the given unit; units of different
	 * types are bridged by the product's own conversion rules.
	 *
	 * @throws KpiUnitConversionException when the units do not match or no conversion rule
	 *                                    connects them
	 */
	public double getConversionFactor(Product product, KpiMetricUnit to, ScenarioUnitConverter scenarioUnitConverter) {
		// Units match only with the same number of parts, so product*distance can never convert
		// into a single finance unit.
		if (null == to || to.measurementUnits.size() != measurementUnits.size()) {
			throw new KpiUnitConversionException("Units " + this + " and " + to + " are not convertible");
		}
		// Trace: from [kg, km] to [t, km], the km positions are equal and skipped. The factor is
		// then just the converter's kg-to-t coefficient.
		double factor = 1.0;
		for (int i = 0; i < measurementUnits.size(); i++) {
			MeasurementUnit from = measurementUnits.get(i);
			MeasurementUnit target = to.measurementUnits.get(i);
			if (Objects.equals(from, target)) {
				continue;
			}
			// A converter is needed only when some position differs; fully equal units give 1.0
			// even without one.
			if (null == scenarioUnitConverter) {
				throw new KpiUnitConversionException("No unit converter to convert " + from + " into " + target);
			}
			try {
				// With a product given, the converter may bridge unit types through that product's
				// rules. Any runtime failure is rethrown as a conversion exception that keeps the
				// cause.
				factor *= null == product
						? scenarioUnitConverter.getUnitsConversionCoefficient(from, target)
						: scenarioUnitConverter.getUnitsConversionCoefficient(product, from, target);
			} catch (RuntimeException e) {
				throw new KpiUnitConversionException("No conversion from " + from + " into " + target, e);
			}
		}
		return factor;
	}

	/** Names of the measurement units, joined with "*". */
	@Override
	public String toString() {
		// A null part shows as an empty name, e.g. "*km".
		return measurementUnits.stream()
				.map(u -> null == u ? "" : u.getName())
				.collect(Collectors.joining("*"));
	}
}
